/*
 * Wraps one Android GATT connection for the lock screens. Callers bind, call initialize, connect
 * to a MAC address, run discoverServices, enable notifications with setCharacteristicNotification
 * plus setDescriptor, and then write commands. Every result arrives asynchronously through
 * mGattCallback, which turns it into a broadcast intent, so callers drive the sequence by
 * listening for those actions rather than by reading return values. mBluetoothGatt is the only
 * connection state: connect and close replace or clear it, and every method that needs it does
 * nothing, or returns null or false, when it is unset. Unbinding closes the connection.
 */
package se.evvitor.sttmobile.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

import se.evvitor.sttmobile.log.EventLog;

/**
 * Bound service that holds the GATT connection to one BLE lock at a time and reports its events
 * as broadcasts. CHAR_UUID_DATA is the characteristic's UUID string (for a descriptor write, the
 * UUID of the descriptor's characteristic); EXTRA_DATA is the notified value.
 */
@SuppressWarnings("deprecation")
public class BluetoothLeService extends Service {

	public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String ACTION_WRITE_SUCCESS = "com.example.bluetooth.le.ACTION_WRITE_SUCCESS";
	public static final String ACTION_DESCRIPTOR_SUCCESS = "com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS";
	/** A GATT operation (service discovery, characteristic or descriptor write) failed. */
	public static final String ACTION_READ_FAIL = "com.example.bluetooth.le.ACTION_READ_FAIL";
	public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	public static final String CHAR_UUID_DATA = "com.example.bluetooth.le.CHAR_UUID_DATA";

	/** Client characteristic configuration descriptor (standard). */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Fetched once and reused by later initialize calls.
	 */
	private BluetoothManager mBluetoothManager;
	/**
	 * Null until initialize succeeds; connect refuses to run while it is null.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The current connection, or null after close or before any connect.
	 */
	private BluetoothGatt mBluetoothGatt;

	/**
	 * The same binder is returned to every client; it hands out this service object directly, so
	 * it only works for clients in the same process.
	 */
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/**
	 * Android calls these methods on a Bluetooth binder thread, not the main thread; they only
	 * send broadcasts, which may be sent from any thread.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Logs the raw status because the disconnected broadcast carries no extras, so a
			// failed connect's error code is visible only in the log.
			EventLog.add("BLE connection state " + newState + " status " + status);
			// Intermediate connecting and disconnecting states send no broadcast.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery uses the same ACTION_READ_FAIL as failed writes, so the action
			// alone does not tell a receiver which operation failed.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				broadcastUpdate(ACTION_READ_FAIL);
			}
		}

		// Called below API 33; the value is on the characteristic.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			broadcastData(characteristic, characteristic.getValue());
		}

		// Called from API 33 in place of the one above.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, byte[] value) {
			broadcastData(characteristic, value);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				final Intent intent = new Intent(ACTION_WRITE_SUCCESS);
				// The UUID string lets a receiver match the acknowledgement against the lower-case
				// constants in GattAttributes.
				intent.putExtra(CHAR_UUID_DATA, characteristic.getUuid().toString());
				sendBroadcast(intent);
			} else {
				broadcastUpdate(ACTION_READ_FAIL);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				final Intent intent = new Intent(ACTION_DESCRIPTOR_SUCCESS);
				// The UUID of the descriptor's characteristic is sent because the only descriptor
				// written here is always the client configuration one.
				intent.putExtra(CHAR_UUID_DATA, descriptor.getCharacteristic().getUuid().toString());
				sendBroadcast(intent);
			} else {
				broadcastUpdate(ACTION_READ_FAIL);
			}
		}
	};

	/**
	 * A bare action with no extras.
	 */
	private void broadcastUpdate(final String action) {
		sendBroadcast(new Intent(action));
	}

	private void broadcastData(BluetoothGattCharacteristic characteristic, byte[] value) {
		final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		// The notified bytes are passed on as they arrived.
		intent.putExtra(EXTRA_DATA, value);
		intent.putExtra(CHAR_UUID_DATA, characteristic.getUuid().toString());
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Closing here means no GATT connection outlives the last client; a later client must call
		// connect again.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Gets the Bluetooth adapter; false when the device has none.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}
		// The adapter is read again on every call, even when the manager was cached.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Connects to the GATT server of the device with this MAC address. The result comes as
	 * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED. An earlier connection is closed first.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// getRemoteDevice throws IllegalArgumentException for an address that is not a valid MAC
		// string.
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Closing first releases the old connection, so two connections never feed events into the
		// shared mGattCallback.
		close();
		// With autoConnect false this is a direct attempt, not a background wait for the device;
		// the outcome arrives later through onConnectionStateChange.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		// True only means the attempt started, not that the lock is connected.
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// The outcome arrives as ACTION_GATT_DISCONNECTED; mBluetoothGatt is kept, so close is
			// still needed to release it.
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * Releases the connection; no further events come from it.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// Clearing the field turns every later call that needs the connection into a no-op.
			mBluetoothGatt = null;
		}
	}

	public boolean discoverServices() {
		// True only means discovery started; the outcome is ACTION_GATT_SERVICES_DISCOVERED or
		// ACTION_READ_FAIL.
		return mBluetoothGatt != null && mBluetoothGatt.discoverServices();
	}

	/**
	 * The discovered service with this UUID, or null.
	 */
	public BluetoothGattService getGattService(String uuid) {
		if (mBluetoothGatt == null) {
			return null;
		}
		// Gives null before discovery has finished; UUID.fromString throws
		// IllegalArgumentException for a malformed string.
		return mBluetoothGatt.getService(UUID.fromString(uuid));
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
			boolean enabled) {
		if (mBluetoothGatt != null) {
			// This only changes local routing; the lock sends nothing until setDescriptor writes
			// the configuration descriptor, so both calls are needed.
			mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		}
	}

	/**
	 * Enables notifications in the lock by writing its client characteristic configuration
	 * descriptor; success comes as ACTION_DESCRIPTOR_SUCCESS.
	 */
	public void setDescriptor(BluetoothGattCharacteristic characteristic) {
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		// Without the descriptor nothing is written, and no broadcast follows.
		if (mBluetoothGatt != null && descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Writes the value with the characteristic's write type; success comes as
	 * ACTION_WRITE_SUCCESS.
	 */
	public void writeCharacteristicInfomation(BluetoothGattCharacteristic characteristic,
			byte[] value) {
		if (mBluetoothGatt != null) {
			characteristic.setValue(value);
			// Android runs one GATT operation at a time, so the next write should wait for the
			// previous success or ACTION_READ_FAIL broadcast.
			mBluetoothGatt.writeCharacteristic(characteristic);
		}
	}
}
