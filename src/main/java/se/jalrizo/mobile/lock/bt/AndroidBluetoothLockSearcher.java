/*
 * Runs Bluetooth discovery and reports each device found to a listener, with its address and a
 * battery status read from the device name. searchForLocks checks the adapter, registers one
 * broadcast receiver for found-device and discovery-finished events, then starts discovery. The
 * receiver passes each device to onLockFound and, when discovery ends, unregisters itself and
 * calls onSearchCompleted. The listener and context come from the constructor; btAdapter is set by
 * searchForLocks and also used by the receiver.
 */
package se.jalrizo.mobile.lock.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;

import se.evvitor.sttmobile.log.EventLog;
import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.commonlock.LockSearcher;
import se.jalrizo.mobile.lock.util.Log;

public class AndroidBluetoothLockSearcher implements LockSearcher {

	/**
	 * Substrings looked for in device names; a name containing neither leaves the battery status
	 * unset.
	 */
	private static final String BATTERY_LOW = "lSTT";
	private static final String BATTERY_NORMAL = "nSTT";
	/**
	 * Codes passed to onSearchFailed.
	 */
	private static final int BT_NOT_SUPPORTED = 2;
	private static final int BT_NOT_ACTIVATED = 3;
	public static final String RFCOMM = "3";
	public static final String L2CAP = "00000100";

	private Context context;
	private LockSearchEventListener eventListener;
	private BluetoothAdapter btAdapter;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				EventLog.add("ACTION_FOUND");
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = (BluetoothDevice) intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothDeviceInfo info = new BluetoothDeviceInfo();
				if (device != null) {
					if (device.getName() != null) {
						// Normal is checked first, so a name containing both markers is reported
						// as Normal.
						if (device.getName().contains(BATTERY_NORMAL)) {
							info.setBatterySatus("Normal");
						} else if (device.getName().contains(BATTERY_LOW)) {
							info.setBatterySatus("Low");
						}
					}
					info.setAddress(device.getAddress());
					eventListener.onLockFound(info);
				} else {
					EventLog.add("The device found is null");
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// These run in order; an exception from any step skips the rest and is not
				// reported.
				try {
					btAdapter.cancelDiscovery();
					context.unregisterReceiver(this);
					eventListener.onSearchCompleted();
				} catch (Exception e) {
				}
			}
		}
	};

	@Override
	public void setEventListener(LockSearchEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public AndroidBluetoothLockSearcher(Context aContext,
			LockSearchEventListener eventListener) throws LockException {
		this.eventListener = eventListener;
		this.context = aContext;
	}

	@Override
	public void searchForLocks(int searchtime_ms) throws IOException,
			LockException {
		Log.debug("Starting Bluetooth search...");
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			eventListener
					.onSearchFailed(BT_NOT_SUPPORTED);
			EventLog.add("Bluetooth not supported");
		} else {
			if (!btAdapter.isEnabled()) {
				eventListener.onSearchFailed(BT_NOT_ACTIVATED);
				EventLog.add("Bluetooth not activated");

			}
			// A discovery that is already running is cancelled so that a fresh one starts; this
			// comes before the receiver is registered, so that its end does not end this search.
			if (btAdapter.isDiscovering()) {
				btAdapter.cancelDiscovery();
			}
			// The same receiver is registered once per action; the single unregisterReceiver call
			// on finish removes both registrations.
			context.registerReceiver(mReceiver, new IntentFilter(
					BluetoothDevice.ACTION_FOUND));
			context.registerReceiver(mReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			btAdapter.startDiscovery();
		}
	}

	@Override
	public void cancel() {
	}

}
