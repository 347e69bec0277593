/*
 * Wraps another stream and forwards read and close to it; every other InputStream method keeps its
 * default, which for bulk reads and skip means calling this read one byte at a time.
 */
package se.jalrizo.mobile.lock.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream over another one. Unlike java.io.FilterInputStream, skip is not passed on to
 * the underlying stream: it reads through this stream's own read, so a subclass that decodes its
 * input skips decoded bytes.
 */
public class FilterInputStream extends InputStream
{
	protected InputStream in;

	protected FilterInputStream(InputStream in)
	{
		this.in = in;
	}

	public int read() throws IOException
	{
		return in.read();
	}

	public void close() throws IOException
	{
		in.close();
	}
}
