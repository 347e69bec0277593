/*
 * Shows the information tab for the consumer of the active visit and lets the user lock, unlock or
 * upgrade the firmware of that consumer's locks. onCreate resolves the visit, either from a person
 * URI or from the session, and fills the tab. The menu actions then take one of several paths: a
 * direct lock command with callbacks, a LockChainActivity or FirmwareUpgradeActivity started for a
 * result, a lock list dialog, or a search. Results from the child activities return through
 * onActivityResult to handleBatteryStatus, which updates the visit's lock state and battery level
 * and picks a warning dialog. The visitInfo, mOperation and mFoundLock fields carry state between
 * these steps.
 */
package se.evvitor.sttmobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.ble.FirmwareUpgradeActivity;
import se.evvitor.sttmobile.ble.LockChainActivity;
import se.evvitor.sttmobile.ble.data.BleConfigurationValues;
import se.evvitor.sttmobile.ble.data.Utility;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.RelativeInfo;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.visit.Visit;
import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.commonlock.LogEntry;
import se.jalrizo.mobile.lock.FirmwareUpgradeReport;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockCommandCallback;
import se.jalrizo.mobile.lock.LockUpgradeCallback;
import se.jalrizo.mobile.lock.SttLockConnector;
import se.jalrizo.mobile.lock.SttLockSearcher;
import se.jalrizo.mobile.lock.util.Gate;

public class AlarmLockActivity extends SttMobileTabActivity {

	/**
	 * Menu item ids are offsets from Menu.FIRST; onOptionsItemSelected switches on exactly these
	 * values.
	 */
	final int MENU_LOCK = Menu.FIRST;

	final int MENU_UNLOCK = Menu.FIRST + 1;

	final int MENU_UPGRADE_LOCK = Menu.FIRST + 7;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog's switch, so each must be
	 * distinct; Android's managed dialogs create a dialog once per id and reuse it afterwards.
	 */
	private static final int DIALOG_BATTERY_CHANGE = 3;

	private static final int DIALOG_BATTERY_CRITICAL = 4;

	private static final int DIALOG_UPGRADE_LOCK = 6;

	private static final int DIALOG_BT_OK = 2;

	private static final int DIALOG_LOCK_COMMUNICATION_ERROR = 21;

	private static final int DIALOG_KEYS_EXPIRED = 20;

	private static final int DIALOG_KEYS_EXPIRED_NO_INTERNET = 22;

	private static final int DIALOG_BLE_COMMUNICATION_ERROR = 157;

	private static final int DIALOG_BLE_LOCK_ERROR = 158;

	private static final int DIALOG__SECURITY_DOOR_NOTIFICATION = 159;

	private static final int DIALOG_BLE_DOOR_OPEN_NOTIFICATION = 160;

	private static final int DIALOG_BATTERY_DEAD = 27;

	/**
	 * The visit whose consumer is shown. It is set in onCreate and then both read and changed by
	 * the lock callbacks and by handleBatteryStatus.
	 */
	private Visit visitInfo;

	/**
	 * May be null; every vibrate call checks it first.
	 */
	Vibrator mVibrator;

	/**
	 * Request code for FirmwareUpgradeActivity, matched in onActivityResult.
	 */
	private static int UPGRADE_SELECTION = 124;

	/**
	 * Set to 10 before the lock list dialog opens for locking and to 11 before it opens for
	 * unlocking; onLockReadyListner.ready reads it, and any other value makes the selection do
	 * nothing.
	 */
	int mOperation=0;

	/**
	 * Request code for LockChainActivity, matched in onActivityResult for both lock and unlock.
	 */
	public static final int LOCK_SELECTION = 2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view is registered here, before any findViewById call below, which depends
		// on it.
		TitleBarHelper.registerContentAndCustomTitle(R.layout.alarmlock, this,
				session());

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		Intent intent = getIntent();

