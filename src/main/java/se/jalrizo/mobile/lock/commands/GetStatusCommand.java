/*
 * Polls the lock for the state of a running operation with command 0xc. StatusResponse parses two
 * flag bytes and an optional eight-byte status string into the fields that LongRunningCommand
 * reads between polls. counter decides how many short replies are accepted as "still in progress",
 * and retryAfterException limits how often a LockException with code 232 is absorbed. Any other
 * LockException code is rethrown.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.DataInputStream;
import java.io.IOException;

import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.lock.responses.CommandResponse;
import se.jalrizo.mobile.lock.util.Log;

public class GetStatusCommand extends BaseCommand {

	private boolean isOperationInProgress;
	private boolean operationSucceeded;
	private String statusString;
	/**
	 * Compared before the increment in handleResponse, so replies seen with counter 0 to 3 may
	 * retry and the next one stops retrying.
	 */
	private int counter = 0;
	/**
	 * Reset to zero in every StatusResponse constructor, so it counts absorbed 232 failures since
	 * the last reset.
	 */
	private int retryAfterException = 0;

	@Override
	public int cmdId() {
		return 0xc;
	}

	@Override
	public void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {

		StatusResponse statusResponse = null;
		try {
			statusResponse = new StatusResponse(connection.inputStream());
			statusResponse.throwLockExceptionIfStatusCodeWithError();
			counter++;

		} catch (LockException e) {

			if (retryAfterException < 5) {
				Log.debug("----------------before LockException exception ----------------");

				if (e.getCode() == 232) {
					Log.debug("----------------run LockException exception ----------------");

					// Treats the failure as an operation still running so the caller polls again.
					isOperationInProgress = true;
					operationSucceeded = false;
					statusString = "1";
					if (statusResponse != null) {
						statusResponse.setRetry(true);
						statusResponse.throwLockExceptionIfStatusCodeWithError();
					}
					retryAfterException++;
					Log.debug("retry after exception: " + retryAfterException);
				} else {
					throw e;
				}
			} else {
				operationSucceeded = false;
				statusResponse.setRetry(false);
				statusResponse.throwLockExceptionIfStatusCodeWithError();
				retryAfterException = 0;

			}

		}

	}

	public boolean isOperationInProgress() {
		return isOperationInProgress;
	}

	public boolean operationSucceeded() {
		return operationSucceeded;
	}

	public String statusString() {
		return statusString;
	}

	public class StatusResponse extends CommandResponse {

		public StatusResponse(DataInputStream dis) throws IOException {
			super(dis);
			// Clears the retry count each time a reply header is read.
			retryAfterException = 0;
			if (counter < 4) {
				setRetry(true);
			} else {
				setRetry(false);
				throwLockExeption();
			}
			// Fewer than two data bytes while retries remain counts as in progress, with status
			// "1".
			if (dataLength() < 2 && counter < 4) {

				isOperationInProgress = true;
				operationSucceeded = false;
				statusString = "1";
				Log.debug("Empty status response!");

			} else {
				// After a full parse, the increment in handleResponse leaves counter at 1.
				counter = 0;
				// Any value other than 1, including -1 at end of stream, reads as false.
				isOperationInProgress = dis.read() == 1;
				operationSucceeded = dis.read() == 1;
				Log.debug("operationSucceeded: " + operationSucceeded);


				// Any length over two reads exactly eight status bytes, decoded with the platform
				// default charset.
				if (dataLength() > 2) {
					Log.debug("Status response > 2, " + dataLength());
					final byte[] statusCharData = new byte[8];
					dis.read(statusCharData);
					statusString = new String(statusCharData);
				} else {
					statusString = null;
				}
			}

		}
	}

}
