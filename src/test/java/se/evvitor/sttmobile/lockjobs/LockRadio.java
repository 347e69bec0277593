/*
 * Routes the app's Bluetooth traffic to lock objects registered by address. As the shadow of every
 * BluetoothDevice, it answers an insecure RFCOMM socket request with a socket wired to the
 * ClassicLock at that address. It answers a GATT connection with a gatt linked through LockAir to
 * the BleLock there. Static helpers play the outside world: switchOn turns the adapter on, found
 * and discoveryFinished send the discovery broadcasts, and advertise hands an LE scan result to
 * running scans. The lock maps are static and outlive a single test, so a test installs its locks
 * before the app connects and calls clear afterwards.
 */
package se.evvitor.sttmobile.lockjobs;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import lockstandin.BleLock;
import lockstandin.ClassicLock;
import se.evvitor.sttmobile.AppRig;

/**
 * The air between the phone and the lock stand-ins: an RFCOMM socket the app opens to a device
 * reaches the classic lock stand-in at that address (its streams are the socket shadow's pipes),
 * and discovery finds the locks that are in range.
 */
@Implements(BluetoothDevice.class)
public class LockRadio extends ShadowBluetoothDevice {

	/**
	 * Keyed by device address; installing a second lock with the same address replaces the first.
	 */
	private static final Map<String, ClassicLock> LOCKS = new ConcurrentHashMap<String, ClassicLock>();
	private static final Map<String, BleLock> BLE_LOCKS = new ConcurrentHashMap<String, BleLock>();

	/**
	 * The device this shadow belongs to; its address picks the lock in both maps.
	 */
	@RealObject
	private BluetoothDevice device;

	public static void install(ClassicLock lock) {
		LOCKS.put(lock.address, lock);
	}

	public static void install(BleLock lock) {
		BLE_LOCKS.put(lock.address, lock);
	}

	/**
	 * Each classic lock's disconnectAll runs while it is still in the map, before the map is
	 * emptied; LockAir is cleared as well.
	 */
	public static void clear() {
		for (ClassicLock lock : LOCKS.values()) {
			lock.disconnectAll();
		}
		LOCKS.clear();
		BLE_LOCKS.clear();
		LockAir.clear();
	}

	/** The phone has Bluetooth LE. */
	public static void withLowEnergy() {
		// App code that asks the package manager for FEATURE_BLUETOOTH_LE finds it after this
		// call.
		shadowOf(AppRig.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	/** The BLE lock advertises once (when in range): the running LE scans hear it. */
	public static void advertise(BleLock lock) {
		// A lock out of range stays silent, so no scan hears anything.
		if (!lock.isInRange()) {
			return;
		}
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.address);
		// No scan record, a fixed RSSI of -55 and the current time as the timestamp.
		ScanResult result = new ScanResult(device, null, -55, System.nanoTime());
		ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
		// Both scan styles hear the same device: ScanCallback scans through the LE scanner, and
		// legacy LeScanCallback scans on the adapter (with an empty scan record). With no scan
		// running, nothing is delivered.
		for (ScanCallback callback : scanner.getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			callback.onLeScan(device, -55, new byte[0]);
		}
	}

	/** The app's GATT client reaches the BLE lock stand-in at this address, when it is in range. */
	@Implementation
	protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
		// The gatt from the parent shadow is always returned. Only a known, in-range lock gives it
		// the lock's service, a link to the lock and a reported connection, so for any other
		// address the app sees no connection at all.
		BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
		BleLock lock = BLE_LOCKS.get(device.getAddress());
		if (lock != null && lock.isInRange()) {
			LockAir air = Shadow.extract(gatt);
			air.addDiscoverableService(lock.service());
			LockAir.link(gatt, lock);
			air.notifyConnection(device.getAddress());
		}
		return gatt;
	}

	/** Bluetooth on, as the user turned it on. */
	public static BluetoothAdapter switchOn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Both the state and the enabled flag are set, so the adapter looks on whether the app
		// asks getState or isEnabled.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/** Discovery hears the device: ACTION_FOUND as Android broadcasts it. */
	public static void found(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// The device's own name then matches EXTRA_NAME in the broadcast.
		shadowOf(device).setName(name);
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		found.putExtra(BluetoothDevice.EXTRA_NAME, name);
		// A short, as Android puts it in this extra; a receiver reading it with getShortExtra gets
		// -60.
		found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60);
		AppRig.app().sendBroadcast(found);
	}

	/**
	 * Discovery ends: ACTION_DISCOVERY_FINISHED to the receivers registered for it. The app's lock
	 * searchers quit "their" looper from this receiver; Android runs it on the main thread, whose
	 * looper refuses to quit, while Robolectric's main looper would quit. So each receiver gets it
	 * on a thread with a looper of its own, and the main looper keeps running.
	 */
	public static void discoveryFinished() throws InterruptedException {
		final Intent finished = new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Only receivers whose filter has ACTION_DISCOVERY_FINISHED get the intent, one after
		// another.
		for (ShadowApplication.Wrapper w : shadowOf(AppRig.app()).getRegisteredReceivers()) {
			if (w.intentFilter.hasAction(finished.getAction())) {
				final BroadcastReceiver receiver = w.broadcastReceiver;
				final Context context = w.context;
				Thread t = new Thread(() -> {
					// Gives this worker thread a looper, so a looper the receiver looks up from
					// its own thread belongs to this thread and not to the main one.
					Looper.prepare();
					receiver.onReceive(context, finished);
				});
				t.start();
				// Waits at most five seconds per receiver; a receiver still running after that is
				// left behind, and the next one starts.
				t.join(5000);
			}
		}
		// Runs whatever the receivers posted to the main looper before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		// A socket with no real connection behind it; its shadow supplies the streams the app will
		// use.
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket radio = Shadow.extract(socket);
		ClassicLock lock = LOCKS.get(device.getAddress());
		// For an unknown or out-of-range address the socket is still returned; the failure comes
		// only when the app calls connect, which throws this IOException.
		if (lock == null || !lock.isInRange()) {
			radio.setConnectException(new IOException("no answer from " + device.getAddress()));
		} else {
			// The lock gets the sink of what the app writes and the feeder of what the app reads,
			// plus a fixed address string for the phone.
			lock.connect(radio.getOutputStreamSink(), radio.getInputStreamFeeder(), "02:00:00:00:00:00");
		}
		return socket;
	}
}
