/*
 * Answers a lock's login challenge by getting a temporary lock key from the server and hashing the
 * challenge with it. doServerAuthentication builds a comma-separated key from the lock address,
 * lock date, user name and Base64 lock key code. It sends that key as a TemporaryKey list request
 * through the dm80 proxy and blocks the calling thread until a callback marks the request
 * answered. The callback thread and the waiting thread share the request's requestedTBDN and
 * answered fields, guarded by the request's own monitor.
 */
package se.jalrizo.mobile.lock;

import java.util.Date;

import se.evvitor.sttmobile.Dm80ProxyWithDualConnections;
import se.evvitor.sttmobile.dm80.ListRequest;
import net.iharder.Base64;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.lock.commands.LoginCommand;
import se.jalrizo.mobile.lock.util.Log;

public class SttLoginHelper implements LoginCommand.LoginHelper {

	private String userName;
	private Dm80ProxyWithDualConnections dm80;

	public SttLoginHelper(String userName, Dm80ProxyWithDualConnections dm80) {
		this.userName = userName;
		this.dm80 = dm80;
	}

	/**
	 * Asynchronic question. Will wait until an answer is received from the
	 * server before it returns.
	 */
	@Override
	public byte[] doServerAuthentication(Date lockDate, byte[] challengeCode,
			TBDN tbdn) {
		Log.debug("Asking for server authentication.");

		TemporaryKeyRequest temporaryKeyRequest = new TemporaryKeyRequest(createTemporaryKeyRequestKey(tbdn, userName, lockDate)) {

			@Override
			public void onResponse(Object restObject) {
				if (restObject != null) {
					Log.debug("Received temporary lock key.");
					requestedTBDN = (TBDN) restObject;
					Log.debug("TBDN: " + requestedTBDN);
				} else {
					Log.debug("Didn't receive temporary lock key.");
				}
				// Notifying under the request's monitor pairs with the wait loop in
				// doServerAuthentication, which holds the same monitor.
				synchronized (this) {
					answered = true;
					notify();
				}
			}

			@Override
			public void onFailureOrTimeout() {
				Log.debug("Didn't receive temporary lock key.");
				synchronized (this) {
					answered = true;
					notify();
				}
			}

			@Override
			public String toString() {
				return "TemporaryKey";
			}

		};
		
		// The request is sent before the wait starts; the answered flag keeps a response that
		// arrives before wait() is entered from being missed.
		dm80.send(temporaryKeyRequest);
		
		synchronized (temporaryKeyRequest) {
			try {
				while (!temporaryKeyRequest.answered) {
					temporaryKeyRequest.wait();
				}
			} catch (InterruptedException e) {
				Log.debug("SttLoginHelper: Interrupted Exception");
				e.printStackTrace();
			}
		}

		if (temporaryKeyRequest.requestedTBDN != null) {
			return temporaryKeyRequest.requestedTBDN.hash(challengeCode);
		}

		// With no key (null response, failure, timeout or interrupt), a fresh 16-byte array is
		// returned in place of a hash, so callers always get a non-null array.
		return new byte[16];
	}

	@Override
	public Date getDate() {
		return CalendarUtil.getTime();
	}

	@Override
	public boolean isTimeSynchronizedWithServer() {
		// Always true, so callers treat the local clock from getDate as matching the server.
		return true;
	}

	private String createTemporaryKeyRequestKey(TBDN tbdn, String userName,
			Date lockDate) {
		// Colons are stripped from the address, so "00:11:22:33:44:55" becomes "001122334455"
		// before the date, user name and encoded key code are appended.
		String address = tbdn.lockAddress().replace(":", "");
		return address + "," + CalendarUtil.getDateTimeString(lockDate) + ","
				+ userName + "," + Base64.encodeBytes(tbdn.lockKeyCode());
	}

	/**
	 * Its fields are written by the response callbacks on another thread and read by
	 * doServerAuthentication once answered is true.
	 */
	public class TemporaryKeyRequest extends ListRequest {
		TBDN requestedTBDN;
		boolean answered;

		public TemporaryKeyRequest(String aKey) {
			super("TemporaryKey", aKey, "");
		}
	}
}
