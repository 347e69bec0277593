package se.jalrizo.mobile.lock.bt;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import se.evvitor.sttmobile.log.EventLog;
import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.commonlock.LockSearcher;
import se.jalrizo.mobile.lock.util.Log;

@SuppressLint("NewApi")
@TargetApi(18)
public class AndroidBluetoothLockSearcherAndBle implements LockSearcher {

	private static final int BT_NOT_SUPPORTED = 2;
	private static final int BT_NOT_ACTIVATED = 3;
	public static final String RFCOMM = "3"; // 0x0003
	public static final String L2CAP = "00000100";
	/**
	 * Set by the LE callback when an admin lock is seen and read when the LE scan is stopped; it
	 * is reset each time a new LE scan is started.
	 */
	private boolean bleAdminFound = false;

	private static final long SCAN_PERIOD = 5000;
	private static final long SCAN_PERIOD_OLD_BLE = 8000;

	// Handler for the bluetooth discovery
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CANCEL_DISCOVERY:
				btAdapter.stopLeScan(mLeScanCallback);
				EventLog.add("CANCEL_DISCOVERY");
				// The LE scan runs first; the classic discovery only runs when no admin lock was
				// reported during the SCAN_PERIOD window, so onSearchCompleted is reported once
				// either way.
				if (bleAdminFound)
					eventListener.onSearchCompleted();
				else {
					try {
						// Sleeps on the handler's thread for half a second between stopping the LE
						// scan and starting the classic discovery; an interrupt is ignored.
						java.lang.Thread.sleep(500);
					} catch (Exception e) {
					}
					// No admin lock found over LE, do an extra classic scan
					startBTdiscovery();
				}
				break;
			// Fired SCAN_PERIOD_OLD_BLE after the classic discovery starts; the receiver may
			// already have unregistered itself on ACTION_DISCOVERY_FINISHED, so a failing
			// unregister is swallowed.
			case CANCEL_OLD_BLE_DISCOVERY:
				if (mReceiver != null) {
					try {
						context.unregisterReceiver(mReceiver);
					} catch (Exception e) {
					}
				}
				btAdapter.cancelDiscovery();
				eventListener.onSearchCompleted();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	private BluetoothAdapter btAdapter;
	private LockSearchEventListener eventListener;
	private Context context;

