/*
 * Declares methods mirroring Android's BluetoothDevice: bonding, pairing input, trust, SDP UUID
 * fetching and RFCOMM, insecure RFCOMM and SCO socket creation, plus address, name and class
 * lookups.
 */
package se.jalrizo.mobile.lock.bt;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.util.UUID;

// Currently this class is just a interface for all available hidden APIs in bluetoothdevice.java.
// For more info on api, check bluetoothdevice.java class
interface IBluetoothDevice {
	String ACTION_UUID = "android.bleutooth.device.action.UUID";
	String EXTRA_UUID = "android.bluetooth.device.extra.UUID";

	boolean cancelBondProcess();

	boolean cancelPairingUserInput();

	boolean createBond();

	/**
	 * Takes an explicit RFCOMM channel number, whereas createRfcommSocketToServiceRecord resolves
	 * the channel from the SDP record for the given UUID.
	 */
	BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException;

	BluetoothSocket createRfcommSocket(int channel) throws IOException;

	BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException;

	BluetoothSocket createScoSocket() throws IOException;

	boolean equals(Object o);
	boolean fetchUuidsWithSdp();

	String getAddress();

	BluetoothClass getBluetoothClass();

	int getBondSetate();

	String getName();	

	int getServiceChannel(ParcelUuid uuid);	

	boolean getTrustState();

	ParcelUuid[] getUuids();	

	int hashCode();

	boolean removeBond();

	boolean setPairingConfirmation(boolean confirm);

	boolean setPasskey(int passkey);	

	boolean setPin(byte[] pin);

	boolean setTrust(boolean trust);

	String toString();

}
