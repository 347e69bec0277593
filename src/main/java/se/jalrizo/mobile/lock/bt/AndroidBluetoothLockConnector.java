/*
 * Creates Bluetooth lock connections for an address, passing optional read and connection timeouts
 * through to AndroidBluetoothLockConnection, whose constructor connects before returning.
 */
package se.jalrizo.mobile.lock.bt;

import java.io.IOException;

import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LockConnector;
import se.jalrizo.mobile.commonlock.LockSearcher;

public class AndroidBluetoothLockConnector implements LockConnector {

	@Override
	public LockConnection open(String bluetoothaddress, boolean upgrade)
			throws IOException {
		return new AndroidBluetoothLockConnection(bluetoothaddress, upgrade);
	}

	@Override
	public LockConnection open(String bluetoothaddress, int timeout, boolean upgrade)
			throws IOException {
		// The single timeout given here becomes the read timeout; the connection timeout stays at
		// its default.
		return new AndroidBluetoothLockConnection(bluetoothaddress, timeout, upgrade);
	}

	@Override
	public LockConnection open(String bluetoothaddress, int readTimeOut,
			int timeout, boolean upgrade) throws IOException {
		return new AndroidBluetoothLockConnection(bluetoothaddress, readTimeOut, timeout, upgrade);
	}

	/**
	 * Does nothing, so the listener is never called through this connector.
	 */
	@Override
	public void searchForLocks(LockSearcher.LockSearchEventListener aSearchListener,
			int searchTime_ms) throws IOException {	
	}

}
