/*
 * Describes a firmware image served by a FirmwareReader, with its version, signature, checksum and
 * chunk size, and hands it out in two steps: writeDescriptorToStream sends a header, and chunks()
 * gives an enumeration that reads the image in pieces of at most chunkSize bytes. Each enumeration
 * opens its own stream from the reader and reads one chunk ahead. Two Firmware objects count as
 * equal when their checksums match.
 */
package se.jalrizo.mobile.commonlock;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import se.evvitor.sttmobile.log.EventLog;

public class Firmware {

	public int checkSum32() {
		return checkSum32;
	}


	public class ChunkEnumeration implements Enumeration {
		private int maxChunkSize;
		private InputStream fwDataStream;
		private byte[] nextChunk;
		private int currentDataIndex; 

		/**
		 * The first chunk is loaded here, so hasMoreElements is already false for an empty image.
		 */
		public ChunkEnumeration(int maxChunkSize) throws IOException {
			this.maxChunkSize = maxChunkSize;
			fwDataStream = reader.openStream();
			nextChunk = loadNextChunk();
		}

		private byte[] loadNextChunk() {
			byte[] nextChunk = null;
			try {
				nextChunk = new byte[maxChunkSize];
				int readByteCount = fwDataStream.read(nextChunk);
				if (readByteCount == -1) {
					nextChunk = null;
				} else if (readByteCount != maxChunkSize) {
					byte[] preciseChunk = new byte[readByteCount];
					System.arraycopy(nextChunk, 0, preciseChunk, 0, preciseChunk.length);
					nextChunk = preciseChunk;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				nextChunk = null;
			}
			return nextChunk;
		}

		@Override
		public Object nextElement() {
			byte[] preliginaryNextChunk = nextChunk;
			nextChunk = loadNextChunk();
			currentDataIndex += preliginaryNextChunk.length;
			return preliginaryNextChunk;
		}

		@Override
		public boolean hasMoreElements() {
			return nextChunk != null;
		}

		public byte[] nextChunk() {
			return (byte[])nextElement();
		}

		public int getMaxChunkLength() throws IOException {
			return maxChunkSize;
		}

		public int getCurrentDataIndex() {
			return currentDataIndex;
		}
	}

	private FirmwareReader reader;
	private int fwDataSize;
	private int chunkSize;
	private int checkSum32;
	private FirmwareVersion version;
	private byte[] signature;

	public Firmware(FirmwareReader reader, FirmwareVersion version, byte[] signature, int checkSum32, int chunkSize) throws IOException {
		this.version = version;
		this.reader = reader;
		this.signature = signature;
		this.fwDataSize = reader.size();
		this.checkSum32 = checkSum32;
		this.chunkSize = chunkSize;
	}

	public void writeDescriptorToStream(DataOutputStream dos) throws IOException {
		// Layout: one target byte, 4-byte size, 4-byte checksum, 2-byte last-chunk index, then the
		// signature bytes; chunkSize must be positive.
		dos.write(version.getTarget());
		dos.writeInt(fwDataSize);
		dos.writeInt(checkSum32);
		// Sends the index of the last chunk. For example, 1024 bytes with 256-byte chunks gives 3;
		// a partial final chunk counts as a chunk of its own.
		dos.writeShort((fwDataSize + chunkSize - 1) / chunkSize - 1);
		dos.write(signature);
	}

	public Enumeration chunks() throws IOException {
		return new ChunkEnumeration(chunkSize);
	}


	public int size() throws IOException {
		return fwDataSize;
	}

	public boolean equals(Object other) {
		boolean result = false;
		try {
			Firmware otherFirmware = (Firmware)other;
			EventLog.add(checkSum32+"=="+otherFirmware.checkSum32);
			if (otherFirmware.checkSum32 == checkSum32) {
				result = true;
			}
		} catch (ClassCastException ex) {
		}
		return result;
	}

	public FirmwareVersion version() {
		return version; 
	}
	
}
