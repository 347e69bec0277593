/*
 * Contract for searching for locks: a listener set beforehand receives log messages, each device
 * found, a failure code or completion, and cancel stops the search.
 */
package se.jalrizo.mobile.commonlock;

import java.io.IOException;

import se.jalrizo.mobile.lock.bt.BluetoothDeviceInfo;

public interface LockSearcher {
	public interface LockSearchEventListener {
		void onLogEvent(String message);

		void onLockFound(BluetoothDeviceInfo address);

		void onSearchFailed(int searchLockFailedInquiryError);

		void onSearchCompleted();
	}

	void setEventListener(LockSearcher.LockSearchEventListener listener);

	void searchForLocks(int rssiFilter) throws IOException;
	
	void cancel();
}
