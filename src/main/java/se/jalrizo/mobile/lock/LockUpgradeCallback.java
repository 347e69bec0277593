/*
 * Receives the outcome of a lock firmware upgrade: overall success, per-version success or
 * failure, logs read from the lock, and progress through ProgressObserver.
 */
package se.jalrizo.mobile.lock;

import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.commonlock.LogEntry;

public interface LockUpgradeCallback extends ProgressObserver {

	public void onSuccess(Lock info);
	public void onFirmwareUpgradeFailure(FirmwareVersion version, int errorCode);
	public void onFirmwareUpgradeSuccess(FirmwareVersion version);
	public void onLogReceived(LogEntry[] entries);
}
