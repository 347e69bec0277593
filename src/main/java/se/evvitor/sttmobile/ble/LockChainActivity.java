/*
 * Runs a single Bluetooth LE lock, unlock or calibrate operation against one lock address and
 * reports the outcome to the caller as the activity result. onCreate reads the operation and lock
 * data from the starting intent, binds BluetoothLeService and registers a receiver for its GATT
 * broadcasts. Once the service connects, a scan looks for the matching address and then connects;
 * the receiver drives every later step: service discovery, enabling notifications, optional login
 * and challenge-response, sending the command, reading the result and an optional log download.
 * Two FIFO queues send descriptor and characteristic writes one at a time, and descriptors go
 * first. MyHandler carries the timeouts and the delayed reconnects, and the exit paths store a
 * status message through BLEValues before finishing.
 */
package se.evvitor.sttmobile.ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.activity.SttMobileActivity;
import se.evvitor.sttmobile.ble.data.BleConfigurationValues;
import se.evvitor.sttmobile.ble.data.Utility;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.log.LogHandler;
import se.evvitor.sttmobile.storage.BLEValues;
import se.jalrizo.mobile.lock.Lock;

/**
 * Activity started for a result; it is set invisible in onCreate and shows only progress and alert
 * dialogs while it talks to the lock.
 */
@TargetApi(21)
public class LockChainActivity extends SttMobileActivity {
	/**
	 * Operation codes come from the OPERATION_LOCK extra into LOCK_STATE; 0 means no pending
	 * command, and LOCK_STATE returns to it once a command is queued so a later service discovery
	 * does not send the command again.
	 */
	private static final int DEFAULT_OPERATION = 0;
	public static final int UNLOCK_OPERATION = 1;
	public static final int LOCK_OPERATION = 2;
	public static final int CALIBRATE_OPERATION = 3;
	/**
	 * These two codes, together with CALIBRATE_OPERATION, skip login and challenge: the command is
	 * written right after discovery, and onCreate takes the lock address from a string extra
	 * instead of a serialized Lock.
	 */
	public static final int UNLOCK_WITHOUT_AUTHENTICATION = 21;
	public static final int LOCK_WITHOUT_AUTHENTICATION = 22;
	/**
	 * Id of the managed "enter door" alert built in onCreateDialog and shown with showDialog.
	 */
	private static final int DIALOG_ENTER_DOOR = 1;

	/**
	 * After SCAN_PERIOD (15 s) CANCEL_DISCOVERY stops the scan and fails the activity; it is
	 * removed only when services are discovered, so scan, connect and discovery together must
	 * finish in that time.
	 */
	private static final long SCAN_PERIOD = 15000;

	/**
	 * 30 s, used both for the overall TIME_EXPIRED posted in onCreate and for the NO_RESPONSE
	 * timer set before scanning.
	 */
	private static final long TIME_OUT = 30000;
	/**
	 * Intent extra keys shared with the caller: OPERATION_LOCK and LOCK_SAVE_LOG are read here,
	 * BATTERY_OBJECT is written to the result.
	 */
	public static String OPERATION_LOCK = "lockoperation";
	public static String BATTERY_OBJECT = "batteryobject";
	public static String LOCK_ADRESS = "lockadress";
	public static String LOCK_SAVE_LOG = "saveLockLog";

	private BluetoothAdapter mBluetoothAdapter;

	private BluetoothLeService mBluetoothLeService;
	BluetoothDevice mBTDevice;
	private boolean mScanning;
	/**
	 * Holds the pending operation code; the discovery step and the auth reply handler branch on
	 * it, then set it back to DEFAULT_OPERATION.
	 */
	private int LOCK_STATE = DEFAULT_OPERATION;
	/**
	 * "l" or "u" when lock() or unlock() ran, passed to BLEValues.WriteStatusMessage; it stays
	 * empty for the unauthenticated and calibrate operations.
	 */
	private String mOperation = "";

	// GATT service and command

	private Queue<BluetoothGattCharacteristic> descriptorWriteQueue = new LinkedList<BluetoothGattCharacteristic>();
	/**
	 * The head of each queue is the write in flight; it is removed on the matching success
	 * broadcast, which then sends the next entry. Characteristic writes wait until the descriptor
	 * queue is empty.
	 */
	private Queue<WriteCharInformation> characteristicWriteQueue = new LinkedList<WriteCharInformation>();

	// Keep reference to the auth characteristic.
	BluetoothGattCharacteristic authChar = null;
	// Keep reference to the data and command characteristic.
	BluetoothGattCharacteristic dataChar = null;
	ArrayList<BluetoothGattCharacteristic> gattCharacteristics;
	/**
	 * Current progress dialog, replaced at each stage; dismiss calls are wrapped in try blocks
	 * because it can be null or already gone.
	 */
	ProgressDialog dialog = null;
	// UI messages.
	private static final int NO_RESPONSE = 8;
	/**
	 * TIME_EXPIRED is the generic failure exit: MyHandler finishes with RESULT_CANCELED and empty
	 * battery values.
	 */
	private static final int TIME_EXPIRED = 11;
	/**
	 * Posted after the lock's hold time to reconnect and read the lock's next report.
	 */
	private static final int CONNECT_LATCH_LOCK = 13;
	private static final int START_SCAN = 10;
	private static final int CANCEL_DISCOVERY = 6;
	/**
	 * Finishes without changing the result, which the caller of this message has already set.
	 */
	private static final int END_ACTIVITY = 12;

