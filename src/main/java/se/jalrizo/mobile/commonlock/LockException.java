/*
 * IOException that carries an integer code for lock errors; the String constructor sets the code
 * to -1.
 */
package se.jalrizo.mobile.commonlock;

import java.io.IOException;
import java.util.Date;

public class LockException extends IOException {
	private static final long serialVersionUID = 1L;

	public int getCode() {
		return exceptionCode;
	}

	public static final int LOCKEXCEPTION_HARDWARE_UNAVAILABLE = 1;
	int exceptionCode;
	Date lockDate;

	public LockException(int exceptionCode) {
		super("Error code: " + exceptionCode);
		this.exceptionCode = exceptionCode;
	}

	public LockException(String msg) {
		super(msg);
		// -1 marks an exception built from a message instead of a code.
		this.exceptionCode = -1;
	}
}
