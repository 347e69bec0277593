/*
 * Lock exception with the response-timed-out code; its message shows the time at which getMessage
 * was called, not when the exception was thrown.
 */
package se.jalrizo.mobile.commonlock;

import java.util.Calendar;

public class TimedOutException extends LockException {

	private static final long serialVersionUID = 1L;

	public TimedOutException() {
		super(LockConstants.RETURNCODE_RESPONSE_TIMED_OUT);
	}

	@Override
	public String getMessage() {
		return "Timed out at "
				+ Calendar.getInstance().getTime().toString();
	}
}
