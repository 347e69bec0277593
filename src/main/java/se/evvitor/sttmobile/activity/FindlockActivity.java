/*
 * Scans for nearby Bluetooth locks, matches each found address to a service consumer and lists the
 * matches. Tapping a row opens that consumer's planned visits, or unlocks at once as an unplanned
 * visit; gate rows have their own unlock button instead. Discovery starts from the search button,
 * or from onResume when the launching intent asked for it. mReceiver passes each found address
 * through getDeviceOwner into addDeviceToUI, which appends to lockConsumers, the Vector that
 * LockAdapter renders. Unlock results come back through LockCommandCallback and raise dialogs by
 * showDialog id, with mUserInfo and mLock carrying the clicked row or lock to the dialog button
 * that acts on it; isActivityVisible keeps most dialogs from opening while the screen is paused.
 */
package se.evvitor.sttmobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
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
import java.util.Iterator;
import java.util.Vector;

import se.evvitor.sttmobile.R;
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

public class FindlockActivity extends SttMobileLockActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; every id, including 20 to
	 * 22 below, must be distinct or two cases would collide.
	 */
	private static final int DIALOG_UPGRADE_LOCK = 1;
	private static final int DIALOG_BATTERY_CHANGE = 2;
	private static final int DIALOG_BATTERY_CRITICAL = 3;
	/**
	 * Substrings looked for in a discovered device's Bluetooth name to tag its battery status;
	 * whether the device counts as a lock is decided by its address in getDeviceOwner, not by
	 * these.
	 */
	private static final String BATTERY_NORMAL = "nSTT";
	private static final String BATTERY_LOW = "lSTT";
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	/**
	 * Intent extra key under which the unplanned-visit path passes the lock's low-battery flag to
	 * VisitActivity.
	 */
	public static String LOW_BATT = "BatteryLow";

	private static final int DIALOG_KEYS_EXPIRED = 20;
	private static final int DIALOG_LOCK_COMMUNICATION_ERROR = 21;
	private static final int DIALOG_KEYS_EXPIRED_NO_INTERNET = 22;


	Button searchButton;
	ProgressBar progress;
	TextView searchTitle;
	private NfcIntentHandler nfc;
	/**
	 * Backing list for the list view, handed by reference to LockAdapter, so every change here
	 * must be followed by notifyDataSetChanged.
	 */
	private Vector<LockUserInfo> lockConsumers = new Vector<LockUserInfo>();
	LockAdapter lockAdapter;
	ListView lockItemListView;
	private BluetoothAdapter mBtAdapter;
	/**
	 * Lock from the last gate unlock, kept so the Yes button of DIALOG_UPGRADE_LOCK can upgrade it
	 * later.
	 */
	private Lock mLock = null;
	Vibrator mVibrator;
	/**
	 * One-shot flag from the launching intent; onResume starts a search once and then clears it.
	 */
	boolean mValue = false;
	/**
	 * Set true in onResume and false in onPause; asynchronous callbacks check it before showing
	 * dialogs.
	 */
	boolean isActivityVisible = false;

	/**
	 * Row waiting for the user to confirm DIALOG_BATTERY_CHANGE before its lock is opened.
	 */
	private LockUserInfo mUserInfo = null;
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		TitleBarHelper.registerContentAndCustomTitle(R.layout.locklayout, this, session());
		// Foreground NFC dispatch is enabled in onResume and disabled in onPause, so it is active
		// only while this screen is in front.
		nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_NFC_TAG_VIEWER, true);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		Intent intent = getIntent();
		if (intent != null) {
			// A plain launch without the extra defaults to false and waits for the search button.
			mValue = intent.getBooleanExtra("start_search", false);
		}
		lockItemListView = (ListView) findViewById(R.id.testList);
		searchTitle = (TextView) findViewById(R.id.titleLayout);
		progress = (ProgressBar) findViewById(R.id.scanning_progress);
		searchButton = (Button) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(this);
		// The adapter gets the same Vector instance as lockConsumers, not a copy.
		lockAdapter = new LockAdapter(this, R.layout.locklistlayout, lockConsumers);
		lockItemListView.setAdapter(lockAdapter);
		lockItemListView.setOnItemClickListener(this);
		// May be null on a device without Bluetooth; onDestroy and onItemClick check for that
		// before cancelling discovery.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearDevices();

		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		// Unregister broadcast listeners; they are only registered once a search has been started
		try {
			// Android throws IllegalArgumentException for a receiver that was never registered,
			// which is the case when no search ran; it is ignored here.
			this.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Cancels any running scan, empties the list, registers mReceiver, puts the UI into its
	 * scanning state and starts discovery. The ACTION_DISCOVERY_FINISHED branch of mReceiver
	 * undoes the UI changes.
	 */
	private void doDiscovery() {
		if (mBtAdapter.isDiscovering()) {
			EventLog.add("*********isdiscovering");
			mBtAdapter.cancelDiscovery();
		}

		// Remove all old devices
		clearDevices();

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered for both actions; onReceive tells them apart by the
		// intent action.
		this.registerReceiver(mReceiver, filter);
		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		searchTitle.setText(R.string.searches_locks);
		progress.setVisibility(ProgressBar.VISIBLE);
		// Disabled so no second search can start until the finished broadcast re-enables it.
		searchButton.setEnabled(false);
		searchButton.setText(R.string.progress_scanning);
		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}

	private void clearDevices() {
		this.lockConsumers.clear();
		lockAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds one row per found lock owner. A gate is deduplicated by lock address, any other lock by
	 * consumer, so a consumer whose two ordinary locks are both found still gets one row, holding
	 * the first lock added. hasStartedVisit records whether any planned visit of the consumer is
	 * already started and decides the row's "ongoing visit" text.
	 */
	private void addDeviceToUI(ServiceConsumer consumer, LockInfo lockInfo) {
		boolean hasStartedVisit = false;
		Vector<Visit> plannedVisits = session().getVisitHandler().findPlannedVisitsByPersonInfo(consumer);
		// check if started visit
		Iterator<Visit> iter = plannedVisits.iterator();
		while (iter.hasNext()) {
			Visit v = iter.next();
			if (v.isStarted()) {
				EventLog.add("Found a started visit");
				hasStartedVisit = true;
				break;
			}
		}

		// check if device is already in list
		boolean found = false;
		// Gates are compared by address because one gate can serve several consumers, and each may
		// hold its own LockInfo object for it.
		if (Gate.isGate(lockInfo))
		{
			// do not use lockInfo.equals because same lock might appear as different lock objects
			for (Iterator<LockUserInfo> iterator = lockConsumers.iterator(); iterator.hasNext();) {
				LockUserInfo lockUserInfo = iterator.next();
				if (lockUserInfo.lockInfo.address.equals(lockInfo.address))
				{
					found = true;
					break;
				}
			}

		}
		else {

			for (Iterator<LockUserInfo> iterator = lockConsumers.iterator(); iterator.hasNext();) {
				LockUserInfo lockUserInfo = iterator.next();
				if (lockUserInfo.consumer.equals(consumer))
				{
					found = true;
					break;
				}
			}
		}

		// Duplicates are dropped, so a row keeps the LockInfo and started-visit state from its
		// first match.
		if (!found) {
			LockUserInfo info = new LockUserInfo(consumer, lockInfo, hasStartedVisit);
			this.lockConsumers.add(info);
			lockAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventLog.add("FindLockActivity visible");
		isActivityVisible = true;
		session().setTagViewActive(false);
		nfc.enableForeground();
		if (mValue) {
			doDiscovery();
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

	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothDeviceInfo info = new BluetoothDeviceInfo();
				if (device != null) {
					if (device.getName() != null) {
						// The normal marker is checked first; a name with neither marker leaves
						// the status unset.
						if (device.getName().contains(BATTERY_NORMAL)) {
							info.setBatterySatus("Normal");
						} else {
							if (device.getName().contains(BATTERY_LOW)) {
								info.setBatterySatus("Low");
							}
						}
					}

					info.setAddress(device.getAddress());
					// Only the address decides what happens next; getDeviceOwner ignores devices
					// that are not locks.
					getDeviceOwner(device.getAddress(), context);

				} else {
					EventLog.add("The device found is null");
				}
			}
			// When discovery is finished, change the Activity title
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Restores the idle UI, and the title reports whether any row was added during
				// this scan.
				progress.setVisibility(ProgressBar.INVISIBLE);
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
	 * Only addresses starting with one of the two prefixes are treated as locks; other devices are
	 * logged and dropped. Stored LockInfo records for the address are tried first, each resolved
	 * to its owning consumer. Only when none is found does the code search planned visits for a
	 * consumer lock with the same address.
	 */
	private void getDeviceOwner(String address, Context context) {
		EventLog.add("adress: " + address);
		if (address.startsWith("00:02:5B") || address.startsWith("18:E2:88")) {
			EventLog.add("Found lock: " + address);
			ServiceConsumer sc;
			Vector<LockInfo> lockInfoVector = null;
			LockInfoStorage lis;

			try {

				EventLog.add("Trying to find lock in db");
				lis = new LockInfoStorage(context);
				// Any storage error leaves lockInfoVector null, which sends the lookup to the
				// planned-visit fallback below.
				lockInfoVector = LockInfoStorage.getVectorLockInfoFromCursor(lis.getLockInfoByAddress(address));
			} catch (Exception e) {
				EventLog.add("Error while trying to retrieve lock: " + e.getMessage());
				EventLog.add("Stacktrace: " + e.getStackTrace());
			}
			if (lockInfoVector == null || lockInfoVector.size() < 1) {
				EventLog.add("No lock found in db");
				// Check if lock is matched to person (visit) in visit planner
				try {
					Vector<PersonnelActivity> plannedActivities = session().getVisitHandler().getPlannedActivities();
					if (plannedActivities != null && plannedActivities.size() > 0) {
						Iterator<PersonnelActivity> iter = plannedActivities.iterator();
						while (iter.hasNext()) {
							PersonnelActivity pa = iter.next();
							// Only Visit entries among the planned activities carry a consumer
							// with locks.
							if (pa instanceof Visit) {
								Visit visit = (Visit) pa;
								if (visit.consumer != null && visit.consumer.locks != null) {
									int size = visit.consumer.locks.size();
									if (visit.consumer.locks.size() > 0) {
										for (int i = 0; i < size; i++) {
											// Every matching lock of every visit is offered;
											// addDeviceToUI collapses repeated consumers into one
											// row.
											if (visit.consumer.locks.get(i).address.equals(address)) {
												addDeviceToUI(visit.consumer, visit.consumer.locks.get(i));
											}
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}

			} else {
				for (int i = 0; i < lockInfoVector.size(); i++) {
					// Reset on each pass so a failed lookup never reuses the previous record's
					// consumer.
					sc = null;
					try {
						sc = lockInfoVector.elementAt(i).getPerson(context);
					} catch (Exception e) {
						EventLog.add("Error while trying to retrieve Consumer for Lock: " + e.getMessage());
						EventLog.add("Stacktrace: " + e.getStackTrace());
					}
					if (sc != null) {
						// The record is attached to the consumer before the row is built, so the
						// row's consumer carries this lock when it is clicked.
						sc.addLock(lockInfoVector.elementAt(i));
						addDeviceToUI(sc, lockInfoVector.elementAt(i));
					} else {
						EventLog.add("No consumer for this lock found");
					}
				}
			}
		}
	}

	/**
	 * Registered only on the search button, so every click starts a fresh scan.
	 */
	public void onClick(View v) {
		EventLog.add("onClick doDiscovery");
		doDiscovery();
	}

	/**
	 * Reads the row data from the view tag that LockAdapter.getView sets. A consumer with planned
	 * visits goes to LockVisitsActivity, serialized under "myObject", and this screen finishes.
	 * Without planned visits the lock opens as an unplanned visit. When mainLockValue is 0 the row
	 * is parked in mUserInfo and a battery warning must be confirmed first.
	 */
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		// Stop any ongoing discovery
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		Object object = view.getTag();

		if (object != null && object instanceof LockUserInfo) {
			LockUserInfo info = (LockUserInfo) object;
			Vector<Visit> plannedVisits = session().getVisitHandler().findPlannedVisitsByPersonInfo(info.consumer);
			if (plannedVisits == null || plannedVisits.size() <= 0) {
				EventLog.add(" FindlockActivity onItemClik openUnplannedVisitLock");

				if (info.consumer.mainLockValue == 0) {
					mUserInfo = info;
					showDialog(DIALOG_BATTERY_CHANGE);

				} else {
					openUnplannedVisitLock(info.consumer);
				}
			} else {
				Intent visitIntent = new Intent(this, LockVisitsActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("myObject", info.consumer);
				visitIntent.putExtras(b);
				EventLog.add("FindlockActivity onItemClik LockVisitsActivity");
				startActivity(visitIntent);
				finish();

			}

		}
	}

	/**
	 * Builds an auto-starting Visit for the consumer and makes it the session's active visit, then
	 * unlocks the consumer's first non-gate lock. On success it records the battery level and
	 * moves to AlarmLockActivity or VisitActivity. On failure it clears the active visit and shows
	 * a dialog chosen by error code.
	 */
	private void openUnplannedVisitLock(final ServiceConsumer consumer) {
		final Visit visit = new Visit();
		if (visit != null) {
			visit.consumer = consumer;
			visit.autoStart = true;
			if (session().getSettings().isAlarmMode() && !session().getSettings().isActionMode()) {
				// Alarm mode without action mode gets an empty visit name; every other mode uses
				// the unplanned-visit title.
				visit.name = "";
			} else {
				visit.name = getText(R.string.title_unplanned_visit).toString();
			}
			visit.presenceVerificationMethod = "STT-LOCK";
		}

		// Set before unlocking so the visit is already active when the callback runs; onFailure
		// clears it again.
		session().setActiveVisit(visit);

		final ProgressDialog unlockDialog = ProgressDialog.show(FindlockActivity.this, "", getText(R.string.ALERT_UNLOCKING), true);
		Lock lock = new Lock(getLockInfo(visit.consumer));
		lock.unlock(session().getUserName(), session().getSttLoginHelper(), true, session(), new LockCommandCallback() {

			public void onSuccess(Lock lockInfo) {
				if (mVibrator != null) {
					mVibrator.vibrate(600);
				}
				visit.consumer.mainLock = true;
				visit.visitLockBatteryLevel = lockInfo.lastBatteryStatus();
				// The lock's reported level is stored as text in the consumer's LockInfo.
				getLockInfo(visit.consumer).batteryStatus = "" + lockInfo.lastBatteryStatus();
				boolean lowBattery = lockInfo.isLowBattery();
				// Example: a stored batteryLevel of 20 and a reported level of 35 sets
				// mainLockValue to 1 and persists it. The row then shows the yellow icon, and
				// onItemClick skips the battery warning. A reported level of 20 or less changes
				// nothing.
				if (visit.visitLockBatteryLevel > getLockInfo(visit.consumer).batteryLevel) {
					visit.mainLockValue = 1;
					visit.consumer.mainLockValue = 1;
					PersonInfoStorage pis = new PersonInfoStorage(getApplicationContext());
					pis.setMainLockValue(visit.consumer);
				}
				if (unlockDialog != null && unlockDialog.isShowing()) {
					try {
						unlockDialog.dismiss();
					} catch (Exception e) {
					}
				}

				// Same mode test as the visit naming above, so an alarm-mode visit always goes to
				// AlarmLockActivity.
				if (session().getSettings().isAlarmMode() && !session().getSettings().isActionMode()) {
					Intent alarmLockintent = new Intent(FindlockActivity.this, AlarmLockActivity.class);
					session().setActiveVisit(visit);
					startActivity(alarmLockintent);
				} else {
					visit.setLocked(false);
					session().setActiveVisit(visit);
					Intent intent = new Intent(FindlockActivity.this, VisitActivity.class);
					intent.putExtra(LOW_BATT, lowBattery);
					startActivity(intent);
				}
				finish();
			}

			// The battery level is recorded even on failure, and all dialog work is posted to the
			// UI thread.
			public void onFailure(Lock lockInfo, int errorCode) {
				visit.visitLockBatteryLevel = lockInfo.lastBatteryStatus();
				runOnUiThread(new Runnable() {
					public void run() {
						// All UI operations must be run on the UI thread.
						if (unlockDialog.isShowing()) {
							try {
								unlockDialog.dismiss();
							} catch (Exception e) {

							}
						}
						// Cleared so a failed unlock leaves no unplanned visit marked as active.
						session().setActiveVisit(null);
						if (isActivityVisible) {
							int i = errorCode;
							showLockFailedDialog(i);
						}
					}
				});
			}

			// Maps the error code to a dialog: 7 to battery critical, 70 to keys expired without
			// internet, 71 to keys expired, any other code to the communication error.
			private void showLockFailedDialog(int errorCode) {
				if (errorCode == 7)
				{
					FindlockActivity.this.showDialog(DIALOG_BATTERY_CRITICAL);
				} else if (errorCode == 70)
				{
					if (isActivityVisible) {
						FindlockActivity.this.showDialog(DIALOG_KEYS_EXPIRED_NO_INTERNET);
					}
				} else if (errorCode == 71)
				{
					if (isActivityVisible) {
						FindlockActivity.this.showDialog(DIALOG_KEYS_EXPIRED);
					}

				} else if (isActivityVisible) {
					FindlockActivity.this.showDialog(DIALOG_LOCK_COMMUNICATION_ERROR);
				}
			}
		});
	}

	/**
	 * Unlocks a gate from its row button without creating a visit. On success it vibrates, then
	 * either finishes or, when an upgrade is recommended, keeps the lock in mLock and offers the
	 * upgrade. On failure it shows an alert whose OK button offers the same upgrade.
	 */
	private void openGateLock(LockInfo lockInfo) {
		// Stop any ongoing discovery before connecting to the lock
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		final ProgressDialog unlockDialog = ProgressDialog.show(FindlockActivity.this, "", getText(R.string.ALERT_UNLOCKING), true);

		Lock lock = new Lock(lockInfo);
		lock.unlock(session().getUserName(), session().getSttLoginHelper(), true, session(), new LockCommandCallback() {
			public void onSuccess(Lock lockInfo) {
				if (mVibrator != null) {
					mVibrator.vibrate(600);
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// All UI operations must be run on the UI thread.
						if (unlockDialog.isShowing()) {
							try {
								unlockDialog.dismiss();
							} catch (Exception e) {
							}
						}
						if (lock.isUpgradeRecommended()) {
							FindlockActivity.this.mLock = lockInfo;
							if (isActivityVisible) {
								FindlockActivity.this.showDialog(DIALOG_UPGRADE_LOCK);
							}
						} else {
							finish();
						}

					}
				});
			}

			public void onFailure(Lock lockInfo, int errorCode) {
				// Stored on failure too, so the upgrade offered from the failure alert has a lock
				// to work on.
				FindlockActivity.this.mLock = lockInfo;
				runOnUiThread(new Runnable() {
					public void run() {
						// All UI operations must be run on the UI thread.
						if (unlockDialog.isShowing()) {
							try {
								unlockDialog.dismiss();
								// The failure alert appears only if the progress dialog was still
								// showing when the callback arrived.
								showLockFailedDialog();
							} catch (Exception e) {

							}
						}
					}

				});
			}

			private void showLockFailedDialog() {
				AlertDialog alertDialog = new AlertDialog.Builder(FindlockActivity.this).create();
				alertDialog.setTitle(getText(R.string.warning));
				alertDialog.setMessage(getText(R.string.lock_communication_error));
				alertDialog.setButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						if (lock.isUpgradeRecommended()) {
							FindlockActivity.this.showDialog(DIALOG_UPGRADE_LOCK);
						}
					}
				});
				alertDialog.show();
			}
		});
	}

	/**
	 * Returns the first non-gate lock in consumer.locks, or null when the list is null, empty or
	 * holds only gates. Example: [gate, doorA, doorB] gives doorA.
	 */
	private LockInfo getLockInfo(ServiceConsumer consumer) {
		LockInfo lockInfo = null;
		Vector<LockInfo> locks = consumer.locks;
		if (locks != null && locks.size() > 0) {

			for (int i = 0; i < locks.size(); i++) {
				if (!Gate.isGate(locks.get(i))) {
					lockInfo = consumer.locks.get(i);
					break;
				}
			}
		}
		return lockInfo;
	}

	/**
	 * Managed dialogs are created once per id and reused by later showDialog calls, which is why
	 * the button listeners read mLock and mUserInfo at click time rather than capturing them here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
			case DIALOG_UPGRADE_LOCK:
				// Not cancelable, so the user must pick: Yes upgrades mLock, while No closes the
				// screen.
				builder.setMessage(getText(R.string.alert_upgrade_lock_question)).setCancelable(false).setPositiveButton(getText(R.string.button_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (FindlockActivity.this.mLock != null) {
							upgradeToRecomendedVersion(FindlockActivity.this.mLock);
						}
						dialog.cancel();
					}
				}).setNegativeButton(getText(R.string.button_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_BATTERY_CHANGE:
				// Cancelable, so Back dismisses the warning without unlocking; OK continues with
				// the parked row's consumer.
				builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.battery_low_level_continue)).setCancelable(true).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (mUserInfo != null) {
							openUnplannedVisitLock(mUserInfo.consumer);
						}
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;

			// The remaining dialogs only inform the user, and OK just closes them.
			case DIALOG_BATTERY_CRITICAL:
				builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.battery_critical)).setCancelable(true).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;

			case DIALOG_KEYS_EXPIRED:
				builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.key_expired)).setCancelable(false).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;

			case DIALOG_KEYS_EXPIRED_NO_INTERNET:
				builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.key_expired_no_intenet)).setCancelable(false).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;


			case DIALOG_LOCK_COMMUNICATION_ERROR:
				builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.lock_communication_error)).setCancelable(false).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;


		}

		return dialog;
	}

	/**
	 * Runs the firmware upgrade in two phases. A horizontal bar out of 1000 shows the transfer;
	 * when progress reaches 1000 it is replaced by a second-phase dialog, which the final success
	 * or failure callback closes before showing a result alert. Both outcomes send a
	 * FirmwareUpgradeReport that includes any log entries the lock returned.
	 */
	private void upgradeToRecomendedVersion(final Lock lockInfo) {
		final ProgressDialog firmwareUpgradeDialog = new ProgressDialog(FindlockActivity.this);
		final AlertDialog firmwareUpgradeAlertDialog = new AlertDialog.Builder(FindlockActivity.this).create();
		final ProgressDialog firmwareUpgradeDialogSecondPhase = new ProgressDialog(FindlockActivity.this);
		runOnUiThread(new Runnable() {
			public void run() {
				firmwareUpgradeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				firmwareUpgradeDialog.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
				firmwareUpgradeDialog.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_MESSAGE));
				firmwareUpgradeDialog.setCancelable(false);
				// Must match the 1000 threshold in onProgressChanged, where the switch to the
				// second phase happens.
				firmwareUpgradeDialog.setMax(1000);

				if (isActivityVisible) {
					firmwareUpgradeDialog.show();
				}
			}
		});

		lockInfo.upgradeToRecommendedFirmware(session(), SttLockConnector.getInstance(), new LockUpgradeCallback() {
			// Log entries wait here until a report takes them; popLogEntries resets the field to
			// the empty array, so no entry is sent in two reports.
			final LogEntry[] EMPTY_LOG_ENTRY_ARRAY = new LogEntry[0];
			private LogEntry[] logEntries = EMPTY_LOG_ENTRY_ARRAY;


			@Override
			public void onFirmwareUpgradeSuccess(FirmwareVersion recommendedVersion) {
				EventLog.add("MENU_UNLOCK: GUI: upgradeToRecommendedFirmware: onFirmwareUpgradeSuccess: lockInfo.getInstalledVersion(): " + lockInfo.getInstalledVersion());
				// The refreshed installed version is written to LockInfoStorage under the lock's
				// address before the report is sent.
				lockInfo.setInstalledVersions2();
				EventLog.add("MENU_UNLOCK: GUI: upgradeToRecommendedFirmware: onFirmwareUpgradeSuccess: lockInfo.getInstalledVersion(): " + lockInfo.getInstalledVersion());
				LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
				lis.updateInstalledVersion(lockInfo.lockAddress, lockInfo.getInstalledVersion());
				EventLog.add("MENU_UNLOCK: GUI: upgradeToRecommendedFirmware: onFirmwareUpgradeSuccess");
				sendFirmwareUpgradeReport(recommendedVersion, new Lock(lockInfo), true);
			}

			public void onProgressChanged(int progress) {
				EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onProgressChanged: " + progress);

				firmwareUpgradeDialog.setProgress(progress);

				// A value of 1000 or more means the transfer phase is over, so its dialog gives
				// way to the second-phase dialog.
				if (progress >= 1000) {
					firmwareUpgradeDialog.dismiss();

					runOnUiThread(new Runnable() {
						public void run() {
							firmwareUpgradeDialogSecondPhase.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
							firmwareUpgradeDialogSecondPhase.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_MESSAGE_2));
							firmwareUpgradeDialogSecondPhase.setCancelable(false);
							if (isActivityVisible) {
								firmwareUpgradeDialogSecondPhase.show();
							}
						}
					});
				}
			}

			public void onFirmwareUpgradeFailure(final FirmwareVersion recommendedVersion, final int errorCode) {

				runOnUiThread(new Runnable() {
					public void run() {
						// The first-phase dialog is dismissed only while the screen is visible;
						// the second-phase dialog is dismissed in the next block regardless.
						if (isActivityVisible) {
							firmwareUpgradeDialog.dismiss();
						}
					}
				});

				sendFirmwareUpgradeReport(recommendedVersion, lockInfo, false);
				EventLog.add("ERROR with errorCode: " + errorCode);

				runOnUiThread(new Runnable() {
					public void run() {
						firmwareUpgradeDialogSecondPhase.dismiss();

						firmwareUpgradeAlertDialog.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
						firmwareUpgradeAlertDialog.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_ERROR));
						firmwareUpgradeAlertDialog.setButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						if (isActivityVisible) {
							firmwareUpgradeAlertDialog.show();
						}
					}
				});

			}

			public void onSuccess(Lock info) {
				EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onSuccess: " + info.lockAddress);

				runOnUiThread(new Runnable() {
					public void run() {
						firmwareUpgradeDialogSecondPhase.dismiss();

						firmwareUpgradeAlertDialog.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
						firmwareUpgradeAlertDialog.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_SUCCESS));
						firmwareUpgradeAlertDialog.setButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						if (isActivityVisible) {
							firmwareUpgradeAlertDialog.show();
						}
					}
				});
			}

			// Replaces, rather than appends to, any entries received earlier.
			public void onLogReceived(LogEntry[] logEntries) {
				EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onLogReceived");
				this.logEntries = logEntries;
			}

			public LogEntry[] popLogEntries() {
				LogEntry[] logEntries = this.logEntries;
				this.logEntries = EMPTY_LOG_ENTRY_ARRAY;
				return logEntries;
			}

			public void sendFirmwareUpgradeReport(final FirmwareVersion recommendedVersion, final Lock lockInfo, boolean upgradeSucceeded) {
				EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: sendFirmwareUpgradeReport: " + recommendedVersion);
				session().getDm80Facade().send(new FirmwareUpgradeReport(recommendedVersion, lockInfo, upgradeSucceeded, popLogEntries(), session().getPersonnelId()));
			}

		});

	}

	/**
	 * Renders lockConsumers and sets each row's tag to its LockUserInfo for onItemClick. A gate
	 * row shows the consumer's address in bold with a visible unlock button. Any other row shows
	 * an icon chosen by mainLockValue, and the consumer's name either as the main text or beside
	 * the ongoing-visit text when a visit is started.
	 */
	private class LockAdapter extends ArrayAdapter<LockUserInfo> {

		private Vector<LockUserInfo> items;

		public LockAdapter(Context context, int textViewResourceId, Vector<LockUserInfo> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, final View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A recycled convertView is reused, so each branch below must set every view's
				// visibility and text again.
				v = vi.inflate(R.layout.locklistlayout, null);
			}
			final LockUserInfo lockUserInfo = items.get(position);
			if (lockUserInfo != null) {
				v.setTag(lockUserInfo);
				TextView lockText = (TextView) v.findViewById(R.id.locktext);
				ImageView lockIcon = (ImageView) v.findViewById(R.id.lockicon);
				TextView lockName = (TextView) v.findViewById(R.id.lockname);
				Button unlock = (Button) v.findViewById(R.id.unlock);
				// Attached to every row, but the button is visible only on gate rows.
				unlock.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						EventLog.add("FindLockActivity openGateLock");
						openGateLock(lockUserInfo.lockInfo);
					}
				});
				if (lockUserInfo.lockInfo != null) {
					if (Gate.isGate(lockUserInfo.lockInfo)) {
						lockText.setText(lockUserInfo.consumer.address);
						lockText.setTypeface(Typeface.DEFAULT_BOLD);
						unlock.setVisibility(View.VISIBLE);
						lockIcon.setVisibility(View.INVISIBLE);
						lockName.setVisibility(View.INVISIBLE);
					} else {
						unlock.setVisibility(View.INVISIBLE);
						// A mainLockValue of 0 shows lock32test, and any other value shows
						// yellowlock.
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
				}
			}
			return v;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = super.onKeyDown(keyCode, event);

		// Consume long presses on the menu key
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			result = true;
		}

		return result;
	}

}
