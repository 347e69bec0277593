/*
 * Holds the single Bluetooth LockConnector, created when the class loads and shared by every
 * caller of getInstance.
 */
package se.jalrizo.mobile.lock;

import se.jalrizo.mobile.commonlock.LockConnector;
import se.jalrizo.mobile.lock.bt.AndroidBluetoothLockConnector;

public class SttLockConnector {
	private static LockConnector onlyInstance = new AndroidBluetoothLockConnector();

	public static LockConnector getInstance()
	{
		return onlyInstance;
	}
}