		// An ACTION_VIEW intent carries a person URI and builds a new active visit from it. With
		// any other action set, visitInfo stays null and the screen closes further down; without an
		// action, the current active visit is used.
		if (intent.getAction() != null) {
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				ContentResolver contentR = getContentResolver();
				Uri personInfoUri = intent.getData();

				// Reads the person row behind the URI; the cursor is closed as soon as the
				// consumer has been built from it.
				Cursor cursor = contentR.query(personInfoUri, null, null, null,
						null);

				ServiceConsumer personInfo = PersonInfoStorage
						.getPersonInfoFromCursor(cursor);

				if (cursor != null)
					cursor.close();

				if (personInfo != null) {

					visitInfo = new Visit();
					visitInfo.consumer = personInfo;

					// When the consumer arrives without locks, they are loaded from storage by the
					// consumer's server id so that the menu and the lock helpers have a list to
					// work on.
					if (personInfo.locks == null) {
						LockInfoStorage lis = new LockInfoStorage(
								getApplicationContext());
						Cursor cursorLocks = lis
								.getLockInfoByServerPersonId(personInfo.serverId);
						visitInfo.consumer.locks = LockInfoStorage
								.getVectorLockInfoFromCursor(cursorLocks);
						if (cursorLocks != null)
							cursorLocks.close();
					}

					// Stored in the session because the menu, getLockFromActiveVisit and
					// getVisitLockInfo read session().getActiveVisit() rather than visitInfo.
					session().setActiveVisit(visitInfo);
				}

			}
		} else {
			// if Control locks from visit we need to get visit

			visitInfo = session().getActiveVisit();
		}

		// Stays empty without a consumer; an empty address keeps the globe from being made visible
		// below.
		String address = "";
		if (visitInfo != null && visitInfo.consumer != null) {
			TitleBarHelper.setTitle(this, visitInfo.consumer.getName());
			address = visitInfo.consumer.address + ", "
					+ visitInfo.consumer.city;
		}
		// A single space has length 1, so setTextView shows it instead of replacing it with the
		// not-available text.
		setTextView(R.id.top_text, " ");

		TabHost tabHost = getTabHost();

		// Adds the only tab, backed by the info view in the layout.
		tabHost.addTab(tabHost
				.newTabSpec(getText(R.string.tab_info).toString())
				.setIndicator(getText(R.string.tab_info))
				.setContent(R.id.infoview));

		ImageView globeImage = (ImageView) findViewById(R.id.globeimage);

		setTextView(R.id.address_text, address);

		if (session().getSettings().showAddressInMap) {

			if (address != null && address.length() > 0) {
				globeImage.setVisibility(View.VISIBLE);

				// The listener reads visitInfo when it is clicked; for example, address "Main St
				// 1", zip "12345" and city "Town" give the query "Main St 1, 12345 Town" with zoom
				// level 17.
				globeImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String strAddress = String.format("%s, %s %s",
								visitInfo.consumer.address,
								visitInfo.consumer.zipCode,
								visitInfo.consumer.city);
						Intent geoIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("geo:0,0?q=" + strAddress + "&z=17"));
						startActivity(geoIntent);
					}
				});

			}
		} else {
			globeImage.setVisibility(View.INVISIBLE);
		}

		// Without a visit and its consumer there is nothing to show, so the screen closes.
		if (visitInfo == null || visitInfo.consumer == null) {
			finish();
			return;
		}
		// Each field falls back to the not-available text through setTextView when it is null or
		// empty.
		setTextView(R.id.ssn, visitInfo.consumer.ssn);

		setTextView(R.id.phones_text, visitInfo.consumer.phoneNo);

		setTextView(R.id.doorcode_text, visitInfo.consumer.doorCode);

		setTextView(R.id.keycode_text, visitInfo.consumer.keyInfo);

		setTextView(R.id.waydesc_text, visitInfo.consumer.routeDescription);

		setTextView(R.id.importantnotes_text,
				visitInfo.consumer.importantNotes);

		setTextView(R.id.next_visit_description_text,
				visitInfo.nextPlannedVisitDescription);

		// Each relative adds its name and phone number, each on its own line; for example, (A, 1)
		// and (B, 2) give "A\n1\nB\n2\n".
		Vector<RelativeInfo> relatives = visitInfo.consumer.relatives;
		String relativesTxt = null;
		if (relatives != null && relatives.size() > 0) {
			StringBuilder sbs = new StringBuilder();
			for (RelativeInfo relative : relatives)
				sbs.append(relative.mName).append("\n")
						.append(relative.mPhoneNumber).append("\n");
			relativesTxt = sbs.toString();
		}

		// relativesTxt is null only when there are no relatives, because each appended relative
		// adds at least two newlines.
		if (relativesTxt == null || TextUtils.isEmpty(relativesTxt))
			setTextView(R.id.relatives_info, getText(R.string.value_not_available));
		else
			setTextView(R.id.relatives_info, relativesTxt);


		tabHost.setCurrentTab(0);

		ActivityUtil.changeTabWidgetStyle(getTabWidget());

		// Only the first lock decides whether the upgrade prompt is shown, through
		// isLockUpgradeRecommended.
		if (visitInfo != null && isLockUpgradeRecommended(visitInfo)) {

			showDialog(DIALOG_UPGRADE_LOCK);
		}

	}
	
	/**
	 * Shorthand that uses the not-available string as the fallback.
	 */
	private void setTextView(int id, CharSequence text){
		setTextView(id, text, R.string.value_not_available);
	}
	
		
	/**
	 * Shows text when it is non-null and non-empty; otherwise it shows the string resource
	 * defaultText.
	 */
	private void setTextView(int id, CharSequence text, int defaultText){
		TextView t = (TextView)findViewById(id);
		if(text!=null && text.length()>0){
			t.setText(text);
		}
		else{			
			t.setText(defaultText);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Lock and unlock are offered only when the consumer has at least one lock. Upgrade is
		// offered when the first lock has a recommended version that differs from the installed
		// one; for example, recommended "2.1" with installed "2.0" adds the item, while a null
		// recommended version does not.
		Vector<LockInfo> locks = session().getActiveVisit().consumer.locks;

		if (locks != null && locks.size() > 0) {
			menu.add(Menu.NONE, MENU_LOCK, Menu.NONE, R.string.button_lock)
					.setIcon(android.R.drawable.ic_lock_lock);
			menu.add(Menu.NONE, MENU_UNLOCK, Menu.NONE, R.string.button_unlock)
					.setIcon(android.R.drawable.ic_lock_lock);

			if (locks.firstElement() != null
					&& locks.firstElement().recommendedVersion != null
					&& !locks.firstElement().recommendedVersion
							.equals(locks.firstElement().installedVersion)) {
				menu.add(Menu.NONE, MENU_UPGRADE_LOCK, Menu.NONE,
						R.string.button_Upgradelock).setIcon(
						android.R.drawable.ic_lock_lock);

			}

		}

		return true;
	}

	/**
	 * Wraps every lock that is not a gate in a Lock. When there are no locks, or all of them are
	 * gates, it returns one Lock built from an empty LockInfo, so the result is never empty. For
	 * example, [gate, A, B] gives [Lock(A), Lock(B)] and [gate] gives one entry, which the menu
	 * handler then passes to lock() or unlock() directly.
	 */
	private Vector<Lock> getLockFromActiveVisit() {
		Vector<Lock> lockVector = new Vector<Lock>();
		Vector<LockInfo> locks = session().getActiveVisit().consumer.locks;
		if (locks != null && locks.size() > 0) {
			for (int i = 0; i < locks.size(); i++) {
				if (!Gate.isGate(locks.get(i)))
					lockVector.add(new Lock(locks.get(i)));
			}
			if (lockVector.size() <= 0)
				lockVector.add(new Lock(new LockInfo())); // add empty placeholder lock
		} else
			lockVector.add(new Lock(new LockInfo())); // add empty placeholder lock

		return lockVector;
	}

	/**
	 * Null on devices without Bluetooth; in that case the menu actions below do nothing but still
	 * report the item as handled.
	 */
	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Lock flow: with Bluetooth off, the enable prompt is shown. With one candidate lock, it
		// is locked directly. With several, a list dialog opens when any of them has device type
		// 3; otherwise the consumer's full lock list, gates included, is searched.
		case MENU_LOCK:
			if (mBluetoothAdapter != null)
				if (!mBluetoothAdapter.isEnabled())
					showDialog(DIALOG_BT_OK);
				else {
					Vector<Lock> lockVector = getLockFromActiveVisit();
					if (visitInfo != null && visitInfo.consumer != null) {
						// Recorded on the visit before the lock operation starts.
						visitInfo.presenceVerificationMethod = "STT-LOCK";

						if (lockVector.size() == 1) {
							lock(lockVector.firstElement());
						} else {

							boolean found = isBleLockAvialable(lockVector);

							if (found) {
								// Show Lock list dailog
								Vector<LockUserInfo> lock = Utility
										.getNumberOfMainLocks(visitInfo.consumer);

								if (lock != null) {
									// Marks the list selection as a lock so that
									// onLockReadyListner calls lock().
									mOperation=10;
									LockListDialog lockListDailog = new LockListDialog(
											this, lock,
											new onLockReadyListner());
									lockListDailog.show();
								}

							} else {

								searchAndLock(getApplicationContext(),
										visitInfo.consumer.locks);

							}

						}
					}

				}
			return true;
		// Unlock flow, identical to the lock flow except that it sets mOperation to 11 and ends in
		// unlock() or searchAndUnLock.
		case MENU_UNLOCK:
			if (mBluetoothAdapter != null)
				if (!mBluetoothAdapter.isEnabled())
					showDialog(DIALOG_BT_OK);
				else {

					if (visitInfo != null && visitInfo.consumer != null) {
						visitInfo.presenceVerificationMethod = "STT-LOCK";
						Vector<Lock> lockVector = getLockFromActiveVisit();
						if (lockVector.size() == 1) {
							unlock(lockVector.firstElement());
						} else {

							boolean found = isBleLockAvialable(lockVector);

							if (found) {

								// Show Lock list dailog
								Vector<LockUserInfo> lock = Utility
										.getNumberOfMainLocks(visitInfo.consumer);
								if (lock != null) {
									mOperation=11;
									LockListDialog lockListDailog = new LockListDialog(
											this, lock,
											new onLockReadyListner());
									lockListDailog.show();
								}

							} else {
								if (visitInfo != null
										&& visitInfo.consumer != null) {
									searchAndUnLock(getApplicationContext(),
											visitInfo.consumer.locks);
								}
							}

						}
					}

				}

			return true;

		// The upgrade targets the first lock in the consumer's list, the same lock whose versions
		// decided whether this menu item was added.
		case MENU_UPGRADE_LOCK:

			if (mBluetoothAdapter != null)
				if (!mBluetoothAdapter.isEnabled())
					showDialog(DIALOG_BT_OK);
				else {
					Visit visit = session().getActiveVisit();

					if (visit != null && visit.consumer != null
							&& visit.consumer.locks != null
							&& visit.consumer.locks.size() > 0) {

						LockInfo lockInfo = visit.consumer.locks.get(0);
						Lock lock = new Lock(lockInfo);

						upgradeToRecommendedVersion(lock);
					}

				}

			return true;

		}

		return false;
	}

	private void unlock(final Lock lock) {
		// Device type 3 needs the Bluetooth LE feature. It is handed to LockChainActivity with
		// operation 1, and the outcome returns to onActivityResult under LOCK_SELECTION. Other
		// types get the command directly below.
		if (lock.getDeviceType() == 3) {
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {

				showDialog(DIALOG_BLE_COMMUNICATION_ERROR);
			} else {

				Intent intent = new Intent(this, LockChainActivity.class);
				intent.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, lock.lockAddress);
				intent.putExtra(LockChainActivity.OPERATION_LOCK, 1);
				intent.putExtra("Lock", lock);
				// The Lock travels as a serializable extra under "Lock" and is read back from the
				// result intent in onActivityResult.
				startActivityForResult(intent, LOCK_SELECTION); // BLE
			}

		} else {

			// Stays up until one of the callbacks dismisses it; all view work in the callbacks is
			// posted with runOnUiThread, so it runs on the UI thread whichever thread the callback
			// arrives on.
			final ProgressDialog unlockDialog = ProgressDialog.show(this, "",
					getText(R.string.ALERT_UNLOCKING), true);
			lock.unlock(session().getUserName(), session().getSttLoginHelper(),
					true, session(), new LockCommandCallback() {

						@Override
						public void onSuccess(Lock lockInfo) {
							if (mVibrator != null) {
								mVibrator.vibrate(600);
							}
							// A successful unlock marks the visit as not locked; the battery
							// readings are copied into finals for use in the posted runnables.
							visitInfo.setLocked(false);

							final int batteryLevel = lockInfo
									.lastBatteryStatus();

							visitInfo.visitLockBatteryLevel = batteryLevel;
							final boolean badBattery = lockInfo
									.isBadBattery();
							final boolean lowBattery = lockInfo
									.isLowBattery();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setLockImage(visitInfo.visitLockBatteryLevel);
								}
							});

							// Dismisses the progress dialog, then warns about the battery; a bad
							// battery takes precedence over a low one, so at most one warning is
							// shown.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									unlockDialog.dismiss();

									setLockImage(batteryLevel);

									if (badBattery) {
										showDialog(DIALOG_BATTERY_CRITICAL);
									} else if (lowBattery) {
										showDialog(DIALOG_BATTERY_CHANGE);
									}

								}
							});

						}

						@Override
						public void onFailure(Lock lockInfo, final int errorCode) {

							final int batteryLevel = lockInfo
									.lastBatteryStatus();
							visitInfo.visitLockBatteryLevel = batteryLevel;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									unlockDialog.dismiss();

									if (errorCode == 7)
										showDialog(DIALOG_BATTERY_CRITICAL);
									else if (errorCode == 70)
										showDialog(DIALOG_KEYS_EXPIRED_NO_INTERNET);
									else if (errorCode == 71)
										showDialog(DIALOG_KEYS_EXPIRED);
									else
										showDialog(DIALOG_LOCK_COMMUNICATION_ERROR);

								}
							});

						}
					});
		}
	}

	/**
	 * Mirrors unlock(), but sends operation 2 to LockChainActivity, marks the visit locked on
	 * success and vibrates with LockInfo.VIBRATE_PATTERN; a repeat index of -1 plays the pattern
	 * once.
	 */
	private void lock(final Lock lock) {

		if (lock.getDeviceType() == 3) {
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {

				showDialog(DIALOG_BLE_COMMUNICATION_ERROR);
			} else {

				Intent intent = new Intent(this, LockChainActivity.class);
				intent.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, lock.lockAddress);
				intent.putExtra("Lock", lock);

				intent.putExtra(LockChainActivity.OPERATION_LOCK, 2);
				startActivityForResult(intent, LOCK_SELECTION);

			}
		} else {

			final ProgressDialog lockDialog = ProgressDialog.show(this, "",
					getText(R.string.ALERT_LOCKING), true);

			lock.lock(session().getUserName(), session().getSttLoginHelper(),
					true, session(), new LockCommandCallback() {

						@Override
						public void onSuccess(Lock lockInfo) {
							if (mVibrator != null) {
								mVibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
							}

							visitInfo.visitLockBatteryLevel = lockInfo
									.lastBatteryStatus();

							// A visit with only gates has no lock info to update.
							if (getVisitLockInfo() != null)
								getVisitLockInfo().batteryStatus = ""
										+ lockInfo.lastBatteryStatus();
							visitInfo.setLocked(true);

							final int batteryLevel = lockInfo
									.lastBatteryStatus();
							visitInfo.visitLockBatteryLevel = batteryLevel;
							final boolean badBattery = lockInfo
									.isBadBattery();
							final boolean lowBattery = lockInfo
									.isLowBattery();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									lockDialog.dismiss();
									setLockImage(visitInfo.visitLockBatteryLevel);

									if (badBattery) {
										showDialog(DIALOG_BATTERY_CRITICAL);
									} else if (lowBattery) {
										showDialog(DIALOG_BATTERY_CHANGE);
									}

								}

							});

						}

						@Override
						public void onFailure(Lock lockInfo, final int errorCode) {

							final int batteryLevel = lockInfo
									.lastBatteryStatus();
							visitInfo.visitLockBatteryLevel = batteryLevel;

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									lockDialog.dismiss();

									if (errorCode == 7)
										showDialog(DIALOG_BATTERY_CRITICAL);
									else if (errorCode == 70)
										showDialog(DIALOG_KEYS_EXPIRED_NO_INTERNET);
									else if (errorCode == 71)
										showDialog(DIALOG_KEYS_EXPIRED);
									else
										showDialog(DIALOG_LOCK_COMMUNICATION_ERROR);

								}

							});

						}
					});
		}

	}

	/**
	 * Device type 3 is upgraded by FirmwareUpgradeActivity, whose result returns under
	 * UPGRADE_SELECTION. Other types are upgraded in place in two phases: first a horizontal bar
	 * for transfer progress, then an indeterminate dialog that stays until onSuccess or
	 * onFirmwareUpgradeFailure replaces it with an alert.
	 */
	private void upgradeToRecommendedVersion(
			final Lock lock) {

		if (lock.getDeviceType() == 3) {
			Intent intentUp = new Intent(this, FirmwareUpgradeActivity.class);
			intentUp.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, lock.lockAddress);
			intentUp.putExtra("Lock", lock);
			startActivityForResult(intentUp, UPGRADE_SELECTION);
		} else {

			final ProgressDialog firmwareUpgradeDialog = new ProgressDialog(
					this);
			final AlertDialog firmwareUpgradeAlertDialog = new AlertDialog.Builder(
					this).create();
			final ProgressDialog firmwareUpgradeDialogSecondPhase = new ProgressDialog(
					this);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					firmwareUpgradeDialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					firmwareUpgradeDialog
							.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
					firmwareUpgradeDialog
							.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_MESSAGE));
					firmwareUpgradeDialog.setCancelable(false);
					// The bar's range is 0 to 1000 because progress arrives in permille; 500 fills
					// half of it.
					firmwareUpgradeDialog.setMax(1000);

					firmwareUpgradeDialog.show();
				}
			});

			// Holds the log entries received from the lock until a report is sent, so each report
			// carries the entries gathered since the previous one.
			LockUpgradeCallback lockUpgradeCallback = new LockUpgradeCallback() {
				final LogEntry[] EMPTY_LOG_ENTRY_ARRAY = new LogEntry[0];
				private LogEntry[] logEntries = EMPTY_LOG_ENTRY_ARRAY;

				@Override
				public void onProgressChanged(final int progressInPermille) {
					EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onProgressChanged: "
							+ progressInPermille);
					firmwareUpgradeDialog.setProgress(progressInPermille);

					// Reaching 1000 means the first phase is complete, so the bar closes and the
					// second phase dialog opens.
					if (progressInPermille >= 1000) {
						firmwareUpgradeDialog.dismiss();

						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								firmwareUpgradeDialogSecondPhase
										.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
								firmwareUpgradeDialogSecondPhase
										.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_MESSAGE_2));
								firmwareUpgradeDialogSecondPhase
										.setCancelable(false);
								firmwareUpgradeDialogSecondPhase.show();

							}
						});

					}
				}

				@Override
				public void onFirmwareUpgradeSuccess(FirmwareVersion newVersion) {
					EventLog.add("MENU_UNLOCK: GUI: upgradeToRecommendedFirmware: onFirmwareUpgradeSuccess: "
							+ "lockInfo.getInstalledVersion(): "
							+ lock.getInstalledVersion());							
					lock.setInstalledVersions2();
					LockInfo li = session().getActiveVisit().consumer.locks
							.firstElement();
					// With installed equal to recommended, the menu's version check no longer
					// offers the upgrade item for this lock.
					li.installedVersion = li.recommendedVersion;
					EventLog.add("MENU_UNLOCK: GUI: upgradeToRecommendedFirmware: onFirmwareUpgradeSuccess: "
							+ "lockInfo.getInstalledVersion(): "
							+ lock.getInstalledVersion());
					
					LockInfoStorage lis = new LockInfoStorage(
							getApplicationContext());
					lis.updateInstalledVersion(lock.lockAddress,
							lock.getInstalledVersion());
					EventLog.add("MENU_UNLOCK: GUI: upgradeToRecommendedFirmware: onFirmwareUpgradeSuccess");

					sendFirmwareUpgradeReport(newVersion, new Lock(lock), true);
				}

				@Override
				public void onFirmwareUpgradeFailure(FirmwareVersion newVersion,
						int errorCode) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							firmwareUpgradeDialog.dismiss();
						}
					});

					sendFirmwareUpgradeReport(newVersion, lock, false);
					EventLog.add("ERROR with errorCode: " + errorCode);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							firmwareUpgradeDialogSecondPhase.dismiss();
							firmwareUpgradeAlertDialog
									.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
							firmwareUpgradeAlertDialog
									.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_ERROR));
							firmwareUpgradeAlertDialog.setButton(
									getText(R.string.button_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							firmwareUpgradeAlertDialog.show();
						}
					});
				}

				@Override
				public void onSuccess(final Lock lock) {
					EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onSuccess: "
							+ lock.lockAddress);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							firmwareUpgradeDialogSecondPhase.dismiss();
							firmwareUpgradeAlertDialog
									.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
							firmwareUpgradeAlertDialog
									.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_SUCCESS));
							firmwareUpgradeAlertDialog.setButton(
									getText(R.string.button_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							firmwareUpgradeAlertDialog.show();
						}
					});
				}

				@Override
				public void onLogReceived(LogEntry[] logEntries) {
					EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onLogReceived");
					this.logEntries = logEntries;
				}

				// Returns the stored entries and resets the field to the shared empty array. For
				// example, after onLogReceived delivers 5 entries, the first call returns those 5
				// and a second call returns an empty array.
				public LogEntry[] popLogEntries() {
					LogEntry[] logEntries = this.logEntries;
					this.logEntries = EMPTY_LOG_ENTRY_ARRAY;
					return logEntries;
				}

				// Builds the report from the firmware version, the lock, the outcome, the popped
				// log entries and the session's personnel id, then sends it through the session's
				// facade.
				public void sendFirmwareUpgradeReport(
						FirmwareVersion firmwareVersion, Lock lock,
						boolean upgradeSucceeded) {					
					EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: sendFirmwareUpgradeReport: "
							+ firmwareVersion);
					FirmwareUpgradeReport firmwareUpgradeReport = new FirmwareUpgradeReport(
							firmwareVersion, lock, upgradeSucceeded,
							this.popLogEntries(), session().getPersonnelId());
					session().getDm80Facade().send(firmwareUpgradeReport);
				}
			};
			// Starts the upgrade with the shared connector instance; all further progress and
			// results arrive through lockUpgradeCallback.
			lock.upgradeToRecommendedFirmware(this.session(),
					SttLockConnector.getInstance(), lockUpgradeCallback);
		}

	}

	/**
	 * Looks only at the first lock and returns false when the list is null or empty or its first
	 * entry is null. It reads visit.consumer without a check, and onCreate calls it only after the
	 * consumer has been confirmed.
	 */
	private boolean isLockUpgradeRecommended(Visit visit) {

		boolean result = false;
		Vector<LockInfo> locks = visit.consumer.locks;
		if (locks != null && locks.size() > 0) {
			if (locks.get(0) != null)
				result = locks.get(0).isUpgradeRecommended();
		}

		return result;

	}


	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for an id it does not know. Most dialogs here are non-cancelable, so only
		// their OK button closes them.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;

		switch (id) {
		case DIALOG_BT_OK:

			builder.setMessage(getText(R.string.activate_bluetooth))
					.setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								// After closing, this asks the system to enable Bluetooth; the
								// user then has to choose the menu item again.
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									Intent enableBtIntent = new Intent(
											BluetoothAdapter.ACTION_REQUEST_ENABLE);
									startActivity(enableBtIntent);
								}
							});

			dialog = builder.create();

			break;
		case DIALOG_BATTERY_CHANGE:
			builder.setIcon(android.R.drawable.stat_sys_warning)
					.setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.battery_low_level))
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
		case DIALOG_BATTERY_CRITICAL:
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

		// Uses the same message as DIALOG_BATTERY_CRITICAL under a separate id;
		// handleBatteryStatus shows it for lock status 6.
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

		case DIALOG_BLE_DOOR_OPEN_NOTIFICATION:

			builder.setIcon(android.R.drawable.stat_sys_warning)
					.setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.error_door_open_notification))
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

		// The only cancelable dialog in this switch; its OK button adds nothing beyond closing it.
		case DIALOG_UPGRADE_LOCK:

			builder.setMessage(getString(R.string.alert_upgrade_lock_text))
					.setCancelable(true)
					.setPositiveButton(getText(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});

			dialog = builder.create();

			break;

		}

		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();

		EventLog.add("AlarmLockActivity Visible");
		// Every return to the screen checks the login, and a logged-out session is sent to
		// LoginActivity.
		if (!session().isLoggedIn()) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else {
			// A level of -1 or lower is treated as not yet known, so the lock image is only
			// refreshed once a reading exists.
			if (visitInfo.visitLockBatteryLevel > -1) {
				setLockImage(visitInfo.visitLockBatteryLevel);
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventLog.add("AlarmLockActivity NotVisible");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Branches on the result code first and the request code second, so a lock result and an
		// upgrade result are told apart inside each outcome.
		switch (resultCode) {
		case Activity.RESULT_OK:
			if (requestCode == LOCK_SELECTION) {
				EventLog.add("LOCK OPERATION OK");
				if (data != null) {
					int lockOperation = 0;
					BleConfigurationValues values = (BleConfigurationValues) data
							.getSerializableExtra(LockChainActivity.BATTERY_OBJECT);
					lockOperation = data.getIntExtra(LockChainActivity.OPERATION_LOCK, 0);
					Lock lock = (Lock) data
							.getSerializableExtra("Lock");

					if (lock != null) {					
						String address = lock.lockAddress;
						
						// Status 0 marks success. An error code of 1 is neither 0 nor 2, so the
						// expired keys dialog is never chosen on this path.
						handleBatteryStatus(lock, values, address, lockOperation, 0, 1);
					}

				}
			} else if (requestCode == UPGRADE_SELECTION) {
				// The in-place upgrade's success steps are repeated here for the upgrade done in
				// FirmwareUpgradeActivity, which returns the Lock and the firmware version as
				// extras.
				AlertDialog firmwareUpgradeAlertDialog = new AlertDialog.Builder(
						this).create();

				firmwareUpgradeAlertDialog
						.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
				firmwareUpgradeAlertDialog
						.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_SUCCESS));
				firmwareUpgradeAlertDialog.setButton(
						getText(R.string.button_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				firmwareUpgradeAlertDialog.show();

				Lock lock = (Lock) data
						.getSerializableExtra("Lock");
				lock.setInstalledVersions2();
				LockInfo li = session().getActiveVisit().consumer.locks
						.firstElement();
				// Marks the first lock of the visit as up to date, which is the one
				// MENU_UPGRADE_LOCK passed in.
				li.installedVersion = li.recommendedVersion;
				LockInfoStorage lis = new LockInfoStorage(
						getApplicationContext());
				lis.updateInstalledVersion(lock.lockAddress,
						lock.getInstalledVersion());

				FirmwareVersion firmwareVersion = (FirmwareVersion) data
						.getSerializableExtra("Firmewareversion");
				Utility.sendFirmwareUpgradeReport(firmwareVersion, lock, true,
						session());
			}
			break;

		case Activity.RESULT_CANCELED:

			if (requestCode == LOCK_SELECTION) {
				EventLog.add("LOCK OPERATION FAIL--------------");
				if (data != null) {					
					int lockOperation = 0;
					int resultCode1 = -1;
					BleConfigurationValues values = (BleConfigurationValues) data
							.getSerializableExtra(LockChainActivity.BATTERY_OBJECT);
					
					// The child's own result code; it defaults to -1 when missing, and
					// handleBatteryStatus treats 0 or 2 as expired keys.
					resultCode1 = data.getIntExtra("ResultCode", -1);
					
					if (values != null)
						EventLog.add(values.toString());
					
					lockOperation = data.getIntExtra(LockChainActivity.OPERATION_LOCK, 0);
					Lock lock = (Lock) data
							.getSerializableExtra("Lock");
					if (lock != null) {
						String address = lock.lockAddress;
						
						// Status 1 marks a failed or cancelled operation, so handleBatteryStatus
						// leaves the visit's locked state and the vibrator alone.
						handleBatteryStatus(lock, values, address, lockOperation, 1, resultCode1);
					}

				}
			} else if (requestCode == UPGRADE_SELECTION) {
				// A cancelled upgrade shows the error alert; a failed report is sent only when the
				// result intent carries data.
				AlertDialog firmwareUpgradeAlertDialog = new AlertDialog.Builder(
						this).create();

				firmwareUpgradeAlertDialog
						.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
				firmwareUpgradeAlertDialog
						.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_ERROR));
				firmwareUpgradeAlertDialog.setButton(
						getText(R.string.button_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				firmwareUpgradeAlertDialog.show();

				if (data != null) {
					Lock lock = (Lock) data
							.getSerializableExtra("Lock");

					FirmwareVersion firmwareVersion = (FirmwareVersion) data
							.getSerializableExtra("Firmewareversion");
					Utility.sendFirmwareUpgradeReport(firmwareVersion, lock, false,
							session());
				}
			}

			break;
		}
	}

	/**
	 * Returns the first lock of the active visit that is not a gate, or null when there are no
	 * locks or all of them are gates.
	 */
	private LockInfo getVisitLockInfo() {
		LockInfo li = null;
		Vector<LockInfo> locks = session().getActiveVisit().consumer.locks;
		if (locks != null && locks.size() > 0) {
			for (int i = 0; i < locks.size(); i++) {
				if (!Gate.isGate(locks.get(i))) {
					li = session().getActiveVisit().consumer.locks.get(i);
					break;
				}
			}
		}

		return li;
	}

	/**
	 * Compares the reported level with the threshold stored on the first non-gate lock. It does
	 * nothing when there is no such lock, the stored value is -1 or the reported level is 0 or
	 * less. For example, with a stored 4500, a reading of 4300 shows the lock image and the
	 * battery change dialog, while 4600 hides the image.
	 */
	private void setLockImage(int batteryLevel) {

		LockInfo visitLock = getVisitLockInfo();
		if (visitLock == null)
			return;
		int batteryStatus = visitLock.batteryLevel;

		if ((batteryStatus != -1) && (batteryLevel > 0)) {
			ImageView lockImage = (ImageView) findViewById(R.id.lockimage);
			if (batteryLevel < batteryStatus) {
				lockImage.setVisibility(View.VISIBLE);
				showDialog(DIALOG_BATTERY_CHANGE);
			} else {
				lockImage.setVisibility(View.INVISIBLE);
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long press of the menu key is reported as handled whatever the superclass returned.
		boolean result = super.onKeyDown(keyCode, event);

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (event.isLongPress())
				result = true;
		}

		return result;
	}

	/**
	 * Written on the searcher's callback and read inside the runnable posted to the UI thread;
	 * each finished search resets it first, so an earlier result is never reused.
	 */
	private Lock mFoundLock = null;

	/**
	 * Searches among the given lock infos behind a progress dialog and locks the first lock found.
	 * When nothing is found, or the search fails, the dialog closes without any further message.
	 */
	public void searchAndLock(final Context context,
			Vector<LockInfo> lockInfos) {

		final ProgressDialog lockDialog = ProgressDialog.show(
				AlarmLockActivity.this, "",
				getText(R.string.ALERT_LOCKING), true);

		SttLockSearcher sls = new SttLockSearcher();
		SttLockSearcher.LockSearchWithoutVisitsCallback callback = new SttLockSearcher.LockSearchWithoutVisitsCallback() {

			@Override
			public void onSearchFinished(Vector<LockInfo> locks) {
				EventLog.add("onSearchFinished");

				mFoundLock = null;

				if (locks != null && locks.size() > 0) {
					EventLog.add("first element = "
							+ locks.firstElement().address);
					mFoundLock = new Lock(locks.firstElement());
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						lockDialog.dismiss();

						if (mFoundLock != null) {
							EventLog.add("loxk is : "
									+ mFoundLock.lockAddress);

							lock(mFoundLock);
						}

					}
				});

			}

			@Override
			public void onSearchFailed() {
				EventLog.add("onSearchFailed");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						lockDialog.dismiss();

					}
				});
			}
		};
		sls.searchLocks(context, callback, lockInfos);
	}

	/**
	 * Same as searchAndLock, but unlocks the first lock found; it also shows the locking text
	 * while it searches.
	 */
	public void searchAndUnLock(final Context context,
			Vector<LockInfo> lockInfos) {

		final ProgressDialog lockDialog = ProgressDialog.show(
				AlarmLockActivity.this, "",
				getText(R.string.ALERT_LOCKING), true);

		SttLockSearcher sls = new SttLockSearcher();
		SttLockSearcher.LockSearchWithoutVisitsCallback callback = new SttLockSearcher.LockSearchWithoutVisitsCallback() {

			@Override
			public void onSearchFinished(Vector<LockInfo> locks) {
				EventLog.add("onSearchFinished");

				mFoundLock = null;

				if (locks != null && locks.size() > 0) {
					EventLog.add("first element = "
							+ locks.firstElement().address);
					mFoundLock = new Lock(locks.firstElement());
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						lockDialog.dismiss();

						if (mFoundLock != null) {
							EventLog.add("loxk is : "
									+ mFoundLock.lockAddress);

							unlock(mFoundLock);
						}

					}
				});

			}

			@Override
			public void onSearchFailed() {
				EventLog.add("onSearchFailed");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						lockDialog.dismiss();

					}
				});
			}
		};
		sls.searchLocks(context, callback, lockInfos);
	}

	/**
	 * Applies a LockChainActivity result. Status 0 is success and 1 is failure; lockOperation 1 is
	 * unlock and anything else is lock; errorCode is the child's result code. The battery
	 * readings, when present, are stored, shown and sent in a lock message; then at most one
	 * dialog is chosen.
	 */
	private void handleBatteryStatus(final Lock lockInfo, BleConfigurationValues values,
			String address, int lockOperation, int status, int errorCode){		
			boolean lowBattery = false;
			boolean badBattery = false;

			// operation 1 is unlock
			int lockerStatus = (lockOperation == 1) ? 0
					: 1;

			// Only a successful result changes the visit's locked state and vibrates, with the
			// same patterns as the direct lock and unlock callbacks.
			if (status == 0) {
				if (lockOperation == 1) {
					visitInfo.setLocked(false);
					if (mVibrator != null) {
						mVibrator.vibrate(600);
					}

				} else {
					visitInfo.setLocked(true);
					if (mVibrator != null) {
						mVibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
					}
				}
			}

			if (values != null) {

				int batteryLevel = values.batteryVoltage_mv;

				if (visitInfo != null)
					visitInfo.visitLockBatteryLevel = batteryLevel;

				setLockImage(visitInfo.visitLockBatteryLevel);

				// Battery state 1 or 2 counts as low and 3 as bad; any other state raises no
				// battery warning.
				if (values.battery_state == 1
						|| values.battery_state == 2) {
					lowBattery = true;
				} else if (values.battery_state == 3) {
					badBattery = true;
				}

				if (getVisitLockInfo() != null)
					getVisitLockInfo().batteryStatus = ""
							+ values.batteryVoltage_mv;

				// Sends the battery values together with the operation (0 for unlock, 1 for lock)
				// and the outcome status; this happens only when values are present.
				lockInfo.sendLockMessage(values, lockerStatus, status,
						session());

			}

			try {

				// Dialog precedence: bad battery, then low battery, then an error code of 0 or 2
				// as expired keys, then the lock's status. For example, a cancelled result with
				// ResultCode 2 and battery state 0 shows the expired keys dialog; an OK result
				// with status 0 in values shows nothing.
				if (badBattery) {
					showDialog(DIALOG_BATTERY_CRITICAL);
				} else if (lowBattery) {
					showDialog(DIALOG_BATTERY_CHANGE);
				} else {
					if (errorCode == 0 || errorCode == 2) {
						showDialog(DIALOG_KEYS_EXPIRED);
					}

					else {
						if (values != null) {

							// Order matters: 6, 8 and 11 are tested before the general "greater
							// than zero" case, which gives the generic lock error.
							if (values.status == 6) {
								showDialog(DIALOG_BATTERY_DEAD);
							} else if (values.status == 8) {
								showDialog(DIALOG__SECURITY_DOOR_NOTIFICATION);
							} else if (values.status == 11) {
								showDialog(DIALOG_BLE_DOOR_OPEN_NOTIFICATION);
							} else if (values.status > 0) {
								showDialog(DIALOG_BLE_LOCK_ERROR);
							} else if (values.status == -1) {
								showDialog(DIALOG_BLE_COMMUNICATION_ERROR);

							}
						}
					}

				}
			}catch (Exception e) {
	
			}

		}

		/**
		 * Returns true when at least one lock has device type 3, the type that the menu handlers
		 * send through the lock list dialog.
		 */
		private boolean isBleLockAvialable(Vector<Lock> lockVector) {
			boolean found = false;

			for (Lock temlock : lockVector) {
				if (temlock.getDeviceType() == 3) {
					found = true;
				}

			}
			return found;
		}

		/**
		 * Receives the entry picked in the lock list dialog and runs lock or unlock on it, as
		 * selected by mOperation.
		 */
		private class onLockReadyListner implements LockListDialog.LockReadyListener {

			@Override
			public void ready(LockUserInfo lockInfo) {
			
				if (mOperation == 10) {
					lock(new Lock(lockInfo.lockInfo));
				} else if (mOperation == 11) {
					unlock(new Lock(lockInfo.lockInfo));
				}
			
			}	
			

		}

		
		}
