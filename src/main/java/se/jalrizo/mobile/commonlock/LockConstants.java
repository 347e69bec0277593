/*
 * Shared numeric codes for the lock protocol: the frame delimiter and escape bytes used by
 * LockDataInputStream and LockDataOutputStream, command identifiers, device error codes and client
 * return codes.
 */
package se.jalrizo.mobile.commonlock;

public final class LockConstants {
	/**
	 * Failure reasons passed to LockSearchEventListener.onSearchFailed.
	 */
	public static final int SEARCHLOCK_FAILED_INQUIRY_ERROR = 1;
	public static final int SEARCHLOCK_FAILED_UNKNOWN_REASON = 2;
	public static final int SEARCHLOCK_FAILED_NO_CONNECTION = 3;
	/**
	 * A frame is START_OF_FRAME, the escaped payload, one checksum byte, then END_OF_FRAME. A
	 * payload byte equal to any of these three markers is sent as ESCAPE_CHAR followed by the byte
	 * XOR 0x20, so 0xC0 becomes 0x7D 0xE0.
	 */
	public static final int END_OF_FRAME = 0xC1;
	public static final int START_OF_FRAME = 0xC0;
	public static final int ESCAPE_CHAR = 0x7D;

	public static final int COMMANDID_LOGIN = 0x0A;
	public static final int COMMANDID_CHALLENGEREPLY = 0x0B;

	public static final int COMMANDID_GET_ACTIONLOG = 42;
	public static final int COMMANDID_UNLOCK = 43;
	public static final int COMMANDID_LOCK = 44;

	public static final int COMMANDID_CONFIGURE = 46;
	public static final int COMMANDID_FIRMWARE_UPGRADE = 47;
	public static final int COMMANDID_GET_FIRMWARE_VERSION = 48;

	/**
	 * Numbering starts at 1, with 1 meaning no error.
	 */
	public static final int ERROR_NO_ERROR = 1;
	public static final int ERROR_PROTOCOL_PARAMETER_LENGTH = 2;
	public static final int ERROR_PROTOCOL_FORMAT = 3;
	public static final int ERROR_ILLEGAL_COMMAND = 4;
	public static final int ERROR_AUTHENTICATION_FAILED = 5;
	public static final int ERROR_SESSION_EXPIRED = 6;
	public static final int ERROR_COMMAND_EXECUTION = 7;
	public static final int ERROR_CHECKSUM = 8;

	/**
	 * Client-side return codes; RETURNCODE_RESPONSE_TIMED_OUT is the code carried by
	 * TimedOutException.
	 */
	public static final int RETURNCODE_NO_INTERNET_CONNECTION = 70;
	public static final int RETURNCODE_INVALID_KEYS = 71;

	public static final int RETURNCODE_BLUETOOTH_CONNECTION_PROBLEMS = 120;

	public static final int RETURNCODE_LOGINREQUEST_NOT_ACCEPTED = 130;
	public static final int RETURNCODE_LOGINREQUEST_CORRUPT = 131;
	public static final int RETURNCODE_CHALLENGEREPLY_CONTAINS_WRONG_COMMANDID = 132;
	public static final int RETURNCODE_CHALLENGEREPLY_NOT_ACCEPTED = 133;
	public static final int RETURNCODE_CHALLENGEREPLY_CORRUPT = 134;
	public static final int RETURNCODE_RESPONSE_TIMED_OUT = 135;

}
