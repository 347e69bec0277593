/*
 * Wraps outgoing bytes in frames. The first write opens a frame with a start marker, and each byte
 * is added to a running checksum and escaped if needed. flush appends the checksum and end marker
 * and sends the whole buffered frame in one write.
 */
package se.jalrizo.mobile.commonlock;

import static se.jalrizo.mobile.commonlock.LockConstants.END_OF_FRAME;
import static se.jalrizo.mobile.commonlock.LockConstants.ESCAPE_CHAR;
import static se.jalrizo.mobile.commonlock.LockConstants.START_OF_FRAME;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import se.jalrizo.mobile.lock.util.Log;

public class LockDataOutputStream extends OutputStream {
	private OutputStream os;
	int checkSum;
	private ByteArrayOutputStream bos = new ByteArrayOutputStream();
	boolean isStartOfFrameSent;
	boolean escapeNextChar;

	public LockDataOutputStream(OutputStream os) {
		this.os = os;
	}

	public void write(int b) throws IOException {
		b = b & 0xFF;
		if (!isStartOfFrameSent) {
			writeByte(START_OF_FRAME);
			isStartOfFrameSent = true;
			checkSum = 0;
		}
		// This is the sum of the unescaped values. flush sends it modulo 256 through write(), so
		// the checksum byte is itself escaped if it equals a marker.
		checkSum += b;
		if (b == ESCAPE_CHAR || b == START_OF_FRAME || b == END_OF_FRAME) {
			writeByte(ESCAPE_CHAR);
			b = b ^ 0x20;
		}
		writeByte(b);
	}

	public void flush() throws IOException {
		if (isStartOfFrameSent) {
			write(checkSum % 256);
			writeByte(END_OF_FRAME);
			isStartOfFrameSent = false;
		}
		// Flushing with no frame open still sends any buffered bytes and flushes the underlying
		// stream.
		os.write(bos.toByteArray());
		bos.reset();
		os.flush();
	}

	private void writeByte(int b) throws IOException {
		Log.debugByte(b);
		bos.write(b);
	}

	public void close() throws IOException {
		os.close();
	}
}