	/**
	 * NO_RESPONSE delay used around reconnects and the post-login wait.
	 */
	private static final int TIME_EXPIRED_DELAY = 30000;

	// Option bits for the lock command.
	int SILENT_BIT = 0x80;
	/**
	 * Option bits ORed into byte 2 of an unauthenticated command, e.g. with mSaveLog
	 * 0x40|0x80|0x20 = 0xE0, without it only 0x20.
	 */
	int SAVE_LOG_BIT = 0x40;
	int REDUCE_POWER = 0x20;
	/**
	 * True once the current connection's services were handled; reset on every connect so the next
	 * discovery runs setup again, and checked on disconnect to tell a reconnect case from a
	 * failure.
	 */
	private boolean mDiscovered = false;
	/**
	 * True while an operation is waiting on the lock; a disconnect while it is false is ignored.
	 */
	private boolean mOperationOngoing;

	// Enables bluetooth and starts the scan after a delay.
	private static final int ENABLE_BT = 9;
	/**
	 * Starts as the launching intent and is reused as the result intent, so result extras are
	 * added next to the caller's extras.
	 */
	Intent mCallingIntent = null;
	private String mLockAddress;
	Lock mLock;
	/**
	 * Key bytes taken from the Lock in sendAuthenticationLogin; its first 16 bytes feed
	 * sendChallengeResponse, so login must run before the challenge arrives.
	 */
	byte[] mLockKeyCode;

	private BluetoothLeScanner mLEScanner;
	private ScanSettings settings;
	private List<ScanFilter> filters;
	private ScanCallback mScanCallback;

	/**
	 * Indicate if lock command has been sent to the lock yet.
	 */
	private boolean mLockSent = false;

	/**
	 * Set when status 0x0A showed the enter-door dialog; a later success with mIsunlock then takes
	 * the plain finish path instead of showing the dialog again.
	 */
	private boolean mDialogShown = false;

	/**
	 * Set when the authenticated unlock command is sent; on success it selects the
	 * show-dialog-then-END_ACTIVITY exit, and it is cleared after each result frame.
	 */
	private boolean mIsunlock = false;

	/**
	 * From the LOCK_SAVE_LOG extra; adds the log bits to unauthenticated commands and, after any
	 * result, starts the log download instead of finishing.
	 */
	private boolean mSaveLog = false;

