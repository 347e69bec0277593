/*
 * Runs a lock firmware upgrade over BLE as a chain of asynchronous steps on the main thread. A
 * background thread started in onCreate picks the firmware version, reads the file and computes
 * its checksum. Meanwhile the bound BluetoothLeService, the scan callback and the broadcast
 * receiver move the protocol forward as each GATT event arrives. MyHandler runs all timed steps:
 * scan and connect timeouts, adapter restarts with retries, the ten-minute overall limit and the
 * final result. The flags mDfuMode, mDataTransferStarted and mReadyToCommit decide what each
 * disconnect and descriptor completion leads to. Both success and failure return the lock and the
 * chosen version, with UPGRADE_STATUS set to RESULT_UPGRADE_OK or 0.
 */
package se.evvitor.sttmobile.ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.ble.data.Utility;
import se.evvitor.sttmobile.log.EventLog;
import se.jalrizo.mobile.commonlock.FirmwareReader;
import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockFirmwareRecordStoreStorage;
import se.jalrizo.mobile.lock.SttLockFirmwareReader;

/*
 * Uploads lock firmware over BLE:
 * 	1. Read the firmware file from storage and compute its CRC.
 * 	2. Scan for and connect to the lock.
 * 	3. Enable notifications on both characteristics.
 * 	4. Log in and answer the lock's challenge.
 * 	5. Reboot the lock into DFU mode and reconnect.
 * 	6. Send firmware size and CRC, then stream the data in chunks of 20 bytes.
 * 	7. Commit the firmware and finish once the lock disconnects.
 * */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class FirmwareUpgradeActivity extends Activity {

	private BluetoothLeService mBluetoothLeService;
	/**
	 * Written with login data, the challenge answer and each firmware chunk; its write
	 * confirmations pace the chunk stream.
	 */
	private BluetoothGattCharacteristic mAuthAndStreamChar;
	/**
	 * Carries the reboot, setup and commit commands; its notifications carry the one-byte status
	 * codes read in parseResponse.
	 */
	private BluetoothGattCharacteristic mDataAndCommandChar;
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Set when the commit is sent; the next disconnect then ends the activity with success instead
	 * of rescanning.
	 */
	private boolean mReadyToCommit = false;
	/**
	 * True from an accepted login until the lock reports all data received. It decides whether a
	 * descriptor completion leads to login or to firmware setup, and whether a disconnect triggers
	 * a rescan.
	 */
	private boolean mDfuMode = false;

	private boolean mScanning;
	private String mLockAddress;
	BluetoothDevice mBTDevice;
	Button mUpgradeButton;

	private byte[] mFirmwareFile;

	private boolean mDataTransferStarted = false;

	ProgressDialog dialog;

	/**
	 * Index of the next firmware byte to send; reset to 0 in sendSetupFW.
	 */
	int mOffset = 0;

	Intent mCallingIntent = null;

	private byte[] mLockKeyCode;

	private static final long SCAN_PERIOD = 15000;
	private static final int SCAN = 11;
	private static final int TIME_EXPIRED = 14;
	private static final int BT_RESTART_ADAPTER = 4;
	private static final int SEND_DATA = 16;
	private static final int CANCEL_DISCOVERY = 6;
	/**
	 * Number of adapter restarts allowed before giving up; with 2, the third watchdog expiry
	 * reports an error.
	 */
	private static final int BT_ADAPTER_RESTART_RETRIES_COUNT = 2;
	private static final int ENABLE_AND_RETURN_ERROR = 15;
	private static final int ENABLE_BT_AND_FINISH = 13;
	private static final int ENABLE_BT = 17;
	private int mBtAdapterRestartedCount = 0;
	/**
	 * Milliseconds allowed between starting a connection, or reaching GATT connected, and service
	 * discovery before the adapter is restarted.
	 */
	private static final int BT_RESTART_ADAPTER_TIME_OUT = 20000;
	private int mFirmwareCrc;
	private int mFirmwareSize;

	public static int RESULT_UPGRADE_OK = 11;
	public static String UPGRADE_STATUS = "upgradestatus";

	private Lock mLock;

	/**
	 * Every delayed step and timeout is posted here, so removeMessages on a code cancels that
	 * pending step.
	 */
	private final MyHandler myHandler = new MyHandler(this);

	private static class MyHandler extends Handler {

		/**
		 * Weak, so queued delayed messages do not keep a finished activity alive; messages
		 * arriving after it is collected are dropped.
		 */
		private final WeakReference<FirmwareUpgradeActivity> mActivity;

		public MyHandler(FirmwareUpgradeActivity activity) {
			mActivity = new WeakReference<FirmwareUpgradeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FirmwareUpgradeActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {

				// Scan ran SCAN_PERIOD without seeing the lock address: stop scanning and report
				// failure three seconds later.
				case CANCEL_DISCOVERY:
					activity.mScanning = false;
					activity.mBluetoothAdapter.stopLeScan(activity.mLeScanCallback);
					sendMessageDelayed(obtainMessage(ENABLE_AND_RETURN_ERROR), 3000);

					break;

				// Watchdog armed by connect and on GATT connected, cleared by service discovery or
				// disconnect. When it fires, the adapter is turned off and, while retries remain,
				// turned back on by ENABLE_BT and scanned again by SCAN, three seconds apart.
				case BT_RESTART_ADAPTER:

					EventLog.add("BT_RESTART_ADAPTER");

					activity.mBluetoothLeService.close();
					activity.mBluetoothAdapter.disable();
					if (activity.mBtAdapterRestartedCount < BT_ADAPTER_RESTART_RETRIES_COUNT) {
						activity.mBtAdapterRestartedCount++;
						Message msg3 = obtainMessage(ENABLE_BT);
						sendMessageDelayed(msg3, 3000);
					} else {
						activity.mBtAdapterRestartedCount = 0;
						sendMessageDelayed(obtainMessage(ENABLE_AND_RETURN_ERROR), 3000);
					}
					break;

				// Common failure exit. It closes any open dialog, turns the adapter back on in
				// case an earlier step turned it off, and returns RESULT_CANCELED with status 0.
				case ENABLE_AND_RETURN_ERROR:
					try {
						if (activity.initDialog != null) {
							activity.initDialog.dismiss();
						}
						if (activity.dialog != null) {
							activity.dialog.dismiss();
						}
					} catch (Exception e) {

					}
					if (activity.mCallingIntent == null) {
						activity.mCallingIntent = new Intent();
					}
					activity.mBluetoothAdapter.enable();
					activity.mCallingIntent.putExtra(UPGRADE_STATUS, 0);
					activity.mCallingIntent.putExtra("Lock", activity.mLock);
					activity.mCallingIntent.putExtra("Firmewareversion", activity.mFirmwareVersion);
					activity.setResult(RESULT_CANCELED, activity.mCallingIntent);
					activity.finish();
					break;
				// Success exit, reached from the disconnect that follows a commit; it also cancels
				// the ten-minute limit.
				case ENABLE_BT_AND_FINISH:
					try {
						if (activity.dialog != null) {
							activity.dialog.dismiss();
						}
					} catch (Exception e) {
					}
					if (activity.mCallingIntent == null) {
						activity.mCallingIntent = new Intent();
					}
					activity.mCallingIntent.putExtra(UPGRADE_STATUS, RESULT_UPGRADE_OK);
					activity.setResult(RESULT_OK, activity.mCallingIntent);
					activity.mCallingIntent.putExtra("Firmewareversion", activity.mFirmwareVersion);
					activity.mCallingIntent.putExtra("Lock", activity.mLock);
					this.removeMessages(TIME_EXPIRED);
					activity.mBluetoothAdapter.enable();
					activity.finish();

					break;
				case ENABLE_BT:
					activity.mBluetoothAdapter.enable();
					sendMessageDelayed(obtainMessage(SCAN), 3000);
					break;

				case SCAN:
					activity.scanLeDevice(true);
					break;

				// Overall time limit, also reused by the error branch of parseResponse. It turns
				// the adapter off and reports failure three seconds later through
				// ENABLE_AND_RETURN_ERROR.
				case TIME_EXPIRED:

					if (activity.mCallingIntent == null) {
						activity.mCallingIntent = new Intent();
					}
					activity.mBluetoothAdapter.disable();
					Message msg4 = obtainMessage(ENABLE_AND_RETURN_ERROR);
					sendMessageDelayed(msg4, 3000);
					break;
				case SEND_DATA:
					activity.sendData();
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}

		}
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Scanning starts only once the service is bound, because connect needs
			// mBluetoothLeService.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				finish();
			}
			Message msg = myHandler.obtainMessage(SCAN);
			myHandler.sendMessage(msg);

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	ProgressDialog initDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		mCallingIntent = getIntent();

		// The lock object supplies the version lists and the login data, and is returned in every
		// result intent.
		mLock = (Lock) mCallingIntent.getSerializableExtra("Lock");

		new Thread(new Runnable() {

			@Override
			public void run() {
				FirmwareReader fwReader = null;

				// The worker reads firmware off the main thread; its results reach the protocol
				// through mFirmwareFile, mFirmwareSize and mFirmwareCrc, which sendSetupFW and
				// sendData read later.
				Vector<FirmwareVersion> intalledfwv = mLock.getInstalledVersions();
				FirmwareVersion[] recommendedfwv = mLock.getRecommendedVersions();
				if (recommendedfwv == null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mCallingIntent.putExtra(UPGRADE_STATUS, 0);
							mCallingIntent.putExtra("Lock", mLock);
							mCallingIntent.putExtra("Firmewareversion", mFirmwareVersion);
							setResult(RESULT_CANCELED, mCallingIntent);
							finish();

						}
					});

				} else {

					// Every recommended version that is not installed and does not contain the
					// excluded tag gets a reader, so when several match, the last one in the array
					// is used.
					for (int i = 0; i < recommendedfwv.length; i++) {
						FirmwareVersion fwversion = recommendedfwv[i];
						if (!fwversion.toString().contains("BC0.0.0") && !intalledfwv.contains(fwversion)) {
							try {
								LockFirmwareRecordStoreStorage firmwareStorage = new LockFirmwareRecordStoreStorage();
								mFirmwareVersion = fwversion;
								fwReader = new SttLockFirmwareReader(fwversion, firmwareStorage);
							} catch (final Exception ex) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										myHandler.removeMessages(TIME_EXPIRED);
										try {
											if (initDialog != null) {
												initDialog.dismiss();
											}
											if (dialog != null) {
												dialog.dismiss();
											}
										} catch (Exception e) {

										}
										if (mCallingIntent == null) {
											mCallingIntent = new Intent();
										}
										mCallingIntent.putExtra(UPGRADE_STATUS, 0);
										mCallingIntent.putExtra("Lock", mLock);
										mCallingIntent.putExtra("Firmewareversion", mFirmwareVersion);
										setResult(RESULT_CANCELED, mCallingIntent);
										finish();
									}
								});
							}
						}
					}
					// Runs even if no version matched. A null reader then throws here, and the
					// activity ends with a cancelled result.
					try {
						// A null return from getFirmwareFile makes calculateCRC throw, which also
						// lands in the catch below.
						mFirmwareFile = FirmwareUpgradeActivity.this.getFirmwareFile(fwReader.openStream(),
								fwReader.size());
						int crc = calculateCRC(mFirmwareFile);
						mFirmwareCrc = crc;
					} catch (Exception e) {
						myHandler.sendEmptyMessage(ENABLE_AND_RETURN_ERROR);
					}

				}
			}
		}).start();

		// Scan results are matched against this exact address string.
		mLockAddress = mCallingIntent.getStringExtra(Utility.TUNSTALL_LOCK_ADDRESS);
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		this.bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		// Registered before any connection is made, so no GATT broadcast from the service is
		// missed.
		registerReceiver(mGattReadNewReceiver, makeGattUpdateIntentFilter());

		Message msg = myHandler.obtainMessage(TIME_EXPIRED);
		myHandler.sendMessageDelayed(msg, 600000); // 10 mins

		initDialog = new ProgressDialog(this);
		initDialog.setCanceledOnTouchOutside(false);
		initDialog.setMessage(getString(R.string.init));
		initDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventLog.add("ondestroy called");
		myHandler.removeCallbacksAndMessages(null);
		if (mGattReadNewReceiver != null) {
			unregisterReceiver(mGattReadNewReceiver);
		}
		if (mBluetoothLeService != null) {
			mBluetoothLeService.close();
		}
		unbindService(mServiceConnection);

	}

	/**
	 * The receiver compares incoming actions against these same literal strings, so both places
	 * must change together.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_WRITE_SUCCESS");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		return intentFilter;
	}

	private final BroadcastReceiver mGattReadNewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				// The watchdog is re-armed with a fresh 20-second window that must cover service
				// discovery.
				myHandler.removeMessages(BT_RESTART_ADAPTER);
				Message msg = myHandler.obtainMessage(BT_RESTART_ADAPTER);
				myHandler.sendMessageDelayed(msg, BT_RESTART_ADAPTER_TIME_OUT);
				mBluetoothLeService.discoverServices();

			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				// Close the connection.
				mBluetoothLeService.close();
				myHandler.removeMessages(BT_RESTART_ADAPTER);
				myHandler.removeMessages(SEND_DATA);

				// After a commit, this disconnect is the expected end of the upgrade.
				if (mReadyToCommit) {
					Message msg = myHandler.obtainMessage(ENABLE_BT_AND_FINISH);
					myHandler.sendMessage(msg);
					mReadyToCommit = false;
				}
				if (mDataTransferStarted) {
					// If the disconnection occurs whilst data transfer is in progress, abort and report an error.
					myHandler.removeMessages(SEND_DATA);
					myHandler.removeMessages(TIME_EXPIRED);

					mBluetoothAdapter.disable();
					Message msg = myHandler.obtainMessage(ENABLE_AND_RETURN_ERROR);
					myHandler.sendMessageDelayed(msg, 1000);

				} else {
					// The lock drops the link while it reboots into DFU mode; rescanning two
					// seconds later reconnects to it and repeats discovery and notification setup.
					if (mDfuMode) {
						Message msg = myHandler.obtainMessage(SCAN);
						myHandler.sendMessageDelayed(msg, 2000);
					}
				}

			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

				myHandler.removeMessages(BT_RESTART_ADAPTER);
				BluetoothGattService gattService;

				try {
					gattService = mBluetoothLeService.getGattService(GattAttributes.ACE_SERVICE);
					mAuthAndStreamChar = gattService.getCharacteristic(UUID
							.fromString(GattAttributes.AUTH_AND_STREAM_CHAR));
					mDataAndCommandChar = gattService.getCharacteristic(UUID
							.fromString(GattAttributes.DATA_AND_COMMAND_CHAR));
					if (mAuthAndStreamChar == null || mDataAndCommandChar == null)
						throw new Exception();
				} catch (Exception ex) {
					// With either characteristic missing, nothing more happens here; the
					// ten-minute limit still ends the activity.
					return;
				}

				// Enable notifications on the AuthAndStreamChar
				mBluetoothLeService.setCharacteristicNotification(mAuthAndStreamChar, true);
				// Descriptor writes are chained: the second characteristic is set up only after
				// this write succeeds, so one descriptor write completes before the next starts.
				mBluetoothLeService.setDescriptor(mAuthAndStreamChar);

			} else if ("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS".equals(action)) {

				String uuid = intent.getStringExtra("com.example.bluetooth.le.CHAR_UUID_DATA");
				if (uuid.equals(GattAttributes.AUTH_AND_STREAM_CHAR)) {
					// Enable notifications on the second characteristic
					mBluetoothLeService.setCharacteristicNotification(mDataAndCommandChar, true);
					mBluetoothLeService.setDescriptor(mDataAndCommandChar);
				} else if (uuid.equals(GattAttributes.DATA_AND_COMMAND_CHAR)) {
					// Both notifications are now on. On the first connection the lock is logged
					// in; after the DFU reboot the firmware setup is sent instead.
					if (!mDfuMode) {
						sendAuthLogin();
					} else {
						sendSetupFW();
					}

				}

			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				String uuid = intent.getStringExtra("com.example.bluetooth.le.CHAR_UUID_DATA");
				byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				parseResponse(uuid, data);

			} else if ("com.example.bluetooth.le.ACTION_WRITE_SUCCESS".equals(action)) {
				String uuid = intent.getStringExtra("com.example.bluetooth.le.CHAR_UUID_DATA");
				// Each confirmed chunk write triggers the next chunk, so only one chunk is in
				// flight at a time.
				if (uuid.equals(GattAttributes.AUTH_AND_STREAM_CHAR)) {
					// auth and stream char write.
					if (mDataTransferStarted) {
						sendData();
					}

				}

			}

		}
	};

	private void parseResponse(String UUID, byte[] data) {

		if (GattAttributes.AUTH_AND_STREAM_CHAR.equals(UUID)) {

			// A 16-byte notification is the login challenge. A 1-byte notification is the login
			// verdict: 0 accepts and starts the DFU reboot, anything else aborts.
			if (data.length == 16) {
				sendChallengeResponse(data);
			} else if (data.length == 1) {
				int res = data[0];
				if (res == 0) {
					mDfuMode = true;
					sendRebootDFU();
				} else {
					mBluetoothLeService.disconnect();
					try {
						// Blocks the main thread for one second between disconnect and close.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					mBluetoothLeService.close();
					myHandler.sendEmptyMessage(ENABLE_AND_RETURN_ERROR);
				}

			}
		} else if (GattAttributes.DATA_AND_COMMAND_CHAR.equals(UUID)) {
			// Status codes from the command characteristic: 1 after setup starts streaming, 2
			// after the last chunk starts the commit, 3 and 10 to 13 are ignored, and any other
			// code aborts.
			int result = data[0];
			switch (result) {

			case 1: // All OK. Begin Data transfer.
				try {
					initDialog.dismiss();
				} catch (Exception e) {

				}
				dialog = new ProgressDialog(this);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
				dialog.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_MESSAGE));
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setMax(100);

				dialog.show();
				mDataTransferStarted = true;
				// Default write type, meaning acknowledged writes, so each chunk produces the
				// write confirmation that drives the next one.
				mAuthAndStreamChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				sendData();

				break;
			case 2: // All data received successfully.
				mDfuMode = false;

				mReadyToCommit = true;
				sendCommit();
				break;
			case 3:
			case 10:
			case 11:
			case 12:
			case 13:
				break;
			default:
				mDfuMode = false;
				try {
					initDialog.dismiss();
				} catch (Exception e) {

				}
				if (mCallingIntent == null) {
					mCallingIntent = new Intent();
				}

				myHandler.removeMessages(TIME_EXPIRED);

				// Fails through TIME_EXPIRED after 500 ms, after cancelling the pending ten-minute
				// one. That path disables the adapter again and reports the error three seconds
				// later.
				mBluetoothAdapter.disable();

				Message msg1 = myHandler.obtainMessage(TIME_EXPIRED);
				myHandler.sendMessageDelayed(msg1, 500);
				break;

			}
		}
	}

	private void sendAuthLogin() {

		byte[] loginInfo = null;
		try {
			loginInfo = Utility.createLoginInfo(mLock);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Kept for sendChallengeResponse, which must run after this because the challenge answers
		// the login.
		mLockKeyCode = mLock.lockKeyCode;
		mBluetoothLeService.writeCharacteristicInfomation(mAuthAndStreamChar, loginInfo);
	}

	private void sendRebootDFU() {

		byte[] value = new byte[] { 4, 0, 1 }; // reboot in dfu
		mBluetoothLeService.writeCharacteristicInfomation(mDataAndCommandChar, value);
	}

	private void sendSetupFW() {
		try {

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Each setup restarts the stream from the first byte.
			mOffset = 0;

			// The payload is a 0 byte followed by the encoded size and checksum, so both must
			// already have been set by the worker thread.
			os.write(0);
			os.write(Utility.getbyteValue(mFirmwareSize, 20, 0));
			os.write(Utility.getbyteValue(mFirmwareCrc, 18, 0));

			mBluetoothLeService.writeCharacteristicInfomation(mDataAndCommandChar, os.toByteArray());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The hash input is 32 bytes: the first 16 bytes of the lock key code, then the 16-byte
	 * challenge. Only the first 16 bytes of the hash are sent back.
	 */
	private void sendChallengeResponse(byte[] data) {

		byte[] challengeAndKeyCode = new byte[32];
		System.arraycopy(mLockKeyCode, 0, challengeAndKeyCode, 0, 16);
		System.arraycopy(data, 0, challengeAndKeyCode, 16, data.length);

		byte[] challengeAnswerCode = Utility.hashnew(challengeAndKeyCode);

		byte[] firstpart = new byte[16];
		System.arraycopy(challengeAnswerCode, 0, firstpart, 0, 16);

		mBluetoothLeService.writeCharacteristicInfomation(mAuthAndStreamChar, firstpart);
	}

	/**
	 * Sends up to 20 bytes from mOffset and updates progress. For a 45-byte file, calls send 20,
	 * 20 and 5 bytes, showing 44, 88 and 100 percent; the next call finds mOffset equal to the
	 * length and ends the stream without writing.
	 */
	private void sendData() {
		int dataSize = mFirmwareFile.length - mOffset;
		byte[] data;
		if (dataSize > 20) {
			dataSize = 20;
			data = new byte[20];
		} else {
			data = new byte[dataSize];
		}
		if (mOffset != mFirmwareFile.length) {

			System.arraycopy(mFirmwareFile, mOffset, data, 0, dataSize);
			mBluetoothLeService.writeCharacteristicInfomation(mAuthAndStreamChar, data);
			mOffset += dataSize;
			int percent = (mOffset * 100) / mFirmwareFile.length;
			dialog.setProgress(percent);
		} else {
			// Ends streaming, so the write confirmation for the last chunk triggers nothing
			// further; the lock's status 2 then leads to the commit.
			mDataTransferStarted = false;
			dialog.setProgress(100);
		}

	}

	private void sendCommit() {
		// Single-byte commit command. Its effect is observed through the disconnect that follows
		// while mReadyToCommit is set.
		byte[] data = new byte[] { 1 };
		mBluetoothLeService.writeCharacteristicInfomation(mDataAndCommandChar, data);
	}

	/**
	 * Reads until the buffer is full or read returns -1. The returned array always has the
	 * declared size, so a short read leaves trailing zeros, and mFirmwareSize records that size.
	 * Any exception returns null.
	 */
	private byte[] getFirmwareFile(InputStream is, int size) {

		try {

			byte[] fwBuffer = new byte[size];
			int offset = 0;
			int numRead = 0;
			while (offset < fwBuffer.length
					&& (numRead = is.read(fwBuffer, offset, fwBuffer.length - offset)) >= 0) {
				offset += numRead;
			}

			// A short read is tolerated.
			if (offset < fwBuffer.length) {
			}

			is.close();

			mFirmwareSize = fwBuffer.length;
			return fwBuffer;

		}

		catch (Exception e) {
			return null;

		}

	}

	/**
	 * 16-bit checksum over all bytes. For each byte the halves are swapped, the byte is XORed in
	 * and shifted copies of the low bits are folded back. The final mask keeps it in 0..0xffff.
	 * Empty data gives 0; the single byte 0x01 gives 0x0001, then 0x1001, then 0x1021.
	 */
	private int calculateCRC(byte data[]) {
		int chk = 0;
		for (int i = 0; i < data.length; i++) {
			chk = (chk >> 8) | (chk << 8);
			chk ^= (data[i] & 0xff);
			chk ^= (chk & 0xff) >> 4;
			chk ^= (chk << 8) << 4;
			// Shift binds tighter than XOR, so the low byte is shifted left by 4 and then by 1
			// before the XOR.
			chk = (chk ^ ((chk & 0xff) << 4) << 1) & 0xffff;
		}
		return chk;
	}

	private void scanLeDevice(final boolean enable) {
		if (enable) {
			mBTDevice = null;
			// The guard keeps a second call from starting another scan or arming a second
			// CANCEL_DISCOVERY timeout.
			if (!mScanning) {
				Message msg = myHandler.obtainMessage(CANCEL_DISCOVERY);
				myHandler.sendMessageDelayed(msg, SCAN_PERIOD);
				mScanning = true;

				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Scan results arrive off the main thread; posting them keeps all state changes and
			// the connect call on the main thread with the receiver and handler.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (device != null) {
							if (device.getAddress() != null) {

								if (mLockAddress.equals(device.getAddress())) {
									mBTDevice = device;
									// Cancelling the scan timeout first keeps CANCEL_DISCOVERY
									// from failing an upgrade that has already found the lock.
									myHandler.removeMessages(CANCEL_DISCOVERY);
									mScanning = false;
									mBluetoothAdapter.stopLeScan(mLeScanCallback);
									connect();
								}
							}
						}
					} catch (Exception ex) {
					}
				}
			});
		}

	};

	private void connect() {
		// Each new connection starts outside streaming mode, so a disconnect before setup is
		// treated as a DFU reboot or ignored, not as an interrupted transfer.
		mDataTransferStarted = false;
		Message msg = myHandler.obtainMessage(BT_RESTART_ADAPTER);
		myHandler.sendMessageDelayed(msg, BT_RESTART_ADAPTER_TIME_OUT);
		mBluetoothLeService.connect(mLockAddress);
	}

	/**
	 * Chosen by the worker thread in onCreate and returned under the misspelled "Firmewareversion"
	 * key in every result intent.
	 */
	FirmwareVersion mFirmwareVersion;

}
