/*
 * Unwraps the framed byte protocol from an underlying stream so that callers read plain payload
 * bytes. Whenever the current message is used up, readEntireMsg reads one whole frame. It drops
 * the start and escape markers, un-escapes bytes, verifies the trailing checksum and exposes the
 * payload as an in-memory stream. A helper thread closes the underlying stream if a frame takes
 * longer than readTimeout milliseconds, which turns a blocked read into an exception. available()
 * reports only the bytes left in the current message.
 */
package se.jalrizo.mobile.commonlock;

import static se.jalrizo.mobile.commonlock.LockConstants.END_OF_FRAME;
import static se.jalrizo.mobile.commonlock.LockConstants.ESCAPE_CHAR;
import static se.jalrizo.mobile.commonlock.LockConstants.START_OF_FRAME;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import se.jalrizo.mobile.lock.util.FilterInputStream;
import se.jalrizo.mobile.lock.util.Log;

public class LockDataInputStream extends FilterInputStream {
	private static final int END_OF_FILE = -1;
	private InputStream msgStream;

	/**
	 * Set once at construction and read only by resendTimedOut.
	 */
	private long resendTime = System.currentTimeMillis() + 10 * 1000;
	private long readTimeLimit;
	private boolean isReadFinished;
	/**
	 * Milliseconds allowed for reading one whole frame, counted from the start of readEntireMsg.
	 */
	private int readTimeout;

	public LockDataInputStream(InputStream in, int readTimeout)
			throws IOException {
		super(in);

		this.readTimeout = readTimeout;
	}

	public int read() throws IOException {
		// A new frame is read only when the previous one is exhausted, so this call may block
		// until a full frame arrives or the read times out.
		if (msgStream == null || msgStream.available() == 0) {
			msgStream = readEntireMsg();
		}

		return msgStream.read();
	}

	public int read(byte[] array, int off, int len) throws IOException {
		int i = off;

		while (i < off + len) {
			int b = read();
			if (b != END_OF_FILE) {
				array[i] = (byte) (b & 0xFF);
				++i;
			} else {
				// Stops early if the message stream reports its end, for example after a frame
				// with an empty payload. Returns -1 only when nothing was copied; otherwise it
				// returns the number of bytes copied.
				len = i == off ? -1 : i - off;
				break;
			}
		}

		return len;
	}

	private boolean isReadTimedOut() {
		return System.currentTimeMillis() > readTimeLimit;
	}

	private boolean resendTimedOut() {
		return System.currentTimeMillis() > resendTime;
	}

	private InputStream readEntireMsg() throws IOException {
		int previousByte = -1;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean runChekstream = false;

		Log.debug("Reading entire msg...");
		// This limit is shared with the watchdog thread below through isReadTimedOut.
		readTimeLimit = System.currentTimeMillis() + readTimeout;
		// The finally block sets this to true, which ends the watchdog loop on success, error or
		// timeout.
		isReadFinished = false;

		// Closes the underlying input stream once the read time limit has passed
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
                    // Checks once a second. After the limit passes it closes the underlying
                    // stream, so a blocked in.read() fails instead of hanging.
                    while (!isReadFinished) {
                        if (!isReadTimedOut()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                            }
                        } else {
                            try {
                                if (in != null)
                                    in.close();
                            } catch (IOException ioe) {
                            }
                            break;
                        }
                    }
			}
		});
		t.start();
		

		try {
			while (!isReadTimedOut()) {
				// Only the first pass waits for data: up to 150 polls of 50 ms, about 7.5 seconds,
				// before the first byte arrives.
				if(runChekstream == false)
				{
					int timeout =0;
					int maxTimeOut = 150;
					while(in.available()==0 && timeout < maxTimeOut)
					{
						timeout++;
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {								
						}
						   
					}
					
					if(timeout==maxTimeOut){
						Log.debug("---------------varning LockException --------------");
						// Thrown when no byte became available within the polling window;
						// getCode() returns the number passed here.
						throw new LockException(232);
					}
					runChekstream = true;
				}
				
				int b = in.read();
				Log.debugByte(b);
				if (b == END_OF_FILE)
					throw new EOFException("Unexpected EOF.");
				// Start markers are skipped wherever they appear, so a stray start byte mid-frame
				// does not reset the buffer.
				if (b == START_OF_FRAME || b == ESCAPE_CHAR) {
					// Ignore Start Of Frame characters and escape sign
				} else {
					if (b == END_OF_FRAME) {
						Log.debug("---");
						// The last buffered byte is the checksum. It is verified, then left out of
						// the returned stream by the size minus one length.
						byte[] dataBytes = baos.toByteArray();
						assertCorrectChecksum(dataBytes);
						return new ByteArrayInputStream(dataBytes, 0,
								baos.size() - 1);
					} else {
						int dataByte;
						// The escape byte itself was skipped above; the byte after it is restored
						// by XOR 0x20, so 0x7D 0xE1 yields 0xC1.
						if (previousByte == ESCAPE_CHAR)
							dataByte = b ^ 0x20;
						else
							dataByte = b;
						baos.write(dataByte);
					}
				}
				previousByte = b;
			}
		} finally {
			isReadFinished = true;
		}

		// Reached only when the loop ends because the time limit has passed.
		throw new TimedOutException();
	}

	private void assertCorrectChecksum(byte[] dataBytes) throws IOException {
		// The checksum is the sum of all payload bytes modulo 256. For example, payload 0x80 0x90
		// sums to 0x110, so the checksum byte must be 0x10.
		int expectedChecksum = dataBytes[dataBytes.length - 1] & 0xFF;
		int checkSum = 0;
		for (int i = 0; i < dataBytes.length - 1; ++i)
			checkSum += dataBytes[i] & 0xFF;
		if (checkSum % 256 != expectedChecksum)
			throw new IOException("Bad checksum. Summed "
					+ (checkSum % 256) + " expected " + expectedChecksum);
	}

	/**
	 * Reads and discards count bytes one at a time through read(), which pulls in new frames as
	 * needed. Returns count, or 0 when count is negative.
	 */
	public long skip(int count) throws IOException {
		int i;
		for (i = 0; i < count; ++i) {
			read();
		}

		return i;
	}

	/**
	 * Counts only the rest of the current frame's payload, so it is 0 between frames even when the
	 * underlying stream holds data.
	 */
	public int available() throws IOException {
		return msgStream == null ? 0 : msgStream.available();
	}
}