	private Vibrator mVibrator;
	/**
	 * Target of the downloaded log; stays null when external storage is not writable, and then log
	 * frames are dropped.
	 */
	File mLogFile = null;

	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		// Runs after bindService; unlock() and lock() set the state and scan, any other state just
		// arms NO_RESPONSE and scans, because the unauthenticated operations were already set up
		// in onCreate.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				finish();
			}
			if (LOCK_STATE == UNLOCK_OPERATION) { // if scan when unlock
				unlock();
			} else if (LOCK_STATE == LOCK_OPERATION) {
				lock();
			} else {
				mOperationOngoing = true;
				Message msg1 = mHandler.obtainMessage(NO_RESPONSE);
				mHandler.sendMessageDelayed(msg1, TIME_OUT);
				scanLeDevice(true);
			}
		}

		// Clears the reference so later code sees the service is gone.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Drives the whole protocol from BluetoothLeService broadcasts, all received on the main
	 * thread, so the queues and flags are touched by one thread.
	 */
	private final BroadcastReceiver mGattReadNewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// A new connection resets mDiscovered so that discovery sets up notifications and
			// commands again.
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				mDiscovered = false;
				// Connected, discover services
				mBluetoothLeService.discoverServices();
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

				// A disconnect after discovery during an operation is expected when the lock has a
				// hold time: the link is dropped, the enter-door dialog shows, the lock is
				// reconnected after lockHoldTime seconds and TIME_EXPIRED fires 20 s later.
				// Example: hold 5 gives a reconnect at 5000 ms and expiry at 25000 ms. Without a
				// hold time the lock is reconnected at once under a 30 s NO_RESPONSE.
				if (mOperationOngoing && mDiscovered) {
					if (mLock != null && mLock.lockHoldTime > 0) {
						mBluetoothLeService.close();
						characteristicWriteQueue.clear();
						descriptorWriteQueue.clear();
						mHandler.removeMessages(NO_RESPONSE);
						mHandler.removeMessages(TIME_EXPIRED);
						Message msg = mHandler.obtainMessage(TIME_EXPIRED);
						// Queued writes belonged to the closed GATT, so both queues are emptied
						// before the reconnect.
						mHandler.sendMessageDelayed(msg, (mLock.lockHoldTime + 20) * 1000);
						try {
							dialog.dismiss();
						} catch (Exception e) {

						}
						showDialog(DIALOG_ENTER_DOOR);
						Message msg1 = mHandler.obtainMessage(CONNECT_LATCH_LOCK);
						mHandler.sendMessageDelayed(msg1, mLock.lockHoldTime * 1000);
					} else {
						mBluetoothLeService.close();
						characteristicWriteQueue.clear();
						descriptorWriteQueue.clear();
						mHandler.removeMessages(NO_RESPONSE);
						Message msg1 = mHandler.obtainMessage(NO_RESPONSE);
						mHandler.sendMessageDelayed(msg1, TIME_EXPIRED_DELAY);
						if (!mBluetoothLeService.initialize()) {

						}
						mBluetoothLeService.connect(mLockAddress);
					}

				} else if (mOperationOngoing) {
					Message msg = mHandler.obtainMessage(TIME_EXPIRED);
					mHandler.sendMessage(msg);
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// Discovery ends the scan-cancel and no-response timers armed before connecting.
				mHandler.removeMessages(CANCEL_DISCOVERY);
				mHandler.removeMessages(NO_RESPONSE);
				if (!mDiscovered) {
					mDiscovered = true;
					BluetoothGattService service = mBluetoothLeService.getGattService(GattAttributes.ACE_SERVICE);
					characteristicWriteQueue.clear();
					descriptorWriteQueue.clear();
					// LOCK_STATE 0 with an ongoing operation means this is a reconnect after the
					// command was already sent, so only notifications on the previously found data
					// characteristic are re-enabled to receive the lock's next result frame.
					if (mOperationOngoing && LOCK_STATE == 0) {
						writeGattDescriptor(dataChar);
					} else {
						// get the characteristics.
						if (service != null) {
							// Picks the auth and data characteristics by UUID and queues
							// notification setup for each; the descriptor queue makes them run one
							// after another.
							for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
								String uuid = ch.getUuid().toString();
								if (uuid.equals(GattAttributes.AUTH_AND_STREAM_CHAR)) {
									authChar = ch;
									writeGattDescriptor(authChar);
								} else if (uuid.equals(GattAttributes.DATA_AND_COMMAND_CHAR)) {
									dataChar = ch;
									writeGattDescriptor(dataChar);
								}
							}
						}
						
						// Authenticated operations start with the login write; the others write
						// the command directly, queued behind the descriptor writes.
						switch (LOCK_STATE) {

						case UNLOCK_OPERATION:
						case LOCK_OPERATION:
							sendAuthenticationLogin();
							break;
						case CALIBRATE_OPERATION:
						case UNLOCK_WITHOUT_AUTHENTICATION:
						case LOCK_WITHOUT_AUTHENTICATION:
							if (dataChar != null) {
								mLockSent = true;
								// Command layout: byte 0 is 0, byte 1 the action (0 lock, 1
								// unlock, 2 calibrate), byte 2 the option bits; calibrate leaves
								// byte 2 at 0.
								byte[] command = new byte[] { (byte) 0x00, (byte) 0x00,
										(byte) 0x00 };
								if (LOCK_STATE == LOCK_WITHOUT_AUTHENTICATION) {
									command[1] = 0x00;
									byte a = (byte)0x00;
									if(mSaveLog)
									{
										a = (byte) (a | SAVE_LOG_BIT );
										a = (byte) (a | SILENT_BIT);
									}
									a = (byte) (a | REDUCE_POWER);
									
									command[2]=a;
								} else if (LOCK_STATE == UNLOCK_WITHOUT_AUTHENTICATION) {
									
									command[1] = 0x01;
									byte a = (byte)0x00;
									if(mSaveLog)
									{
										a = (byte) (a | SAVE_LOG_BIT );
										a = (byte) (a | SILENT_BIT);
									}
									a = (byte) (a | REDUCE_POWER);
									
									command[2]=a;

								} else {
									// Calibrate command
									command[1] = 0x02;
								}
								// Queued behind the notification setup, so the command is sent
								// only after both descriptors are written and the result
								// notification can arrive.
								WriteCharInformation info = new WriteCharInformation(dataChar,
										command);
								writeGattCharacteristic(info);
								LOCK_STATE = DEFAULT_OPERATION;

							}
							break;

						default:
							break;

						}
					}
				}
			}

			else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

				// Both characteristics must already be set by discovery; the reply is routed by
				// the UUID extra that BluetoothLeService attaches.
				String authUUID = authChar.getUuid().toString();
				String dataUUID = dataChar.getUuid().toString();
				String charUUID = intent.getStringExtra("com.example.bluetooth.le.CHAR_UUID_DATA");
				byte[] charData = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
				if (authUUID.equals(charUUID)) {

					// On the auth characteristic a 16-byte value is a challenge and a 1-byte value
					// is the login verdict.
					if (charData.length == 16) {

						sendChallengeResponse(charData);

					} else if (charData.length == 1) {
						// 00 means that a correct password was send.
						// Other values indicate that the wrong password was send.

						if (charData[0] == 0x00) {

							// Write a Lock or Unlock request.
							byte[] command = null;
							// Gives the lock 20 s to answer the command before NO_RESPONSE fails
							// the activity.
							Message msg1 = mHandler.obtainMessage(NO_RESPONSE);
							mHandler.sendMessageDelayed(msg1, 20000);
							if (LOCK_STATE == LOCK_OPERATION) {
								try {
									dialog.dismiss();
									dialog = null;
									dialog = ProgressDialog.show(LockChainActivity.this, "",
											getText(R.string.ALERT_LOCKING), true);
								} catch (Exception e) {

								}
								// Same layout as the unauthenticated commands with action 0 (lock)
								// and no option bits; the unlock case below uses action 1.
								command = new byte[] { (byte) 0, 0x00, 0x00 };
							} else if (LOCK_STATE == UNLOCK_OPERATION) {

								try {
									dialog.dismiss();
									dialog = null;
									dialog = ProgressDialog.show(LockChainActivity.this, "",
											getText(R.string.ALERT_UNLOCKING), true);
								} catch (Exception e) {

								}
								command = new byte[] { (byte) 0, 0x01, 0x00 };
								mIsunlock = true;
							}

							if (command != null) {
								writeGattCharacteristic(new WriteCharInformation(dataChar,
										command));
								mLockSent = true;
								LOCK_STATE = DEFAULT_OPERATION;
							}
						} else {
							// Login rejected: the verdict byte maps to the ResultCode extra, 0x01
							// gives 0 and any other non-zero byte gives 2.
							mOperationOngoing = false;
							mBluetoothLeService.disconnect();

							final int temp;
							if (charData[0] == 0x00) {
								temp = 1;

							} else if (charData[0] == 0x01) {

								temp = 0;

								EventLog.add("ACE lock Authentiacton error invalid key");
							} else {
								temp = 2;
								EventLog.add("ACE lock Authentiacton error invalid secret");
							}

							// Closing, clearing timers and finishing with RESULT_CANCELED run 500
							// ms after the disconnect request, posted on the main looper.
							Handler handler = new Handler();
							Runnable r = new Runnable() {
								public void run() {
									mBluetoothLeService.close();
									mHandler.removeMessages(NO_RESPONSE);
									try {
										if (dialog != null)
											dialog.dismiss();
									} catch (Exception e) {

									}
									mHandler.removeMessages(TIME_EXPIRED);
									BleConfigurationValues batteryValues = new BleConfigurationValues();
									if (mCallingIntent == null) {
										mCallingIntent = new Intent();
									}
									BLEValues.WriteStatusMessage(mLockAddress, mOperation,
											batteryValues);
									mCallingIntent.putExtra(BATTERY_OBJECT, batteryValues);
									mCallingIntent.putExtra("Lock", mLock);
									mCallingIntent.putExtra("ResultCode", temp);
									LockChainActivity.this.setResult(Activity.RESULT_CANCELED, mCallingIntent);
									finish();
								}
							};
							handler.postDelayed(r, 500);
						}
					}
				} else if (dataUUID.equals(charUUID)) {
					// Result frame: 10 bytes with header 0x00 0x03; the 8 following bytes are
					// parsed by BleConfigurationValues.readValues, whose status field decides the
					// exit.
					if (charData.length == 10 && charData[0] == 0x00 && charData[1] == 0x03) {

						final byte[] lockResult = new byte[8];
						System.arraycopy(charData, 2, lockResult, 0, 8);
						
						// Result frames arriving before a command was sent are ignored.
						if (mLockSent) {

							mOperationOngoing = false;
							// 0x00 means that the operation was successful.
							BleConfigurationValues batteryValues = new BleConfigurationValues();
							batteryValues.readValues(lockResult);
							int res = batteryValues.status;

							// Status 0x0A shows the enter-door dialog and keeps mLockSent true so
							// the next result frame is also handled; expiry is lockHoldTime + 20
							// s, e.g. hold 10 gives 30000 ms, or 60 s when there is no Lock or the
							// hold time is -1.
							if (res == 0x0A) {
								// show dialog
								mHandler.removeMessages(NO_RESPONSE);
								mHandler.removeMessages(TIME_EXPIRED);
								try {
									dialog.dismiss();
								} catch (Exception e) {

								}
								Message msg = mHandler.obtainMessage(TIME_EXPIRED);
								if (mLock != null && mLock.lockHoldTime != -1)
									mHandler.sendMessageDelayed(msg, ((mLock.lockHoldTime + 20) * 1000));
								else 
									mHandler.sendMessageDelayed(msg, 60000);
								showDialog(DIALOG_ENTER_DOOR);
								mDialogShown = true;

								if (mVibrator != null) {

									mVibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
								}

								return;

							}

							// Any other status is final, so the pending flag and the enter-door
							// dialog are cleared.
							mLockSent = false;

							try {
								dismissDialog(DIALOG_ENTER_DOOR);
							} catch (Exception e) {

							}

							// Status 0 is success; with mSaveLog the log download starts with
							// {3,0,2} and the activity stays open for the 0x03 frames handled
							// below.
							if (res == 0) {
								// On success lock.
								if (mSaveLog) {

									mHandler.removeMessages(NO_RESPONSE);
									mHandler.removeMessages(TIME_EXPIRED);
									try {
										dialog.dismiss();
									} catch (Exception e) {

									}
									dialog = ProgressDialog.show(LockChainActivity.this, "",
											getText(R.string.ALERT_LOADING_DATA), true);

									byte[] command = new byte[] { 3, 0, 2 };

									if (command != null) {
										writeGattCharacteristic(new WriteCharInformation(dataChar,
												command));
									}

									return;
								} else if (mIsunlock && !mDialogShown) {
									mBluetoothLeService.disconnect();
									mBluetoothLeService.close();
									mHandler.removeMessages(NO_RESPONSE);
									mHandler.removeMessages(TIME_EXPIRED);
									try {
										dialog.dismiss();
									} catch (Exception e) {

									}
									if (mCallingIntent == null) {
										mCallingIntent = new Intent();
									}
									BLEValues.WriteStatusMessage(mLockAddress, mOperation,
											batteryValues);
									mCallingIntent.putExtra(BATTERY_OBJECT, batteryValues);
									mCallingIntent.putExtra("Lock", mLock);
									LockChainActivity.this.setResult(Activity.RESULT_OK, mCallingIntent);
									showDialog(DIALOG_ENTER_DOOR);
									if (mVibrator != null) {
										mVibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
									}
									Message msg = mHandler.obtainMessage(END_ACTIVITY);
									mHandler.sendMessageDelayed(msg, 2000);
								} else {
									mBluetoothLeService.disconnect();
									mBluetoothLeService.close();
									Handler handler = new Handler();

									Runnable r = new Runnable() {

										@Override
										public void run() {

											mHandler.removeMessages(NO_RESPONSE);
											mHandler.removeMessages(TIME_EXPIRED);
											try {
												dialog.dismiss();
											} catch (Exception e) {

											}

											if (mCallingIntent == null) {
												mCallingIntent = new Intent();
											}
											BLEValues.WriteStatusMessage(mLockAddress, mOperation,
													batteryValues);
											mCallingIntent.putExtra(BATTERY_OBJECT, batteryValues);
											mCallingIntent.putExtra("Lock", mLock);
											LockChainActivity.this.setResult(Activity.RESULT_OK, mCallingIntent);
											finish();

										}
									};

									handler.postDelayed(r, 500);
								}
							} else {
								if (mSaveLog) {

									mHandler.removeMessages(NO_RESPONSE);
									mHandler.removeMessages(TIME_EXPIRED);
									try {
										dialog.dismiss();
									} catch (Exception e) {

									}
									dialog = ProgressDialog.show(LockChainActivity.this, "",
											getText(R.string.ALERT_LOADING_DATA), true);

									byte[] command = new byte[] { 3, 0, 2 };
					
									if (command != null) {
										writeGattCharacteristic(new WriteCharInformation(dataChar,
												command));
									}

									return;
								}

								// The lock reported a failed operation.
								mBluetoothLeService.disconnect();
								Handler handler = new Handler();

								Runnable r = new Runnable() {

									@Override
									public void run() {
										mBluetoothLeService.close();
										mHandler.removeMessages(NO_RESPONSE);
										mHandler.removeMessages(TIME_EXPIRED);
										try {
											dialog.dismiss();
										} catch (Exception e) {

										}
										if (mCallingIntent == null) {
											mCallingIntent = new Intent();
										}
										BLEValues.WriteStatusMessage(mLockAddress, mOperation,
												batteryValues);
										mCallingIntent.putExtra(BATTERY_OBJECT, batteryValues);
										mCallingIntent.putExtra("Lock", mLock);
										LockChainActivity.this.setResult(Activity.RESULT_CANCELED, mCallingIntent);
										finish();

									}
								};

								handler.postDelayed(r, 500);

							}
							// Resets the dialog flag for the exits that did not return early.
							mDialogShown = false;
						}

						mIsunlock = false;

					} else if (charData.length > 0 && charData[0] == 0x03) {

						// Reply {3,0,2} to the download request: the log file is opened on
						// external storage if writable and {3,2,1} asks for the entries.
						if (charData.length == 3 && charData[1] == 0x00 && charData[2] == 0x02) {
							File root = Environment.getExternalStorageDirectory();
							if (root.canWrite()) {
								mLogFile = new File(root, "lockLogFile.txt");
							}

							byte[] command = new byte[] { 3, 2, 1 };

							if (command != null) {
								writeGattCharacteristic(new WriteCharInformation(dataChar, command));
							}
						} else if (charData.length >= 2 && charData[1] == 0x02) {
							if (charData.length == 14) {

								try {
									byte[] data = new byte[12];
									System.arraycopy(charData, 2, data, 0, 12);
									if (mLogFile != null)
										writeFile(data, mLogFile);
								} catch (IOException e) {
									e.printStackTrace();
								}

							} else {
								final String mPath = Environment.getExternalStorageDirectory()
										.toString() + "/lockLogFile.txt";
								Thread t = new Thread() {
									public void run() {
										LogHandler.sendLogLock(LockChainActivity.this, mPath);
										dialog.dismiss();
										finish();
									}
								};
								t.start();
								try {
									dialog.dismiss();
								} catch (Exception e) {

								}
								if (mCallingIntent == null) {
									mCallingIntent = new Intent();
								}
								BLEValues.WriteStatusMessage(mLockAddress, mOperation,
										new BleConfigurationValues());
								mCallingIntent.putExtra(BATTERY_OBJECT, new BleConfigurationValues());
								mCallingIntent.putExtra("Lock", mLock);
								LockChainActivity.this.setResult(Activity.RESULT_OK, mCallingIntent);

								finish();
							}
						}
					}
				}
			} else if ("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS".equals(action)) {

				// This function is called when a descriptor has been written.
				// The descriptor queue is used to ensure that we have
				// successfully setup all notifications and have all data
				// properly handled.
				if (!descriptorWriteQueue.isEmpty()) {
					// Drops the descriptor that just completed, then starts the next one; when
					// none are left, the first waiting characteristic write is sent, which is how
					// writes queued during setup get started.
					descriptorWriteQueue.remove();
				}
				if (descriptorWriteQueue.size() > 0) {
					// Setup notifications for all files.
					mBluetoothLeService.setCharacteristicNotification(descriptorWriteQueue.element(), true);
					mBluetoothLeService.setDescriptor(descriptorWriteQueue.element());
				} else if (characteristicWriteQueue.size() > 0) {
					WriteCharInformation gattinformation = characteristicWriteQueue.element();
					mBluetoothLeService.writeCharacteristicInfomation(gattinformation.mGattChar,
							gattinformation.mArryInfo);
				}

			} else if ("com.example.bluetooth.le.ACTION_WRITE_SUCCESS".equals(action)) {
				// Drops the completed write and sends the next queued one, keeping one write in
				// flight.
				if (characteristicWriteQueue.size() > 0) {
					characteristicWriteQueue.remove();
				}

				if (characteristicWriteQueue.size() > 0) {
					WriteCharInformation gattinformation = characteristicWriteQueue.element();
					mBluetoothLeService.writeCharacteristicInfomation(gattinformation.mGattChar,
							gattinformation.mArryInfo);
				}
			}
		}
	};

	/**
	 * Holds the activity weakly so pending delayed messages do not keep it reachable; messages
	 * arriving after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {

		private final WeakReference<LockChainActivity> mActivity;

		public MyHandler(LockChainActivity activity) {

			mActivity = new WeakReference<LockChainActivity>(activity);
		}

		public void handleMessage(Message msg) {
			LockChainActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				// Closes the enter-door dialog and finishes with the result set before this
				// message was posted.
				case END_ACTIVITY:
					try {
						activity.dismissDialog(DIALOG_ENTER_DOOR);
					} catch (Exception e) {

					}
					activity.finish();
					break;
				// Failure exit for every timeout: dialogs closed, a status with empty battery
				// values stored, RESULT_CANCELED returned.
				case TIME_EXPIRED: {
					try {
						if (activity.dialog != null)
							activity.dialog.dismiss();
						activity.dismissDialog(DIALOG_ENTER_DOOR);
					} catch (Exception e) {

					}

					if (activity.mCallingIntent == null) {
						activity.mCallingIntent = new Intent();
					}
					BleConfigurationValues batteryValues = new BleConfigurationValues();
					BLEValues.WriteStatusMessage(activity.mLockAddress, activity.mOperation,
							batteryValues);
					activity.mCallingIntent.putExtra(LockChainActivity.BATTERY_OBJECT, batteryValues);
					activity.mCallingIntent.putExtra("Lock", activity.mLock);

					activity.setResult(Activity.RESULT_CANCELED, activity.mCallingIntent);
					activity.finish();
				}
					break;
				// A missing reply escalates straight to TIME_EXPIRED.
				case NO_RESPONSE: {
					// No responds from the lock was detected, time to express
					// concern for this.
					Message msg1 = obtainMessage(TIME_EXPIRED);
					sendMessage(msg1);
				}
					break;
				// Turns the adapter on and starts the scan 3 s later through START_SCAN.
				case ENABLE_BT: {

					activity.mBluetoothAdapter.enable();
					Message msg1 = obtainMessage(START_SCAN);
					sendMessageDelayed(msg1, 3000);
				}

					break;

				case START_SCAN: {

					// Initialize the BLE service interface.
					activity.mBluetoothLeService.initialize();
					activity.scanLeDevice(true);
				}
					break;

				// Scan period ran out without finding the address: scanning stops and the activity
				// fails.
				case CANCEL_DISCOVERY:
					activity.mScanning = false;
					activity.stopScan();
					Message msgTime = obtainMessage(TIME_EXPIRED);
					sendMessage(msgTime);
					break;
				// Reconnects after the hold time; the reconnect's discovery then runs with
				// LOCK_STATE 0 and only re-enables data notifications.
				case CONNECT_LATCH_LOCK:
					// Connect to check for door state
					Message msg1 = obtainMessage(NO_RESPONSE);
					sendMessageDelayed(msg1, TIME_EXPIRED_DELAY);
					if (!activity.mBluetoothLeService.initialize()) {

					}
					activity.mBluetoothLeService.connect(activity.mLockAddress);
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}

	};

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventLog.add("ondestroy called");
		if (mGattReadNewReceiver != null) {
			unregisterReceiver(mGattReadNewReceiver);
		}
		if (mBluetoothLeService != null) {
			mBluetoothLeService.close();
		}

		unbindService(mServiceConnection);
	}

	/**
	 * Field initializers run in textual order before onCreate, so mHandler exists before any
	 * callback uses it.
	 */
	private final MyHandler mHandler = new MyHandler(this);

	/**
	 * Scan callback for API levels below 21; work is moved to the UI thread so the flags and
	 * dialog are touched by one thread.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Make sure we are in a scanning state and the lock
					// address is available before values are processed
					try {
						if (mScanning && device != null && device.getAddress() != null) {
							EventLog.add("Found scanned address: " + device.getAddress());
							EventLog.add("Address to connect to: " + mLockAddress);

							// Only the requested address ends the scan; it stops scanning, shows
							// the connecting dialog and connects.
							if (mLockAddress.equals(device.getAddress())) {
								mBTDevice = device;
								mScanning = false;
								mBluetoothAdapter.stopLeScan(mLeScanCallback);
								try {
									dialog.dismiss();
									dialog = null;
									dialog = ProgressDialog.show(LockChainActivity.this, "",
											getText(R.string.connecting_to_lock), true);
								} catch (Exception e) {

								}
								connect();
							}
						}
					} catch (Exception e) {
					}
				}
			});
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVisible(false);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// This TIME_EXPIRED stays pending until the lock's answer or a hold-time disconnect
		// removes it, so it caps the whole operation at 30 s.
		Message msg = mHandler.obtainMessage(TIME_EXPIRED);
		mHandler.sendMessageDelayed(msg, TIME_OUT);

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Low-latency scanning with an empty filter list reports every device; the callback
		// matches the address itself.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			mScanCallback = new BleCallback();
			mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
			settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.build();
			filters = new ArrayList<ScanFilter>();
		}

		mCallingIntent = getIntent();
		// A missing extra gives 0, which still scans through onServiceConnected's last branch.
		LOCK_STATE = mCallingIntent.getIntExtra(OPERATION_LOCK, 0);
		mSaveLog = mCallingIntent.getBooleanExtra(LOCK_SAVE_LOG, false);

		// The unauthenticated operations and calibrate show their progress dialog now and need
		// only the address extra; the others require a serialized Lock under "Lock".
		if (LOCK_STATE == LockChainActivity.UNLOCK_WITHOUT_AUTHENTICATION
				|| LOCK_STATE == LockChainActivity.LOCK_WITHOUT_AUTHENTICATION
				|| LOCK_STATE == LockChainActivity.CALIBRATE_OPERATION) {
			if (LOCK_STATE == LockChainActivity.UNLOCK_WITHOUT_AUTHENTICATION) {
				dialog = ProgressDialog.show(LockChainActivity.this, "",
						getText(R.string.ALERT_UNLOCKING), true);

			} else if (LOCK_STATE == LockChainActivity.LOCK_WITHOUT_AUTHENTICATION) {
				dialog = ProgressDialog.show(LockChainActivity.this, "",
						getText(R.string.ALERT_LOCKING), true);

			} else if (LOCK_STATE == LockChainActivity.CALIBRATE_OPERATION) {
				dialog = ProgressDialog.show(LockChainActivity.this, "",
						getText(R.string.calibrate_lock), true);

			}

			mLockAddress = mCallingIntent
					.getStringExtra(Utility.TUNSTALL_LOCK_ADDRESS);

		} else {
			mLock = (Lock) mCallingIntent.getSerializableExtra("Lock");

			mLockAddress = mLock.lockAddress;
		}

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		// On API 33 and later the receiver is registered as not exported, so only broadcasts sent
		// from within the app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattReadNewReceiver, makeGattUpdateIntentFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattReadNewReceiver, makeGattUpdateIntentFilter());
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_ENTER_DOOR:
			builder.setMessage(getText(R.string.enter_door)).setCancelable(false);
			builder.setIcon(R.drawable.open_lock_first_36);
			builder.setTitle(R.string.unlocked);

			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			break;

		default:
			dialog = null;
			break;
		}

		return dialog;
	}

	/**
	 * Shows the searching dialog, arms NO_RESPONSE, sets the state that discovery uses to choose
	 * the login path, and scans.
	 */
	private void lock() {

		dialog = ProgressDialog.show(LockChainActivity.this, "", getText(R.string.ALERT_SEARCHING),
				true);
		mOperationOngoing = true;
		Message msg1 = mHandler.obtainMessage(NO_RESPONSE);
		mHandler.sendMessageDelayed(msg1, TIME_OUT);

		LOCK_STATE = LOCK_OPERATION;
		mOperation = "l";
		scanLeDevice(true);

	}

	/**
	 * Prepare and call the start scan procedure.
	 */
	private void unlock() {

		// Same as lock() but with the unlock state and "u" as the status operation.
		dialog = ProgressDialog.show(LockChainActivity.this, "", getText(R.string.ALERT_SEARCHING),
				true);
		mOperationOngoing = true;
		Message msg1 = mHandler.obtainMessage(NO_RESPONSE);
		mHandler.sendMessageDelayed(msg1, TIME_OUT);

		LOCK_STATE = UNLOCK_OPERATION;
		mOperation = "u";
		scanLeDevice(true);
	}

	/**
	 * The six actions the receiver handles, all broadcast by BluetoothLeService.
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

	/**
	 * Builds a 32-byte buffer of the 16 key bytes followed by the 16-byte challenge, hashes it
	 * with Utility.hashnew and writes the first 16 bytes of the hash to the auth characteristic;
	 * the lock then answers with the 1-byte verdict.
	 */
	public void sendChallengeResponse(byte[] dataValue) {
		byte[] code = new byte[32];
		System.arraycopy(mLockKeyCode, 0, code, 0, 16);

		System.arraycopy(dataValue, 0, code, 16, dataValue.length);

		// Now we hash the array to produce the challenge responce.
		byte[] challengeAnswerCode = Utility.hashnew(code);

		// We only want to write the first 16 bytes.
		byte[] firstpart = new byte[16];
		System.arraycopy(challengeAnswerCode, 0, firstpart, 0, 16);

		if (authChar != null) {

			WriteCharInformation info = new WriteCharInformation(authChar, firstpart);
			writeGattCharacteristic(info);
		}
	}

	/**
	 * Writes login data built from the Lock to the auth characteristic and saves the key that the
	 * following challenge response needs; the lock replies with a 16-byte challenge.
	 */
	public void sendAuthenticationLogin() {
		byte[] codeKey = null;
		try {
			codeKey = Utility.createLoginInfo(mLock);
		} catch (IOException e) {
			e.printStackTrace();
		}

		mLockKeyCode = mLock.lockKeyCode;

		if (authChar != null) {

			WriteCharInformation info = new WriteCharInformation(authChar, codeKey);
			writeGattCharacteristic(info);
		}
	}

	/**
	 * Enable notifications on a gatt characteristic. The descriptor queue
	 * keeps track of the required characteristic notifications.
	 * 
	 */
	public void writeGattDescriptor(BluetoothGattCharacteristic gattCharacteristic) {
		// Descriptor is written after the notifications are successfully setup.
		descriptorWriteQueue.add(gattCharacteristic);

		// Only an empty queue starts the setup here; later entries wait for DESCRIPTOR_SUCCESS to
		// pop the head and start them.
		if (descriptorWriteQueue.size() == 1) {
			// Start by setting up notifications if the queue was empty.
			mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
			mBluetoothLeService.setDescriptor(gattCharacteristic);
		}
	}

	/**
	 * Queue a write of a characteristic value to the lock.
	 * 
	 * @param gattInformation
	 *            , the characteristic and the value to write to it.
	 */
	public void writeGattCharacteristic(WriteCharInformation gattInformation) {
		characteristicWriteQueue.add(gattInformation);
		// A write is sent directly only when nothing else is queued; otherwise the success
		// broadcasts send it in order.
		if (characteristicWriteQueue.size() == 1 && descriptorWriteQueue.size() == 0) {
			// Write the characteristic immediately if it is the only one
			// in the queue.
			mBluetoothLeService.writeCharacteristicInfomation(gattInformation.mGattChar,
					gattInformation.mArryInfo);
		}
	}

	/**
	 * Function to set or reset the scanning state and set up the device
	 * discovery and their respective callbacks.
	 * 
	 * @param enable
	 *            scanning.
	 */
	@SuppressWarnings("deprecation")
	private void scanLeDevice(final boolean enable) {

		// Enabling while already scanning starts no second scan or timer.
		if (enable) {

			mBTDevice = null;
			if (!mScanning) {
				// Make sure we exit the scanning state automatically after a
				// set time.
				Message msg = mHandler.obtainMessage(CANCEL_DISCOVERY);
				mHandler.sendMessageDelayed(msg, SCAN_PERIOD);
				mScanning = true;

				// Older API levels use the adapter's callback; newer ones use the
				// BluetoothLeScanner created in onCreate.
				if (android.os.Build.VERSION.SDK_INT < 21) {
					// Start the scanning procedure with the callback function
					// used for devices before lollipop.
					mBluetoothAdapter.startLeScan(mLeScanCallback);
				} else {
					// Not all androids support this level API so we need to
					// make sure we only use it in recent versions.
					// Start ble device search for the target lock.
					EventLog.add("mLEScanner.startScan");
					mLEScanner.startScan(filters, settings, mScanCallback);
				}

			}
		} else {
			// If the scanning state is set to false, we make sure we exit the
			// function.
			mScanning = false;
			stopScan();
		}
	}

	/**
	 * Stops whichever scanner scanLeDevice started, chosen by the same API check.
	 */
	private void stopScan() {
		if (android.os.Build.VERSION.SDK_INT < 21) {
			// Stop the scanning procedure with the callback function used
			// for devices before lollipop.
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		} else {
			// Not all androids support this level API so we need to make
			// sure we only use it in recent versions.
			mLEScanner.stopScan(mScanCallback);
		}

	}

	/**
	 * Start the BLE connection procedure.
	 */
	private void connect() {
		// Connects by address through the service; ACTION_GATT_CONNECTED then starts discovery.
		EventLog.add("Connect to: " + mLockAddress);
		// Connect gatt server.
		mBluetoothLeService.connect(mLockAddress);
	}

	/**
	 * Back press finishes through the default handling; onDestroy then releases the service.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		EventLog.add("onBackPressed");
	}

	/**
	 * One queued write: the characteristic and the bytes to write to it.
	 */
	private class WriteCharInformation {
		BluetoothGattCharacteristic mGattChar;
		byte[] mArryInfo;

		public WriteCharInformation(BluetoothGattCharacteristic gattChar, byte[] arryInfo) {
			mGattChar = gattChar;
			mArryInfo = arryInfo;
		}
	}

	/**
	 * Opens in append mode, so each 12-byte log chunk is added after the previous ones.
	 */
	public void writeFile(byte[] data, File fileName) throws IOException {
		FileOutputStream out = new FileOutputStream(fileName, true);
		out.write(data);
		out.close();
	}

	/**
	 * Scanner callback for API 21 and later, matching the address the same way as mLeScanCallback
	 * on the UI thread.
	 */
	private class BleCallback extends ScanCallback {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mScanning) {
						// Make sure we have a hard reference on the device.
						try {
							BluetoothDevice device = result.getDevice();
							// Device can be null.
							if (device != null && device.getAddress() != null) {
								EventLog.add("mScanCallback Found scanned address: "
										+ device.getAddress());
								EventLog.add("mScanCallback Address to connect to: "
										+ mLockAddress);

								if (mLockAddress.equals(device.getAddress())) {
									mBTDevice = device;
									mScanning = false;
									mLEScanner.stopScan(mScanCallback);
									try {
										dialog.dismiss();
										dialog = null;
										dialog = ProgressDialog.show(LockChainActivity.this, "",
												getText(R.string.connecting_to_lock), true);
									} catch (Exception e) {

									}
									connect();
								}
							}
						} catch (Exception e) {

						}
					}
				}
			});
		}
	}

	

}
