/*
 * Runs a lock command whose effect finishes later. After the normal single response, it polls a
 * GetStatusCommand on the same connection every 500 ms while the lock reports the operation in
 * progress. It throws TimedOutException once the deadline passes, and a LockException carrying the
 * status string if the operation ends without success. The deadline defaults to 30 seconds.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.IOException;

import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.commonlock.TimedOutException;

public abstract class LongRunningCommand extends BaseCommand {
	
	public static final long DEFAULT_TIMEOUT = 30 * 1000; // 30s
	
	protected boolean isCancelled;

	private long timeout;

	public LongRunningCommand() {
		this(DEFAULT_TIMEOUT);
	}
	
	public LongRunningCommand(long timeout) {
		this.timeout = timeout;
	}

	@Override
	protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
		super.handleResponse(tbdn, connection);
		waitForOperationFinish(tbdn, connection);
	}

	protected void waitForOperationFinish(TBDN tbdn, LockConnection connection) throws IOException {
		// The deadline starts before the first status request. With the default it allows about 60
		// sleeps of 500 ms.
		long timeoutTime = System.currentTimeMillis() + timeout;
		final GetStatusCommand statusCmd = new GetStatusCommand();
		statusCmd.execute(tbdn, connection);
		while (statusCmd.isOperationInProgress()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
			// Checked after each sleep and before the next request, so no new poll is sent after
			// the deadline.
			if (timeoutTime < System.currentTimeMillis()) {
				throw new TimedOutException();
			}
			statusCmd.execute(tbdn, connection);
		}
		if (! statusCmd.operationSucceeded()) {
			String extraMsg = statusCmd.statusString();
			if (extraMsg == null) extraMsg = "";
			throw new LockException("Failed long running operation. " + extraMsg);
		}
	}
	
	public void cancel() {
		isCancelled = true;
	}
	
	public boolean isCancelled() {
		return isCancelled;
	}
	
}
