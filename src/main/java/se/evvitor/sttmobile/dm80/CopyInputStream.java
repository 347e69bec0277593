package se.evvitor.sttmobile.dm80;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * When a request from server need to read xml from the inputStream which is given by server,
 * it can use this class to make a copy for other request to read the same inputStream
 */
public class CopyInputStream {
	private InputStream _is;
	private ByteArrayOutputStream _copy;

	/**
	 * The whole stream is read into memory here, and read errors are swallowed, leaving whatever
	 * was copied so far.
	 */
	public CopyInputStream(InputStream is) {
		_copy = new ByteArrayOutputStream();
		_is = is;
		try {
			copy();
		}
		catch (IOException e) {}
	}

	private int copy() throws IOException {
		int read = 0;
		final int chunk_size = 256;
		byte data[] = new byte[chunk_size];
		int chunk;

		while (-1 != (chunk = _is.read(data))) {
			// This adds the buffer size, not the bytes read, so the count runs high on a short
			// last chunk.
			read += data.length;
			_copy.write(data, 0, chunk);
		}

		return read;
	}

	/**
	 * Each call returns a fresh stream over the same bytes, so several readers can each start from
	 * the beginning.
	 */
	public InputStream getCopy() {
		return new ByteArrayInputStream(_copy.toByteArray());
	}
}
