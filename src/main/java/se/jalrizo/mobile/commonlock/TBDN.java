/*
 * Holds a lock address, a key code and a validity window whose start is included and whose end is
 * excluded. hash computes an MD2 digest over the key code followed by the given challenge bytes.
 */
package se.jalrizo.mobile.commonlock;

import java.util.Date;

import se.jalrizo.mobile.lock.util.MD2Digest;

public class TBDN {
	private Date fromDateTime;
	private Date toDateTimeExclusive;
	private String lockAddress;
	private byte[] lockKeyCode;

	public TBDN(Date fromDate, Date toDate, String lockAddress,
			byte[] lockKeyCode) {
		this.fromDateTime = fromDate;
		this.toDateTimeExclusive = toDate;
		this.lockAddress = lockAddress;
		this.lockKeyCode = lockKeyCode;
	}

	public Date endOfValidPeriod() {
		return toDateTimeExclusive;
	}

	public String lockAddress() {
		return lockAddress;
	}

	public Date startOfValidPeriod() {
		return fromDateTime;
	}

	public byte[] hash(byte[] challengeCode) {
		MD2Digest digest = new MD2Digest();
		byte[] result = new byte[digest.getDigestSize()];
		digest.update(lockKeyCode, 0, lockKeyCode.length);
		digest.update(challengeCode, 0, challengeCode.length);
		digest.doFinal(result, 0);

		return result;
	}

	public boolean isDateWithinValidPeriod(Date date) {
		// Start is inclusive and end exclusive: for a window from 10:00 to 12:00, 10:00 passes and
		// 12:00 fails.
		return date.getTime() >= fromDateTime.getTime()
				&& date.getTime() < toDateTimeExclusive.getTime();
	}

	/**
	 * Checks only the end of the window, so dates before the start also pass.
	 */
	public boolean isDateValidPeriod(Date date) {
		return date.getTime() < toDateTimeExclusive.getTime();
	}

	public byte[] lockKeyCode() {
		return lockKeyCode;
	}
}
