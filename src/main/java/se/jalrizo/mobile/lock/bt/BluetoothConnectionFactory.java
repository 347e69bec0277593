/*
 * Builds a BluetoothSocket by calling its declared seven-argument constructor through reflection
 * and turns every failure into an IOException, so callers handle one checked exception type.
 */
package se.jalrizo.mobile.lock.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates a BluetoothSocket through the framework's non-public constructor, for platforms below
 * API level 10 that have no public call for an insecure RFCOMM socket on a given channel.
 */
public class BluetoothConnectionFactory {

	/**
	 * @param type socket type, 1 = RFCOMM
	 * @param fd existing file descriptor, -1 for a new socket
	 * @param auth require authentication (secure socket)
	 * @param encrypt require encryption
	 * @param device remote device
	 * @param port RFCOMM channel
	 * @param uuid service record UUID, or null to use the channel
	 */
	public static BluetoothSocket createBluetoothSocket(int type, int fd, boolean auth,
			boolean encrypt, BluetoothDevice device, int port, ParcelUuid uuid) throws IOException {
		try {
			// The parameter types must match the declared constructor exactly; on a platform
			// without it, getDeclaredConstructor throws NoSuchMethodException, which the last
			// catch reports as an IOException.
			Constructor<BluetoothSocket> constructor = BluetoothSocket.class.getDeclaredConstructor(
					int.class, int.class, boolean.class, boolean.class, BluetoothDevice.class,
					int.class, ParcelUuid.class);
			// Needed because the constructor is not public; without it newInstance throws
			// IllegalAccessException.
			constructor.setAccessible(true);
			return constructor.newInstance(type, fd, auth, encrypt, device, port, uuid);
		} catch (InvocationTargetException e) {
			// An IOException thrown inside the constructor is passed on unchanged; any other cause
			// is wrapped with its text.
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new IOException("Could not create Bluetooth socket: " + e.getCause());
		} catch (Exception e) {
			// Catches the reflection errors; the IOException thrown from the block above leaves
			// the method and is not caught here.
			throw new IOException("Could not create Bluetooth socket: " + e);
		}
	}
}
