/*
 * Logs in to a lock with a challenge and response. The login request (0xa) carries the key's
 * validity start and end, the helper's current date and a time-sync flag. An optional additional
 * command is written right after it and flagged by the indicator byte. If the lock's own date
 * falls outside the validity period, the command either fails or switches to a 15-minute key whose
 * hash the server computes, then resends and reads a new challenge. The challenge is hashed into a
 * ChallengeReply (0xb), and the following reply is handled by the additional command if one is
 * present. Errors are mapped to lock codes, and the connection is closed afterwards unless
 * configured otherwise.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import se.evvitor.sttmobile.log.EventLog;
import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.commonlock.TimedOutException;
import se.jalrizo.mobile.lock.responses.CommandResponse;
import se.jalrizo.mobile.lock.util.Log;
import se.jalrizo.mobile.lock.util.StreamUtil;

public class LoginCommand extends BaseCommand {

    private TBDN tbdn;
    private LoginHelper loginHelper;
	private boolean closeConnectionAfterwards = true;
	/**
	 * Only the value 0 is checked, and it blocks the temporary-key path.
	 */
	private int hasInternetConnection = 1;

	private BaseCommand additionalCommand;

    /**
     * No additional command, and the connection is closed afterwards.
     */
    public LoginCommand(TBDN tbdn, LoginHelper loginHelper) {
    	this(tbdn, loginHelper, null, true);
    }

	/**
	 * closeConnectionAfterwards keeps its default of true.
	 */
	public LoginCommand (TBDN tbdn, LoginHelper loginHelper, BaseCommand cmd, int hasInternetConnection) {
		this.loginHelper = loginHelper;
		this.tbdn = tbdn;
		this.additionalCommand = cmd;
		this.hasInternetConnection = hasInternetConnection;
		// after this command send the additional command
	}

	/**
	 * hasInternetConnection keeps its default of 1.
	 */
	public LoginCommand (TBDN tbdn, LoginHelper loginHelper, BaseCommand cmd, boolean closeConnectionAfterwards) {
		this.loginHelper = loginHelper;
		this.tbdn = tbdn;
		this.additionalCommand = cmd;
		// after this command send the additional command
		this.closeConnectionAfterwards = closeConnectionAfterwards;
	}

	@Override
    public void handleResponse(TBDN tbdn, LockConnection conn) throws IOException {
    	try {
    		LoginChallenge loginChallenge = null;
    		try {
                loginChallenge = new LoginChallenge(conn.inputStream());
                Log.debug("Lock date: " + loginChallenge.getLockDate().toString());
                // Check lockDate to see if wrong validity period?
				Date lockDate = loginChallenge.getLockDate();
				// Uses the tbdn parameter, not the field. If the helper's date is outside the
				// period, the login fails with 71 before any other check.
				if (!tbdn.isDateValidPeriod(loginHelper.getDate())) {
					throw new LockException(71);
				} else if (tbdn.isDateValidPeriod(loginHelper.getDate()) &&
						!tbdn.isDateWithinValidPeriod(loginChallenge.getLockDate())) {
					// If no internet connection abort login
					if (this.hasInternetConnection == 0) {
						if (closeConnectionAfterwards) conn.close();
						throw new LockException(70);
					}
					// Try 15 minute key
					Log.debug("Trying temporary key period.");
					// The window runs from lockDate to 15 * 60 * 1000 = 900000 ms later. The hash
					// override passes this temporary TBDN to the helper.
					tbdn = new TBDN(lockDate, new Date(lockDate.getTime() + (15 /* minutes */ * 60 * 1000)), tbdn.lockAddress(), tbdn.lockKeyCode()) {
						@Override
						public byte[] hash(byte[] challengeCode) {
							return loginHelper.doServerAuthentication(lockDate, challengeCode, this);
						}
					};
					// The field must change because getParamData reads it when the request is
					// resent, so the new frame carries the 15-minute window.
					this.tbdn = tbdn;
					if (this.tbdn.startOfValidPeriod() == null) {
						throw new LockException(71);
					}
					// Resends the whole frame, including any additional command.
					conn.writeRequest(this);
					loginChallenge = new LoginChallenge(conn.inputStream());
				}

				// Checks whichever challenge is current, the first or the resent one.
				loginChallenge.throwLockExceptionIfStatusCodeWithError();
				

	    		// Uses the temporary TBDN when the 15-minute path ran.
	    		byte[] challengeAnswerCode =  tbdn.hash(loginChallenge.getChallengeCode());
	    		ChallengeReply cr = new ChallengeReply(challengeAnswerCode);
	    		conn.writeRequest(cr);
				if (additionalCommand == null) {
					cr.handleResponse(tbdn, conn);
				} else {
					// With a bundled command, its handler reads the next reply instead of the
					// ChallengeReply's.
					additionalCommand.handleResponse(tbdn, conn);
				}

    		} catch (TimedOutException to) {
    			to.printStackTrace();
    			// Timeouts become code 135, LockExceptions pass through unchanged, and any other
    			// IOException becomes 120.
    			throw new LockException(135);
    		} catch (LockException le) {
				le.printStackTrace();
				throw le;
    		} catch (IOException ioe) {
    			EventLog.add("Unsuccessful, returns. Statuskod = 120"+" exception="+ioe.getMessage());
    			ioe.printStackTrace();
    			throw new LockException(120);
    		}
		} finally {
    		// Closes on success and on failure when closeConnectionAfterwards is set.
    		if (closeConnectionAfterwards) conn.close();
		}
	}
    
    @Override
    public void writeToStream(DataOutputStream dos) throws IOException {
    	// The login frame and the additional command's frame go out back to back in one stream.
    	super.writeToStream(dos);
		if (additionalCommand != null) {
			additionalCommand.writeToStream(dos);
		}
    }
    
    @Override
	public int cmdId() {
		return 0xa;
	}

	
	protected byte[] getParamData() throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Three dates via StreamUtil.writeDate, then one flag byte, 1 when the time is
		// synchronized with the server.
		writeDateTime(tbdn.startOfValidPeriod(), bos);
		writeDateTime(tbdn.endOfValidPeriod(), bos);
		writeDateTime(loginHelper.getDate(), bos);
		bos.write(loginHelper.isTimeSynchronizedWithServer() ? 1 : 0);
		return bos.toByteArray();	
	}
	
	@Override
	protected int additionalCommandsIndicator() {
		// 1 marks that another command frame follows the login.
		return additionalCommand == null ? 0 : 1;
	}
	
	private void writeDateTime(Date dateTime, final OutputStream os) throws IOException {
		StreamUtil.writeDate(dateTime, os);
	}

	public class ChallengeReply extends BaseCommand {
		
		/**
		 * Sent as the reply's parameter bytes with BaseCommand's int length prefix.
		 */
		byte[] hashedCode;
		
		public ChallengeReply(byte [] hashedCode) {
			this.hashedCode = hashedCode;
		}

		@Override
		public int cmdId() {
			return 0xb;
		}
		
		@Override
		protected byte[] getParamData() {
			return hashedCode;
		}
	}

    /**
     * Supplies the current date, the sync flag and the server-computed hash used by the temporary
     * key.
     */
    public static interface LoginHelper {
    	public boolean isTimeSynchronizedWithServer();
    	public Date getDate();
    	public byte[] doServerAuthentication(Date lockDate, byte[] challengeCode, TBDN tbdn);
    }
    
    public class LoginChallenge extends CommandResponse {
    	
		private byte[] challengeCode;
		
		public LoginChallenge(DataInputStream dis) throws IOException {
			super(dis);
			final int length = dataLength();
			if (length < 0) {
				throw new IOException("Invalid challenge length: " + length);
			}
			// The whole data section is the challenge.
			challengeCode = readBytes(dis, length);
		}

		/**
		 * Loops because read can return fewer bytes than asked. A length of 300 takes a read of
		 * 256 and then 44, and end of stream raises EOFException.
		 */
		private byte[] readBytes(DataInputStream dis, int length) throws IOException {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 256));
			final byte[] buffer = new byte[256];
			int remaining = length;
			while (remaining > 0) {
				final int n = dis.read(buffer, 0, Math.min(buffer.length, remaining));
				if (n < 0) {
					throw new EOFException();
				}
				bos.write(buffer, 0, n);
				remaining -= n;
			}
			return bos.toByteArray();
		}
		
		public static final int CHALLENGE_FAILED = 0;

		public byte[] getChallengeCode() {
			return challengeCode;
		}
	}
	
	public Command additionalCmd() {
		return additionalCommand;
	}

	public TBDN tbdn() {
		return tbdn;
	}
}
