/*
 * Wraps a stream so that reading it yields the bytes decoded from the Base64 text it holds.
 */
package se.evvitor.sttmobile.util;

import java.io.InputStream;

import net.iharder.Base64;

/**
 * Decodes Base64 text while it is read.
 */
public class Base64InputStream extends Base64.InputStream {

	public Base64InputStream(InputStream in) {
		super(in, Base64.DECODE);
	}
}
