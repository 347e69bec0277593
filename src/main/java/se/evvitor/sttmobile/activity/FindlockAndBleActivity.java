/*
 * Finds nearby locks that belong to the user's service consumers, lists them and lets the user
 * open or close them. A search starts from the button or from a "start_search" intent extra. Where
 * the LE feature exists, a short LE scan runs first and a delayed MyHandler message then starts
 * classic discovery; otherwise classic discovery runs alone. Each found address goes through
 * getDeviceOwner and addDeviceToUI into the shared lockConsumers vector that backs LockAdapter.
 * Row buttons either unlock directly through Lock.unlock callbacks or start LockChainActivity for
 * a result, which onActivityResult passes to handleBatteryStatus.
 */
package se.evvitor.sttmobile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.ble.LockChainActivity;
import se.evvitor.sttmobile.ble.data.BleConfigurationValues;
import se.evvitor.sttmobile.ble.data.Utility;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.visit.Visit;
import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.commonlock.LogEntry;
import se.jalrizo.mobile.lock.FirmwareUpgradeReport;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockCommandCallback;
import se.jalrizo.mobile.lock.LockUpgradeCallback;
import se.jalrizo.mobile.lock.SttLockConnector;
import se.jalrizo.mobile.lock.bt.BluetoothDeviceInfo;
import se.jalrizo.mobile.lock.util.Gate;

/**
 * The Activity for searching and listing nearby Bluetooth devices.
 */
