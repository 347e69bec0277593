/*
 * Replaces BluetoothGatt under Robolectric so that a test can wire a GATT connection to a BleLock
 * object. The shared LINKS map pairs each real gatt with its lock. Descriptor and characteristic
 * writes are passed to that lock, and the lock's notifications are fed back through the app's own
 * GATT callback. A gatt that has no link behaves as the plain shadow.
 */
package se.evvitor.sttmobile.lockjobs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import lockstandin.BleLock;

/**
 * A GATT connection to a BLE lock stand-in: what the app writes reaches the lock, and the lock's
 * notifications come back through the app's GATT callback, as Android delivers them.
 */
@Implements(BluetoothGatt.class)
public class LockAir extends ShadowBluetoothGatt {

	/**
	 * Static, so every shadow instance sees the links a test makes; the test must empty it between
	 * runs with clear().
	 */
	private static final Map<BluetoothGatt, BleLock> LINKS = new ConcurrentHashMap<BluetoothGatt, BleLock>();

	@RealObject
	private BluetoothGatt gatt;

	static void link(BluetoothGatt gatt, BleLock lock) {
		LINKS.put(gatt, lock);
		// The lock learns it is connected only here, so link() has to come before the app's first
		// write.
		lock.connected();
	}

	static void clear() {
		LINKS.clear();
	}

	@Implementation
	protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
		// The lock sees the descriptor whatever the shadow's own write then returns.
		BleLock lock = LINKS.get(gatt);
		if (lock != null) {
			lock.descriptorWritten(descriptor.getCharacteristic().getUuid(), descriptor.getValue());
		}
		return super.writeDescriptor(descriptor);
	}

	@Implementation
	protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Only a write the shadow accepted, on a gatt that is not closed, reaches the lock; each
		// notification is looked up by UUID in the written characteristic's own service and
		// delivered synchronously.
		boolean written = super.writeCharacteristic(characteristic);
		BleLock lock = LINKS.get(gatt);
		if (written && lock != null && !isClosed()) {
			for (BleLock.Notification n : lock.written(characteristic.getUuid(), characteristic.getValue())) {
				BluetoothGattCharacteristic changed = characteristic.getService().getCharacteristic(n.characteristic);
				getGattCallback().onCharacteristicChanged(gatt, changed, n.value);
			}
			// Once notifications are delivered, a dropped link removes the pairing so later writes
			// no longer reach this lock, then reports the disconnection under the lock's address.
			if (lock.takeLinkDropped()) {
				// the lock restarts
				LINKS.remove(gatt);
				notifyDisconnection(lock.address);
			}
		}
		return written;
	}

	@Implementation
	protected void close() {
		// Unlinking before closing keeps the lock from seeing anything sent after close.
		LINKS.remove(gatt);
		super.close();
	}
}