	public AndroidBluetoothLockSearcherAndBle(Context context,
			LockSearcher.LockSearchEventListener eventListener)
			throws LockException {
		this.eventListener = eventListener;
		this.context = context;

		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			final BluetoothManager bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			this.btAdapter = bluetoothManager.getAdapter();
		} else {
			this.btAdapter = BluetoothAdapter.getDefaultAdapter();
		}

	}

	@Override
	public void setEventListener(LockSearchEventListener eventListener) {
		this.eventListener = eventListener;
	}

	@Override
	public void searchForLocks(int timeoutInMillis) throws IOException,
			LockException {
		Log.debug("Starting Bluetooth search...");

		// A null adapter means no Bluetooth; nothing else is started.
		if (btAdapter == null) {
			eventListener.onSearchFailed(BT_NOT_SUPPORTED);
			EventLog.add("Bluetooth not supported");
		} else {

			// Searching continues after reporting BT_NOT_ACTIVATED, so the listener may get a
			// failure followed by results or completion.
			if (!btAdapter.isEnabled()) {
				eventListener.onSearchFailed(BT_NOT_ACTIVATED);
				EventLog.add("Bluetooth not activated");
			}

			if (context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				// Start scanning for new bluetooth LE devices
				scanLeDevice(true);
			} else {
				// Fallback scanning for older doors
				startBTdiscovery();
			}
		}
	}

	private void startBTdiscovery() {
		// A discovery already in progress is cancelled before a new one is started, and before
		// the receiver is registered, so that its end does not end this search.
		if (btAdapter.isDiscovering()) {
			btAdapter.cancelDiscovery();
		}
		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered for both ACTION_FOUND and ACTION_DISCOVERY_FINISHED and
		// tells them apart by action.
		context.registerReceiver(mReceiver, filter);
		// Register the BroadcastReceiver for when bluetooth search finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(mReceiver, filter);

		// Kill search after a while...
		Message msg = mHandler.obtainMessage(CANCEL_OLD_BLE_DISCOVERY);
		mHandler.sendMessageDelayed(msg, SCAN_PERIOD_OLD_BLE);

		btAdapter.startDiscovery();
	}

	@Override
	public void cancel() {
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		// Called when LE device is found
		@SuppressLint("DefaultLocale")
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			// An empty scan record has nothing to match, so it is skipped.
			if (scanRecord.length > 0) {
				try {
					// Builds an upper-case hex dump with colon separators, e.g. bytes {0x18, 0xE2}
					// become "18:E2", so byte patterns can be matched as text.
					StringBuilder st = new StringBuilder();
					for (int m = 0; m < scanRecord.length; m++) {
						st.append(String.format("%02X", scanRecord[m]));
						if (m < scanRecord.length - 1)
							st.append(":");
					}
					String advertisment = st.toString();
					EventLog.add(advertisment);

					// Check if it's a lock advertising
					int st18e288 = advertisment.indexOf("18:E2:88");
					if (st18e288 != -1) {
						String adress = device.getAddress();

						// The two bytes sit just before the match: "XX:YY:18:E2:88" gives start
						// st18e288 - 6 and end st18e288 - 1, so "09:12" is read from chars at
						// offsets -6 to -2. A match within the first six characters makes the
						// start negative, which throws and is logged by the catch below.
						String adminUUID = advertisment.substring(
								st18e288 - 6, st18e288 - 1);
						if (adminUUID.equals("09:12")) { // Admin lock
							BluetoothDeviceInfo bd = new BluetoothDeviceInfo();
							bd.setLockType(3);
							bd.setAddress(adress);
							bd.bleAdress = device.getAddress();
							bleAdminFound = true;
							eventListener.onLockFound(bd);
						}
					}
				} catch (Exception e) {
					EventLog.add(e.getMessage());
				}
			}
		}
	};

	private static final int CANCEL_DISCOVERY = 4;
	private static final int CANCEL_OLD_BLE_DISCOVERY = 5;
	private static final String BATTERY_LOW = "lSTT";
	private static final String BATTERY_NORMAL = "nSTT";

	// Create a BroadcastReceiver for ACTION_FOUND
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				EventLog.add("ACTION_FOUND");
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothDeviceInfo bluetoothDeviceInfo = new BluetoothDeviceInfo();
				if (device != null) {
					// Check battery status

					if (device.getName() != null) {
						// The battery state is taken from the device name; the normal marker is
						// checked first, so a name holding both counts as normal.
						if (device.getName().contains(BATTERY_NORMAL)) {
							bluetoothDeviceInfo
									.setBatterySatus(bluetoothDeviceInfo.BATTERY_NORMAL);
						} else if (device.getName().contains(BATTERY_LOW)) {
							bluetoothDeviceInfo
									.setBatterySatus(bluetoothDeviceInfo.BATTERY_LOW);

						}
					}
					// is it a LE device? If so, ignore it
					boolean lookForAdmin = true;
					// getType is only available from API 18; on older versions every found device
					// is reported.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
							lookForAdmin = false;
					}
					if (lookForAdmin) {

						bluetoothDeviceInfo.setAddress(device.getAddress());
						eventListener.onLockFound(bluetoothDeviceInfo);
					}
				} else {
					EventLog.add("The device found is null");
				}
			}// When discovery is finished
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				EventLog.add("ACTION_DISCOVERY_FINISHED");
				// onSearchCompleted can also be called by the timed CANCEL_OLD_BLE_DISCOVERY
				// message, so a listener may see it twice.
				try {
					btAdapter.cancelDiscovery();
					context.unregisterReceiver(this);
					eventListener.onSearchCompleted();
				} catch (Exception e) {
				}

			}
		}
	};

	private void scanLeDevice(final boolean enable) {
		if (enable) {

			bleAdminFound = false;
			btAdapter.startLeScan(mLeScanCallback);
			// Stop scanning after a while
			Message msg = mHandler.obtainMessage(CANCEL_DISCOVERY);
			mHandler.sendMessageDelayed(msg, SCAN_PERIOD);
		} else {
			btAdapter.stopLeScan(mLeScanCallback);
		}

	}
}