@SuppressLint("NewApi")
public class FindlockAndBleActivity extends SttMobileLockActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Ids passed to showDialog and built in onCreateDialog. BLE_LOCK is not a dialog: it is the
	 * request code for LockChainActivity, and onActivityResult only acts on results carrying it.
	 */
	private static final int DIALOG_UPGRADE_LOCK = 1;
	private static final int DIALOG_BATTERY_CHANGE = 2;
	private static final int DIALOG_BATTERY_CRITICAL = 3;
	private static final int DIALOG_KEYS_EXPIRED = 20;
	private static final int DIALOG_LOCK_COMMUNICATION_ERROR = 21;
	private static final int DIALOG_KEYS_EXPIRED_NO_INTERNET = 22;
	private static final int BLE_LOCK = 23;
	private static final int DIALOG_BLE_COMMUNICATION_ERROR = 157;
	private static final int DIALOG_BLE_LOCK_ERROR = 158;
	private static final int DIALOG__SECURITY_DOOR_NOTIFICATION = 159;
	private static final int DIALOG_BATTERY_DEAD = 27;

	/**
	 * Substrings looked for in a classic-discovery device name to set the battery status on
	 * BluetoothDeviceInfo. The normal marker is checked first, and a name with neither leaves the
	 * status unset.
	 */
	private static final String BATTERY_LOW = "lSTT";
	private static final String BATTERY_NORMAL = "nSTT";

	/**
	 * Intent extra key for the boolean low-battery flag passed to VisitActivity after a successful
	 * open.
	 */
	public static String LOW_BATT = "BatteryLow";

	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Taken from BluetoothManager when the LE feature exists, otherwise from the default adapter.
	 * onDestroy and stopScan check it for null before use.
	 */
	private BluetoothAdapter mBtAdapter;
	/**
	 * Backing list for LockAdapter; each entry pairs one consumer with one lock. Only clearDevices
	 * and addDeviceToUI change it, and both call notifyDataSetChanged afterwards so the ListView
	 * stays in step.
	 */
	private Vector<LockUserInfo> lockConsumers = new Vector<LockUserInfo>();
	/**
	 * Holds the lock from an unlock callback until the upgrade question's Yes button passes it to
	 * upgradeToRecomendedVersion.
	 */
	private Lock mLock = null;

	Button searchButton;
	ProgressBar progress;
	ListView lockItemListView;
	TextView searchTitle;
	LockAdapter lockAdapter;
	Vibrator mVibrator;
	/**
	 * True when the activity was started with "start_search". onResume consumes it once and then
	 * resets it.
	 */
	boolean mValue = false;
	private NfcIntentHandler nfc;

	/**
	 * Set in onResume and cleared in onPause. Callbacks that may arrive late check it before
	 * showing dialogs, so a result that comes in after the activity left the foreground shows
	 * nothing.
	 */
	boolean isActivityVisible = false;
	/**
	 * Set once mReceiver is registered, so onDestroy only unregisters a receiver that was
	 * registered. Unregistering one that never was throws IllegalArgumentException.
	 */
	private boolean mRegisterReciver = false;

	/**
	 * Row chosen in onItemClick, kept for the DIALOG_BATTERY_CHANGE OK button, which then calls
	 * openUnplannedVisitLock with it.
	 */
	private LockUserInfo mUserInfo = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		TitleBarHelper.registerContentAndCustomTitle(
				R.layout.locklayout, this,
				session());

		// Register a listener with this activity for receiving intents relating
		// to NFC communication, namely notifications when an NFC tag is
		// discovered.
		nfc = new NfcIntentHandler(this,
				NfcIntentHandler.INTENT_NFC_TAG_VIEWER, true);

		// Vibrate phone when open locks.
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// The extra decides whether onResume starts a search at once instead of waiting for the
		// button.
		Intent intent = getIntent();
		if (intent != null) {
			mValue = intent.getBooleanExtra("start_search", false);
		}

		lockItemListView = (ListView) findViewById(R.id.testList);
		searchTitle = (TextView) findViewById(R.id.titleLayout);
		progress = (ProgressBar) findViewById(R.id.scanning_progress);
		searchButton = (Button) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(this);

		lockAdapter = new LockAdapter(this, R.layout.locklistlayout,
				lockConsumers);
		lockItemListView.setAdapter(lockAdapter);
		lockItemListView.setOnItemClickListener(this);

		// The same LE feature check is repeated in onResume, onClick and the lock-opening paths to
		// choose between an LE scan and classic discovery, or to refuse BLE-only locks.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Initializes Bluetooth adapter.
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBtAdapter = bluetoothManager.getAdapter();
		}else{
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the rows, stops any classic discovery and drops the receiver. doDiscovery
		// registers mReceiver for two filters, and a single unregisterReceiver call removes both
		// registrations.
		clearDevices();
		if (mBtAdapter != null)
			mBtAdapter.cancelDiscovery();
		if (mRegisterReciver)
			unregisterReceiver(mReceiver);
	}

	/**
	 * Starts a classic discovery on an empty list. It cancels any running discovery, clears the
	 * rows, registers mReceiver for found and finished broadcasts, shows the scanning state and
	 * starts discovery. The idle UI comes back only when mReceiver sees ACTION_DISCOVERY_FINISHED.
	 */
	private void doDiscovery() {
		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			EventLog.add("*********isdiscovering");
			mBtAdapter.cancelDiscovery();
		}

		clearDevices();

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filter);
		mRegisterReciver = true;

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		searchTitle.setText(R.string.searches_locks);
		progress.setVisibility(View.VISIBLE);
		searchButton.setEnabled(false);
		searchButton.setText(R.string.progress_scanning);

		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}
	
	/**
	 * Second phase, started by MyHandler once the LE scan period ends. Unlike doDiscovery it keeps
	 * the rows the LE scan already added and leaves the scanning UI that onClick or onResume set;
	 * mReceiver resets that UI when discovery finishes.
	 */
	private void doDiscoveryAfterBLE() {
		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			EventLog.add("*********isdiscovering");
			mBtAdapter.cancelDiscovery();
		}

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filter);
		mRegisterReciver = true;

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}

	/**
	 * Empties the shared vector and tells the adapter, so the ListView drops old rows before a new
	 * search.
	 */
	private void clearDevices() {
		lockConsumers.clear();
		lockAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds one row for the consumer and lock unless an equivalent row already exists. The row
	 * records whether any planned visit of the consumer has started, and getView uses that to show
	 * the ongoing-visit label.
	 */
	private void addDeviceToUI(ServiceConsumer sc, LockInfo lockInfo) {
		boolean foundStartedVisit = false;
		Vector<Visit> visits = session().getVisitHandler()
				.findPlannedVisitsByPersonInfo(sc);

		// One started visit is enough to set the flag, so the loop stops at the first.
		for (Visit visit : visits) {
			if (visit.isStarted()) {
				EventLog.add("Found a started visit");
				foundStartedVisit = true;
				break;
			}
		}

		// Despite its name, true means a matching row already exists and the new one is skipped.
		// Gates are matched by lock address and other locks by consumer. For example, a consumer
		// with two non-gate locks gets only one row, holding whichever lock was found first.
		boolean addLockToList = false;
		if (Gate.isGate(lockInfo)) {
			// For gates, only add them to the list if the address is not
			// already present. I.e., gates may not be added twice.

			for (LockUserInfo lockUser : lockConsumers) {
				if (lockUser.lockInfo.address.equals(lockInfo.address)) {
					addLockToList = true;
					break;
				}
			}
		} else {
			// Other devices are listed only once per serviceConsumer.

			for (LockUserInfo lockUser : lockConsumers) {
				if (lockUser.consumer.equals(sc)) {
					addLockToList = true;
					break;
				}
			}
		}

		// Only reached when neither loop found a match.
		if (!addLockToList) {
			LockUserInfo lockUser = new LockUserInfo(sc, lockInfo,
					foundStartedVisit);
			lockConsumers.add(lockUser);
			lockAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventLog.add("FindLockActivity visible");
		isActivityVisible = true;
		session().setTagViewActive(false);

		// NFC foreground dispatch is enabled only while the activity is visible; onPause disables
		// it again.
		nfc.enableForeground();

		// Start a search right away if the activity was started with "start_search"
		if (mValue) {
			// Same scanning-UI setup as onClick. After the LE scan starts, MyHandler moves on to
			// classic discovery once SCAN_PERIOD has passed.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				clearDevices();
				searchTitle.setText(R.string.searches_locks);
				progress.setVisibility(View.VISIBLE);
				searchButton.setEnabled(false);
				searchButton.setText(R.string.progress_scanning);
				EventLog.add("START_LE_SCAN");
				scanLeDevice(true);
				
			}else{
				doDiscovery();
			}
			
			
			// Reset so that coming back from another activity does not start a new search.
			mValue = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventLog.add("FindLockActivity Notvisible");
		isActivityVisible = false;
		nfc.disableForeground();
	}

	/**
	 * Turns a discovered address into list rows. Only addresses starting with one of two prefixes
	 * are considered. Local lock storage is queried first, and each stored lock whose consumer can
	 * be loaded is attached to that consumer and listed. If storage finds nothing or throws,
	 * planned visits are searched for a consumer lock with the same address. Errors are logged or
	 * ignored, so one bad record does not end the scan.
	 */
	private void getDeviceOwner(String address, Context context) {
		EventLog.add("adress: "+address);
		if (address.startsWith("00:02:5B") || address.startsWith("18:E2:88") ) {
			
			EventLog.add("Found lock: " + address);
			// check if the lock can be added.
			Vector<LockInfo> lockInfoVector = null;
			try {
				EventLog.add("Trying to find lock in db");
				LockInfoStorage lis = new LockInfoStorage(context);
				lockInfoVector = LockInfoStorage
						.getVectorLockInfoFromCursor(lis.getLockInfoByAddress(address));

			} catch (Exception exc) {
				EventLog.add("Error while trying to retrieve lock: "
						+ exc.getMessage());
				EventLog.add("Stacktrace: " + exc.getStackTrace());
			}
			// Null means the storage lookup threw and empty means the address is not stored; both
			// fall back to the planned-visit search.
			if (lockInfoVector == null || lockInfoVector.size() < 1) {
				EventLog.add("No lock found in db");
				try {
					Vector<PersonnelActivity> activities = session()
							.getVisitHandler().getPlannedActivities();
					if (activities != null && activities.size() > 0) {
						for (PersonnelActivity activity : activities) {
							if (activity instanceof Visit) {
								Visit visit = (Visit) activity;
								if (visit.consumer != null
										&& visit.consumer.locks != null) {
									int iSize = visit.consumer.locks.size();
									if (visit.consumer.locks.size() > 0) {
										// Every matching lock of every visiting consumer is
										// offered; addDeviceToUI drops the duplicates.
										for (int x = 0; x < iSize; x++) {
											if (visit.consumer.locks.get(x).address
													.equals(address)) {
												addDeviceToUI(visit.consumer,
														visit.consumer.locks
																.get(x));
											}
										}
									}
								}
							}
						}
					}
				} catch (Exception exc) {
					// Ignore as this is check is OK to not be operative.
				}

			} else {
				// Reset on each pass so that a failed lookup leaves null rather than the previous
				// lock's consumer.
				ServiceConsumer sc = null;
				for (int x = 0; x < lockInfoVector.size(); x++) {
					sc = null;
					try {
						sc = lockInfoVector.elementAt(x).getPerson(context);
					} catch (Exception exc) {
						EventLog.add("Error while trying to retrieve Consumer for Lock: "
								+ exc.getMessage());
						EventLog.add("Stacktrace: " + exc.getStackTrace());
					}
					if (sc != null) {
						sc.addLock(lockInfoVector.elementAt(x));
						addDeviceToUI(sc, lockInfoVector.elementAt(x));
					} else {
						EventLog.add("No consumer for this lock found");
					}
				}
			}
		}
	}

	/**
	 * searchButton is the only view given this listener here, so every call is a search request.
	 */
	@Override
	public void onClick(View v) {
		EventLog.add("onClick doDiscovery");
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			
			clearDevices();
			searchTitle.setText(R.string.searches_locks);
			progress.setVisibility(View.VISIBLE);
			searchButton.setEnabled(false);
			searchButton.setText(R.string.progress_scanning);
			scanLeDevice(true);
		}else{
			doDiscovery();
		}
	}

	// The on-click listener for all devices in the ListViews
	@Override
	public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {

		//cancel the search if the user clicks on an item before it is finished
		stopScan();
		// Get the lock and consumer info attached to the clicked row
		Object obj = v.getTag();
		// The tag is set by LockAdapter.getView; a row without a LockUserInfo tag is ignored. The
		// instanceof test alone already rejects null.
		if (obj == null || !(obj instanceof LockUserInfo))
			return;

		final LockUserInfo lockInfo = (LockUserInfo) obj;

		Vector<Visit> visits = session().getVisitHandler()
				.findPlannedVisitsByPersonInfo(lockInfo.consumer);
		// A consumer with planned visits goes to LockVisitsActivity, with the consumer serialized
		// under "myObject", and this activity finishes. A consumer without planned visits gets an
		// unplanned visit opened here.
		if (visits != null && visits.size() > 0) {
			Intent intent = new Intent(this, LockVisitsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("myObject", lockInfo.consumer);

			// Add the bundle to the intent.
			intent.putExtras(bundle);
			EventLog.add("FindlockActivity onItemClik LockVisitsActivity");
			startActivity(intent);

			// Finish the Activity
			finish();
		} else {
			EventLog.add(" FindlockActivity onItemClik openUnplannedVisitLock");
			// A mainLockValue of 0 shows the battery-change warning first; its OK button goes on
			// through mUserInfo into openUnplannedVisitLock.
			if (lockInfo.consumer.mainLockValue == 0) {
				mUserInfo = lockInfo;
				showDialog(DIALOG_BATTERY_CHANGE);
			} else {
				openUnplannedVisitLock(lockInfo);
			}
		}
	}

	/**
	 * Builds an auto-starting unplanned visit for the consumer, makes it the session's active
	 * visit and opens the lock. Device type 3 goes through LockChainActivity for a result. Other
	 * types are unlocked directly with a progress dialog; on success the flow moves to the alarm
	 * or visit screen, and on failure the active visit is cleared and the error code picks a
	 * dialog.
	 */
	private void openUnplannedVisitLock(LockUserInfo lockInfo) {
		final Visit visit = new Visit();
		if (visit != null) {
			visit.consumer = lockInfo.consumer;
			visit.autoStart = true;
			// In alarm mode without action mode the visit name stays empty; otherwise it gets the
			// unplanned-visit title.
			if (session().getSettings().isAlarmMode()
					&& !session().getSettings().isActionMode()) {
				visit.name = "";
			} else {
				visit.name = getText(R.string.title_unplanned_visit).toString();
			}
			visit.presenceVerificationMethod = "STT-LOCK";
		}

		// Set before either path runs, because handleBatteryStatus reads the visit back through
		// getActiveVisit when LockChainActivity returns.
		session().setActiveVisit(visit);

		final Lock lock = new Lock(lockInfo.lockInfo);

		// Without LE support a type-3 lock cannot be reached, so an error dialog is shown instead
		// of starting LockChainActivity.
		if (lock.getDeviceType() == 3) {
			if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
				showDialog(DIALOG_BLE_COMMUNICATION_ERROR);
			}else{
			Intent intent = new Intent(FindlockAndBleActivity.this,
					LockChainActivity.class);
			intent.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, lock.lockAddress);
			// 1 = open the lock
			intent.putExtra(LockChainActivity.OPERATION_LOCK, 1);
			intent.putExtra("Lock", lock);
			startActivityForResult(intent, BLE_LOCK);
			}
		} else {
			final ProgressDialog unlockDialog = ProgressDialog.show(
					FindlockAndBleActivity.this, "", getText(R.string.ALERT_UNLOCKING),
					true);
			 // onFailure moves its UI work onto the UI thread with runOnUiThread before dismissing
			 // the dialog and choosing an error dialog.
			 lock.unlock(session().getUserName(),
			session().getSttLoginHelper(),true, session(), new LockCommandCallback() {
				@Override
				public void onSuccess(Lock lockInfo) {
					if (mVibrator != null)
						mVibrator.vibrate(600);
					visit.consumer.mainLock = true;

					// The reported battery value is copied to the visit, and as text to the
					// consumer's first non-gate lock when there is one.
					visit.visitLockBatteryLevel = lockInfo.lastBatteryStatus();
					LockInfo consumerLock = getLockInfo(visit.consumer);
					if (consumerLock != null)
						consumerLock.batteryStatus = "" + lockInfo.lastBatteryStatus();
					boolean lowbatteryDetected = lockInfo.isLowBattery();

					// When the reported battery level exceeds the stored level of the consumer's
					// first non-gate lock, the main-lock flag is set to 1 on both the visit and
					// the consumer and then persisted. If getLockInfo finds no non-gate lock,
					// this step is skipped.
					if (consumerLock != null && visit.visitLockBatteryLevel > consumerLock.batteryLevel) {
						visit.mainLockValue = 1;
						visit.consumer.mainLockValue = 1;
						PersonInfoStorage pis = new PersonInfoStorage(
								getApplicationContext());
						pis.setMainLockValue(visit.consumer);
					}

					// Any exception from dismissing is swallowed, so navigation still goes ahead.
					if (unlockDialog != null && unlockDialog.isShowing()) {
						try {
							unlockDialog.dismiss();
						} catch (Exception e) {
						}
					}

					// Alarm mode without action mode opens AlarmLockActivity. Otherwise the visit
					// is marked unlocked and VisitActivity receives the low-battery flag under
					// LOW_BATT.
					if (session().getSettings().isAlarmMode()
							&& !session().getSettings().isActionMode()) {

						Intent alarmLockintent = new Intent(
								FindlockAndBleActivity.this,
								AlarmLockActivity.class);
						session().setActiveVisit(visit);
						startActivity(alarmLockintent);
					} else {

						visit.setLocked(false);
						session().setActiveVisit(visit);
						Intent intent = new Intent(
								FindlockAndBleActivity.this,
								VisitActivity.class);
						intent.putExtra(LOW_BATT, lowbatteryDetected);
						startActivity(intent);

					}
					// Finishing removes this screen from the back stack, so Back from the next
					// screen does not return to the lock list.
					finish();
				}

				@Override
				public void onFailure(Lock lockInfo, int errorCode) {
					visit.visitLockBatteryLevel = lockInfo.lastBatteryStatus();
					runOnUiThread(new Runnable() {
						public void run() {
							if (unlockDialog.isShowing()) {
								try {
									unlockDialog.dismiss();
								} catch (Exception e) {
								}
							}
							// Clearing the active visit drops the unplanned visit made for this
							// failed attempt.
							session().setActiveVisit(null);
							if (isActivityVisible) {
								showLockFailedDialog(errorCode);
							}
						}

						private void showLockFailedDialog(int errorCode) {
							// Code 7 shows the battery-critical dialog, 70
							// keys-expired-no-internet and 71 keys-expired. Any other code shows
							// the general communication error.
							if (errorCode == 7) {
								showDialog(DIALOG_BATTERY_CRITICAL);
							} else if (errorCode == 70) {
								if (isActivityVisible) {
									showDialog(DIALOG_KEYS_EXPIRED_NO_INTERNET);
								}
							} else if (errorCode == 71) {
								if (isActivityVisible) {
									showDialog(DIALOG_KEYS_EXPIRED);
								}
							} else {
								if (isActivityVisible) {
									showDialog(DIALOG_LOCK_COMMUNICATION_ERROR);
								}
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Unlocks a row's lock directly; rows whose device type is neither 8 nor 9 use this path.
	 * Classic discovery is cancelled first. On success the activity finishes, unless an upgrade is
	 * recommended; then mLock is kept and the upgrade question is shown. On failure a one-off
	 * alert appears, and its OK button offers the upgrade when one is recommended.
	 */
	private void openGateLock(LockInfo lockInfo) {
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		final ProgressDialog unlockDialog = ProgressDialog.show(
				FindlockAndBleActivity.this, "", getText(R.string.ALERT_UNLOCKING), true);
		final Lock lock = new Lock(lockInfo);

		lock.unlock(session().getUserName(), session().getSttLoginHelper(),true, session(),
				new LockCommandCallback() {
					@Override
					public void onSuccess(Lock lockInfo) {
						// Vibrates only when lock messages are enabled in the settings.
						if (session().getSettings().lockMessageEnabled && mVibrator != null) {
								mVibrator.vibrate(600);
						}
						runOnUiThread(new Runnable() {
							public void run() {
								// dismiss the dialog
								if (unlockDialog.isShowing()) {
									try {
										unlockDialog.dismiss();
									} catch (Exception e) {
									}
								}
								// The check uses the Lock built here, while mLock stores the
								// callback's lock, which upgradeToRecomendedVersion then works on.
								if (lock.isUpgradeRecommended()) {
									mLock = lockInfo;
									if (isActivityVisible) {
										showDialog(DIALOG_UPGRADE_LOCK);
									}
								} else {
									finish();
								}
							}
						});
					}

					@Override
					public void onFailure(Lock lockInfo, int errorCode) {
						mLock = lockInfo;
						runOnUiThread(new Runnable() {
							public void run() {
								// dismiss the dialog
								if (unlockDialog.isShowing()) {
									try {
										unlockDialog.dismiss();
										// The alert is shown only if the progress dialog was still
										// showing. An exception from dismissing also skips it,
										// because both calls share the try.
										showLockFailedDialog();
									} catch (Exception e) {
									}
								}
							}

							private void showLockFailedDialog() {
								AlertDialog alertDialog = new AlertDialog.Builder(
										FindlockAndBleActivity.this).create();
								alertDialog.setTitle(getText(R.string.warning));
								alertDialog
										.setMessage(getText(R.string.lock_communication_error));
								alertDialog.setButton(getText(R.string.button_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// OK leads on to the upgrade question when the
												// failing lock recommends one.
												if (mLock
														.isUpgradeRecommended()) {
													showDialog(DIALOG_UPGRADE_LOCK);
												}
											}
										});
								alertDialog.show();
							}
						});
					}
				});
	}

	/**
	 * Returns the consumer's first lock that is not a gate. It returns null when locks is null or
	 * empty or holds only gates. Callers use it to store battery status and to compare battery
	 * levels.
	 */
	private LockInfo getLockInfo(ServiceConsumer sc) {
		LockInfo lockInfo = null;
		Vector<LockInfo> vct_lockInfo = sc.locks;
		if (vct_lockInfo != null && vct_lockInfo.size() > 0) {
			for (int x = 0; x < vct_lockInfo.size(); x++) {
				if (!Gate.isGate(vct_lockInfo.get(x))) {
					lockInfo = sc.locks.get(x);
					break;
				}
			}
		}
		return lockInfo;
	}

	/**
	 * Builds the dialog for each showDialog id. Android creates a managed dialog once per id and
	 * then reuses it, so content set here stays fixed for later shows. An unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		// Not cancelable, so the user must pick one: Yes upgrades mLock when it is set, and No
		// closes the activity.
		case DIALOG_UPGRADE_LOCK:
			builder.setMessage(getText(R.string.alert_upgrade_lock_question))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if (mLock != null) {
										upgradeToRecomendedVersion(mLock);
									}
									dialog.cancel();
								}
							}).setNegativeButton(getText(R.string.button_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									finish();
								}
							});
			dialog = builder.create();
			break;
		// Cancelable, and only OK goes on to open the lock through mUserInfo; leaving with Back
		// abandons the unlock.
		case DIALOG_BATTERY_CHANGE:
			builder.setIcon(android.R.drawable.stat_sys_warning)
					.setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.battery_low_level_continue))
					.setCancelable(true)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if (mUserInfo != null)
										openUnplannedVisitLock(mUserInfo);
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		// Only an acknowledgement; nothing is retried.
		case DIALOG_BATTERY_CRITICAL:
			builder.setIcon(android.R.drawable.stat_sys_warning)
					.setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.battery_critical))
					.setCancelable(true)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_KEYS_EXPIRED:
			builder.setIcon(android.R.drawable.stat_sys_warning)
					.setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.key_expired))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_KEYS_EXPIRED_NO_INTERNET:
			builder.setIcon(android.R.drawable.stat_sys_warning)
					.setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.key_expired_no_intenet))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_LOCK_COMMUNICATION_ERROR:
			builder.setIcon(android.R.drawable.stat_sys_warning)
					.setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.lock_communication_error))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		// Shown both when the LE feature is missing and when a BLE result has status -1.
		case DIALOG_BLE_COMMUNICATION_ERROR:
			builder.setIcon(android.R.drawable.stat_sys_warning)
					.setTitle(getText(R.string.ALERT_NO_LOCKS_FOUND))
					.setMessage(getText(R.string.search_lock__error))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_BLE_LOCK_ERROR:
			builder.setIcon(android.R.drawable.stat_sys_warning)
					.setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.ble_lock_error))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		// Same message as the battery-critical dialog but not cancelable; handleBatteryStatus
		// shows it for status 0x06.
		case DIALOG_BATTERY_DEAD:
			builder.setIcon(android.R.drawable.stat_sys_warning)
					.setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.battery_critical))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		// Shown by handleBatteryStatus for status 0x08.
		case DIALOG__SECURITY_DOOR_NOTIFICATION:
			builder.setIcon(android.R.drawable.stat_sys_warning)
					.setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.security_door_notification))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles both broadcasts that doDiscovery and doDiscoveryAfterBLE register: found
			// devices are checked against stored locks, and the end of discovery restores the idle
			// UI.
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Filled from the device name and address, but only the address is passed on to
				// getDeviceOwner.
				BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
				if (device != null) {
					if (device.getName() != null) {
						// A device with no name leaves the battery status unset.
						if (device.getName().contains(BATTERY_NORMAL)) {
							deviceInfo.setBatterySatus("Normal");
						} else if (device.getName().contains(BATTERY_LOW)) {
							deviceInfo.setBatterySatus("Low");
						}
					}
					deviceInfo.setAddress(device.getAddress());
					// Classic discovery passes both address prefixes to getDeviceOwner's check,
					// while the LE callback forwards only one of them.
					getDeviceOwner(device.getAddress(), context);
				} else {
					EventLog.add("The device found is null");
				}
				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// Counts rows from both the LE and the classic phase when choosing the found or
				// missing title.
				progress.setVisibility(View.INVISIBLE);
				searchButton.setEnabled(true);
				searchButton.setText(R.string.search_lock);
				if (lockConsumers.size() > 0) {
					searchTitle.setText(R.string.found_locks);
				} else {
					searchTitle.setText(R.string.missing_locks);
				}
			}
		}
	};

	/**
	 * Runs a firmware upgrade with two progress phases. A horizontal dialog follows transfer
	 * progress up to 1000; at 1000 an indeterminate second-phase dialog replaces it. The
	 * callback's success or failure closes it with an alert. Either outcome is reported through
	 * sendFirmwareUpgradeReport along with any log entries received.
	 */
	private void upgradeToRecomendedVersion(final Lock lockInfo) {
		final ProgressDialog firmwareUpgradeDialog = new ProgressDialog(
				FindlockAndBleActivity.this);
		final AlertDialog firmwareUpgradeAlertDialog = new AlertDialog.Builder(
				FindlockAndBleActivity.this).create();
		final ProgressDialog firmwareUpgradeDialogSecondPhase = new ProgressDialog(
				FindlockAndBleActivity.this);

		runOnUiThread(new Runnable() {
			public void run() {

				firmwareUpgradeDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				firmwareUpgradeDialog
						.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
				firmwareUpgradeDialog
						.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_MESSAGE));
				firmwareUpgradeDialog.setCancelable(false);
				// The callback's progress uses the same 0 to 1000 scale; reaching 1000 switches to
				// the second phase.
				firmwareUpgradeDialog.setMax(1000);
				if (isActivityVisible) {
					firmwareUpgradeDialog.show();
				}
			}
		});
		lockInfo.upgradeToRecommendedFirmware(session(),
				SttLockConnector.getInstance(),
				new LockUpgradeCallback() {
					// An empty array, so popLogEntries never returns null even if no log has
					// arrived.
					final LogEntry[] EMPTY_LOG_ENTRY_ARRAY = new LogEntry[0];
					private LogEntry[] logEntries = EMPTY_LOG_ENTRY_ARRAY;

					@Override
					public void onFirmwareUpgradeSuccess(
							final FirmwareVersion targetFirmwareVersion) {
						EventLog.add("MENU_UNLOCK: GUI: upgradeToRecommendedFirmware: onFirmwareUpgradeSuccess: lockInfo.getInstalledVersion(): "
								+ lockInfo.getInstalledVersion());
						// Refreshes the installed version on the lock object, logs it before and
						// after, and stores it for the lock address.
						lockInfo.setInstalledVersions2();
						EventLog.add("MENU_UNLOCK: GUI: upgradeToRecommendedFirmware: onFirmwareUpgradeSuccess: lockInfo.getInstalledVersion(): "
								+ lockInfo.getInstalledVersion());

						LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
						lis.updateInstalledVersion(lockInfo.lockAddress, lockInfo.getInstalledVersion());
						EventLog.add("MENU_UNLOCK: GUI: upgradeToRecommendedFirmware: onFirmwareUpgradeSuccess");
						// The success report carries a new Lock built from the upgraded one.
						sendFirmwareUpgradeReport(targetFirmwareVersion, new Lock(lockInfo), true);
					}

					@Override
					public void onProgressChanged(int progress) {
						EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onProgressChanged: "+ progress);
						firmwareUpgradeDialog.setProgress(progress);

						// At 1000 the first dialog is dismissed, and the second-phase dialog is
						// shown on the UI thread only while the activity is visible.
						if (progress >= 1000) {
							firmwareUpgradeDialog.dismiss();
							runOnUiThread(new Runnable() {
								public void run() {
									firmwareUpgradeDialogSecondPhase
											.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
									firmwareUpgradeDialogSecondPhase
											.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_MESSAGE_2));
									firmwareUpgradeDialogSecondPhase
											.setCancelable(false);
									if (isActivityVisible) {
										firmwareUpgradeDialogSecondPhase.show();
									}
								}
							});
						}

					}

					@Override
					public void onFirmwareUpgradeFailure(
							final FirmwareVersion targetFirmwareVersion,
							final int errorCode) {
						runOnUiThread(new Runnable() {
							public void run() {
								// dismiss the dialog
								if (isActivityVisible) {
									firmwareUpgradeDialog.dismiss();

								}
							}
						});
						// Unlike the success path, the failure report carries the original lock
						// object.
						final Lock finalLockCopy = lockInfo;
						sendFirmwareUpgradeReport(targetFirmwareVersion,
								finalLockCopy, false);

						EventLog.add("ERROR with errorCode: " + errorCode);
						runOnUiThread(new Runnable() {
							public void run() {
								// The second-phase dialog is dismissed whether or not it was
								// shown, then the error alert is prepared.
								firmwareUpgradeDialogSecondPhase.dismiss();
								firmwareUpgradeAlertDialog
										.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
								firmwareUpgradeAlertDialog
										.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_ERROR));
								firmwareUpgradeAlertDialog.setButton(
										getText(R.string.button_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
								if (isActivityVisible) {
									firmwareUpgradeAlertDialog.show();
								}
							}
						});
					}

					// Separate from onFirmwareUpgradeSuccess; this callback only swaps the
					// second-phase dialog for the success alert. Its parameter hides the outer
					// lockInfo.
					@Override
					public void onSuccess(final Lock lockInfo) {
						EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onSuccess: "
								+ lockInfo.lockAddress);
						runOnUiThread(new Runnable() {
							public void run() {
								firmwareUpgradeDialogSecondPhase.dismiss();
								firmwareUpgradeAlertDialog
										.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
								firmwareUpgradeAlertDialog
										.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_SUCCESS));
								firmwareUpgradeAlertDialog.setButton(
										getText(R.string.button_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
								if (isActivityVisible) {
									firmwareUpgradeAlertDialog.show();
								}
							}
						});
					}

					@Override
					public void onLogReceived(LogEntry[] logEntries) {
						EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onLogReceived");
						// Keeps only the latest batch; a later call replaces an earlier one.
						this.logEntries = logEntries;
					}

					// Returns the stored entries and resets to the empty array, so each batch is
					// sent once. For example, after three entries arrive the first pop returns
					// three and the next returns none.
					public LogEntry[] popLogEntries() {
						LogEntry[] entries = this.logEntries;
						this.logEntries = EMPTY_LOG_ENTRY_ARRAY;
						return entries;
					}
					
					// Sends the report through the session's facade together with the personnel id
					// and the entries taken by popLogEntries.
					public void sendFirmwareUpgradeReport(FirmwareVersion targetFirmwareVersion, Lock lockCopy, boolean upgradeSuccess) {
						EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: sendFirmwareUpgradeReport: " + targetFirmwareVersion);
						session().getDm80Facade()
								.send(new FirmwareUpgradeReport(targetFirmwareVersion,
										lockCopy, upgradeSuccess, popLogEntries(),
										session().getPersonnelId()));
					}
				});
	}

	/**
	 * Handles the result of a BLE lock operation started with
	 * LockChainActivity.
	 **/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK calls handleBatteryStatus with errorOperation 0 and errorCode 1.
		// RESULT_CANCELED passes errorOperation 1 with the "ResultCode" extra. Either way only
		// BLE_LOCK results carrying a "Lock" extra are acted on.
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == BLE_LOCK && data != null) {
				BleConfigurationValues batteryObject = (BleConfigurationValues) data
						.getSerializableExtra(LockChainActivity.BATTERY_OBJECT);
				int typeofOperation = data.getIntExtra(
						LockChainActivity.OPERATION_LOCK, 0);
				// The lock is read back from the result intent; without it the result is ignored.
				Lock lock = (Lock) data.getSerializableExtra("Lock");
				if (lock != null) {
					String address = lock.lockAddress;
					handleBatteryStatus(lock, batteryObject, address,
							typeofOperation, 0, 1);
				}
			}
			break;
		case RESULT_CANCELED:
			if (requestCode == BLE_LOCK && data != null) {
				BleConfigurationValues batteryObject = (BleConfigurationValues) data
						.getSerializableExtra(LockChainActivity.BATTERY_OBJECT);
				// Defaults to -1 when LockChainActivity sent no code.
				int errorCode = data.getIntExtra("ResultCode", -1);
				if (batteryObject != null) {
					EventLog.add(batteryObject.toString());
				}
				int typeofOperation = data.getIntExtra(
						LockChainActivity.OPERATION_LOCK, 0);
				Lock lock = (Lock) data.getSerializableExtra("Lock");
				if (lock != null) {
					String address = lock.lockAddress;
					handleBatteryStatus(lock, batteryObject, address,
							typeofOperation, 1, errorCode);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);

		// A long press on MENU is consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			handled = true; // return true (no further processing)
		}
		return handled;
	}

	/**
	 * True from scanLeDevice(true) until the MyHandler timer or scanLeDevice(false); stopScan
	 * checks it before stopping the LE scan.
	 */
	private boolean mScanning;
	/**
	 * Length in milliseconds of the LE scan before classic discovery takes over.
	 */
	private static final long SCAN_PERIOD = 1000;
	/**
	 * Created with the activity and used by scanLeDevice to post the delayed handover to classic
	 * discovery.
	 */
	private final MyHandler myHandler = new MyHandler(this);

	/**
	 * Holds only a weak reference, so a pending delayed message does not keep a destroyed
	 * activity; if the activity is gone, the message is dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<FindlockAndBleActivity> mActivity;
		private final static int CANCEL_DISCOVERY = 4;

		public MyHandler(FindlockAndBleActivity activity) {
			mActivity = new WeakReference<FindlockAndBleActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FindlockAndBleActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
				case CANCEL_DISCOVERY:
					// The LE scan period is over; continue with classic discovery
					theActivity.mScanning = false;
					theActivity.mBtAdapter.stopLeScan(theActivity.mLeScanCallback);
					EventLog.add("CANCEL_DISCOVERY");
					
					// Classic discovery follows even if the LE scan found locks, and its finished
					// broadcast is what restores the idle UI.
					theActivity.doDiscoveryAfterBLE();
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}

		}
	}

	/**
	 * With true it starts the LE scan and schedules CANCEL_DISCOVERY after SCAN_PERIOD. With false
	 * it stops the scan and leaves any pending message in place.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mScanning = true;
			mBtAdapter.startLeScan(mLeScanCallback);
			Message msg = myHandler.obtainMessage(MyHandler.CANCEL_DISCOVERY);
			myHandler.sendMessageDelayed(msg, SCAN_PERIOD);
		} else {
			mScanning = false;
			mBtAdapter.stopLeScan(mLeScanCallback);
		}

	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			// Empty scan records are ignored. Only addresses containing one prefix are forwarded,
			// and any exception is dropped so one bad result does not stop the scan.
			if (scanRecord.length > 0) {
				try {
					if (device != null) {
						if (device.getAddress() != null
								&& device.getAddress().indexOf("18:E2:88") != -1) {
							// The scan callback is not guaranteed to run on the UI thread, and
							// getDeviceOwner changes the adapter's data, so the lookup is posted
							// there.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getDeviceOwner(device.getAddress(),
											FindlockAndBleActivity.this);
								}
							});

						}
					}
				} catch (Exception exc) {
					// dont do anything
				}
			}

		}
	};

	/**
	 * Applies a LockChainActivity result. operation 1 means open and any other value close;
	 * errorOperation 0 means success. On success the visit's locked state is set and the phone
	 * vibrates, once for open or in a pattern for close. Battery data goes into the visit and the
	 * consumer's lock. A lock message is sent when battery data exists, then the method either
	 * navigates or picks an error dialog.
	 */
	private void handleBatteryStatus(Lock lockInfo, BleConfigurationValues batteryObject,
			String address, int operation, int errorOperation, int errorCode) {
		boolean isADeadBattery = false;
		boolean lowbatteryDetected = false;
		Visit visit = session().getActiveVisit();
		// 0 for open and 1 for close; it is passed to sendLockMessage.
		int alarm = 0;
		// operation 1 = open lock, otherwise close lock
		if (operation == 1) {
			alarm = 0;
		} else {
			alarm = 1;
		}

		if (errorOperation == 0) {
			if (operation == 1) {
				if (visit != null) {
					visit.setLocked(false);
				}

				if (mVibrator != null)
					mVibrator.vibrate(600);
			} else {
				if (visit != null) {
					visit.setLocked(true);
				}

				if (mVibrator != null)
					mVibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
			}

		}

		if (visit != null) {
			visit.consumer.mainLock = true;
		}

		if (batteryObject != null) {
			int volts_message = batteryObject.batteryVoltage_mv;
			if (visit != null) {
				visit.visitLockBatteryLevel = volts_message;
			}
			// battery_state 1 or 2 marks low battery and 3 a dead one; any other value sets
			// neither flag.
			if (batteryObject.battery_state == 1
					|| batteryObject.battery_state == 2) {
				lowbatteryDetected = true;

			} else if (batteryObject.battery_state == 3) {
				isADeadBattery = true;
			}

			if (visit != null) {
				getLockInfo(visit.consumer).batteryStatus = ""
						+ batteryObject.batteryVoltage_mv;
			}

		}

		if (errorOperation == 0 && visit != null) {
			// For example, a visit level of 2900 against a stored level of 2800 sets mainLockValue
			// to 1 on the visit and the consumer and saves it; equal levels change nothing.
			if (visit.visitLockBatteryLevel > getLockInfo(visit.consumer).batteryLevel) {
				visit.mainLockValue = 1;
				visit.consumer.mainLockValue = 1;
				PersonInfoStorage pis = new PersonInfoStorage(
						getApplicationContext());
				pis.setMainLockValue(visit.consumer);
			}
		}

		if (batteryObject != null) {
			lockInfo.sendLockMessage(batteryObject, alarm, errorOperation, session());
		}

		if (errorOperation == 0) {
			
			if (operation == 1) {
				// After an open, only locks that are neither med nor ace gate go on to the alarm
				// or visit screen; a close never leads to another screen.
				if (!lockInfo.isMedLock() && !lockInfo.isAceGate()) {
					if (session().getSettings().isAlarmMode()
							&& !session().getSettings().isActionMode()) {
						Intent alarmLockintent = new Intent(
								FindlockAndBleActivity.this,
								AlarmLockActivity.class);
						session().setActiveVisit(visit);
						startActivity(alarmLockintent);
					} else {
						visit.setLocked(false);
						session().setActiveVisit(visit);
						Intent intent = new Intent(FindlockAndBleActivity.this,
								VisitActivity.class);
						intent.putExtra(LOW_BATT, lowbatteryDetected);
						startActivity(intent);
					}
				}
			}

			// After success a med lock leaves this activity open, while any other lock finishes
			// it.
			if (!lockInfo.isMedLock())
				finish();
		} else {
			try {
				// Dialogs are tried in order: dead battery, low battery, errorCode 0 or 2, status
				// 0x06, 0x08, any other positive status, then -1. For example, a cancel with code
				// -1 and status 0x08 shows the security-door notice. An exception in this chain is
				// caught and then no dialog appears.
				if (isADeadBattery) {
					showDialog(DIALOG_BATTERY_CRITICAL);
				} else if (lowbatteryDetected) {
					showDialog(DIALOG_BATTERY_CHANGE);
				} else if (errorCode == 0 || errorCode == 2) {
					showDialog(DIALOG_KEYS_EXPIRED);
				} else if(batteryObject.status == 0x06){
					showDialog(DIALOG_BATTERY_DEAD);
				}
				else if(batteryObject.status == 0x08){
					showDialog(DIALOG__SECURITY_DOOR_NOTIFICATION);
				}
				else if (batteryObject.status > 0x00) {
					showDialog(DIALOG_BLE_LOCK_ERROR);
				} else if (batteryObject.status == -1) {
					showDialog(DIALOG_BLE_COMMUNICATION_ERROR);
				}

			} catch (Exception exc) {
				// Don't care.
			}
		}

	}

	/**
	 * Used for device types 8 and 9. It stops both scans before LockChainActivity takes over
	 * Bluetooth with operation 1, and the result returns through onActivityResult.
	 */
	public void openMedLock(Lock lockInfo) {
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			showDialog(DIALOG_BLE_COMMUNICATION_ERROR);
		}else{
		stopScan();
		Intent intent = new Intent(FindlockAndBleActivity.this,
				LockChainActivity.class);
		intent.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, lockInfo.lockAddress);
		// 1 = open the lock
		intent.putExtra(LockChainActivity.OPERATION_LOCK, 1);
		intent.putExtra("Lock", lockInfo);
		startActivityForResult(intent, BLE_LOCK);
		}
	}

	/**
	 * Same as openMedLock but with operation 2, so handleBatteryStatus treats the result as a
	 * close.
	 */
	public void closeMedLock(Lock lockInfo) {
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			showDialog(DIALOG_BLE_COMMUNICATION_ERROR);
		}else{
		stopScan();
		Intent intent = new Intent(FindlockAndBleActivity.this,
				LockChainActivity.class);
		intent.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, lockInfo.lockAddress);
		// 2 = close the lock
		intent.putExtra(LockChainActivity.OPERATION_LOCK, 2);
		intent.putExtra("Lock", lockInfo);
		startActivityForResult(intent, BLE_LOCK);
		}
	}

	/**
	 * Stops the LE scan when mScanning says one was started, then any classic discovery.
	 */
	private void stopScan() {
		if (mScanning) {
			mBtAdapter.stopLeScan(mLeScanCallback);
		}
		if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
			EventLog.add("*********isdiscovering");
			mBtAdapter.cancelDiscovery();
		}
	}

	/**
	 * List adapter showing the found locks and their consumers.
	 */
	private class LockAdapter extends ArrayAdapter<LockUserInfo> {
		/**
		 * The same vector as lockConsumers, so rows follow the activity's list after each
		 * notifyDataSetChanged.
		 */
		private Vector<LockUserInfo> items;

		public LockAdapter(Context context, int textViewResourceId,
				Vector<LockUserInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/**
		 * Reuses convertView when given one. Each row is tagged with its LockUserInfo for
		 * onItemClick, gets fresh button listeners bound to that entry, and sets its visibility by
		 * lock type.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.locklistlayout, null);
			}
			final LockUserInfo lockUserInfo = items.get(position);
			if (lockUserInfo != null) {
				v.setTag(lockUserInfo);
				TextView lockText = (TextView) v.findViewById(R.id.locktext);
				ImageView lockIcon = (ImageView) v.findViewById(R.id.lockicon);
				TextView lockName = (TextView) v.findViewById(R.id.lockname);
				TextView lockDescription = (TextView) v.findViewById(R.id.lock_description);
				Button unlock = (Button) v.findViewById(R.id.unlock);
				unlock.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Types 8 and 9 go through LockChainActivity via openMedLock; any other
						// type is unlocked directly by openGateLock.
						if (lockUserInfo.lockInfo.deviceType == 8) {
							EventLog.add("FindLockActivity openMedLock");
							openMedLock(new Lock(lockUserInfo.lockInfo));
						} else if (lockUserInfo.lockInfo.deviceType == 9) {
							EventLog.add("FindLockActivity openAceGate");
							openMedLock(new Lock(lockUserInfo.lockInfo));
						} else {
							EventLog.add("FindLockActivity openGateLock");
							openGateLock(lockUserInfo.lockInfo);
						}
					}
				});

				// The close button is made visible only for device type 8.
				Button lock = (Button) v.findViewById(R.id.lock);
				lock.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						EventLog.add("FindLockActivity close medLock");
						closeMedLock(new Lock(lockUserInfo.lockInfo));
					}
				});

				if (lockUserInfo.lockInfo != null) {
					// Type 8 shows the consumer name, a fixed label and both buttons. A gate shows
					// the consumer address in bold with only the unlock button. Other locks hide
					// both buttons and show an icon plus either the ongoing-visit label with the
					// name or the name alone in bold; these rows are opened by tapping the row.
					if (lockUserInfo.lockInfo.deviceType == 8) {
						lockName.setText(lockUserInfo.consumer.getName());
						lockName.setVisibility(View.VISIBLE);
						lockText.setText("Carelock Med");
						lockText.setVisibility(View.VISIBLE);
						unlock.setVisibility(View.VISIBLE);
						lock.setVisibility(View.VISIBLE);
					} else if (Gate.isGate(lockUserInfo.lockInfo)) {
						lockText.setText(lockUserInfo.consumer.address);
						lockText.setTypeface(Typeface.DEFAULT_BOLD);
						unlock.setVisibility(View.VISIBLE);
						lockIcon.setVisibility(View.INVISIBLE);
						lockName.setVisibility(View.INVISIBLE);
						lock.setVisibility(View.GONE);
					} else {
						unlock.setVisibility(View.INVISIBLE);
						lock.setVisibility(View.GONE);

						// mainLockValue 0 selects one icon and any other value the other.
						if (lockUserInfo.consumer.mainLockValue == 0) {
							lockIcon.setImageResource(R.drawable.lock32test);
						} else {
							lockIcon.setImageResource(R.drawable.yellowlock);
						}
						lockIcon.setVisibility(View.VISIBLE);
						if (lockUserInfo.hasStartedVisit) {
							lockName.setVisibility(View.VISIBLE);
							lockName.setText(lockUserInfo.consumer.getName());
							lockText.setText(R.string.ongoing_visit);
							lockText.setTypeface(Typeface.DEFAULT);
						} else {
							lockName.setVisibility(View.INVISIBLE);
							lockText.setText(lockUserInfo.consumer.getName());
							lockText.setTypeface(Typeface.DEFAULT_BOLD);
						}
					}
					//populate the description of the lock if available
					if(!TextUtils.isEmpty(lockUserInfo.lockInfo.description)){
						// An empty description uses GONE instead, so the row's layout collapses.
						lockDescription.setText(lockUserInfo.lockInfo.description);
						lockDescription.setVisibility(View.VISIBLE);
					}else{
						lockDescription.setVisibility(View.GONE);
					}
				}
			}
			return v;
		}
	}

}
