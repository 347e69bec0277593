/*
 * Shows one active alarm to a responder and moves it through its lifecycle: taking or rejecting
 * it, monitoring it, and acknowledging it with a reason. The alarm is read from the session on
 * each resume. An observer registered on the alarm sends each status change to the UI thread,
 * where handleAlarmStatusChange updates storage, the session's alarm controller, dialogs and
 * buttons. Runnables on a Handler and delayed messages act as timeouts for an alarm left
 * unhandled, a take request with no answer, and an incoming call that never comes. Presence is
 * shown by RFID, by a Bluetooth discovery that finds the consumer's tag or lock, or not at all,
 * and every path ends in the reason screen, whose result signs the alarm. A menu also locks or
 * unlocks the consumer's lock, either directly or after a search.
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
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.ble.LockChainActivity;
import se.evvitor.sttmobile.ble.data.BleConfigurationValues;
import se.evvitor.sttmobile.ble.data.Utility;
import se.evvitor.sttmobile.data.LatestAlarm;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.RelativeInfo;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.AlarmInfoStorage;
import se.evvitor.sttmobile.tag.Nfc;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockCommandCallback;
import se.jalrizo.mobile.lock.SttLockSearcher;
import se.jalrizo.mobile.lock.util.Gate;

public class AlarmActivity extends SttMobileTabActivity {
	/**
	 * Ids passed to showDialog and dismissDialog and resolved in the onCreateDialog switch. Every
	 * DIALOG_ value must differ from the others, because a repeated value would be a duplicate
	 * case label and would not compile.
	 */
	private static final int DIALOG_KEYS_EXPIRED = 20;
	private static final int DIALOG_LOCK_COMMUNICATION_ERROR = 21;
	private static final int DIALOG_KEYS_EXPIRED_NO_INTERNET = 22;

	private static final int DIALOG_TAKING_ALARM = 5;
	private static final int DIALOG_BT_OK = 8;
	private static final int DIALOG_BT_NOT_FOUND = 9;
	private static final int DIALOG_BATTERY_DEAD = 27;

	/**
	 * A message code for mHandler, not a dialog id. It only has to differ from
	 * MSG_DIALOG_TAKING_ALARM, because both share the msg.what space of that one handler.
	 */
	private static final int MSG_DIALOG_WAITING_FOR_INCOMING_CALL = 100;
	private static final int DIALOG_WAITING_FOR_INCOMING_CALL = 4;
	private static final int DIALOG_NO_CONNECTION_ERROR = 6;
	private static final int DIALOG_ALARM_ALREADY_TAKEN = 1;
	private static final int DIALOG_ALARM_WAS_REVOKED = 2;
	private static final int DIALOG_ALARM_CALL_FAILED = 3;
	private static final int DIALOG_MISSING_PHONE_NUMBER = 7;
	private static final int DIALOG_BATTERY_CHANGE = 10;
	private static final int DIALOG_BATTERY_CRITICAL = 11;
	/**
	 * These hex ids are 157 to 160 in decimal, so they stay clear of the small decimal ids above.
	 */
	private static final int DIALOG_BLE_COMMUNICATION_ERROR = 0x9D;
	private static final int DIALOG_BLE_LOCK_ERROR = 0x9E;
	private static final int DIALOG__SECURITY_DOOR_NOTIFICATION = 0x9F;
	private static final int DIALOG_BLE_DOOR_OPEN_NOTIFICATION = 0xA0;

	private static final int MSG_DIALOG_TAKING_ALARM = 200;

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult. They live apart
	 * from the dialog ids, so SELECT_REASON sharing the value 1 with DIALOG_ALARM_ALREADY_TAKEN
	 * does no harm.
	 */
	public static final int SELECT_REASON = 1;
	public static final int LOCK_SELECTION = 2;

	/**
	 * The reason screen returns its free text under this extra key, while the reason id comes back
	 * as the result intent's action.
	 */
	public static final String REASON_TEXT = "reasonString";

	/**
	 * Menu item ids. onCreateOptionsMenu adds MENU_SEND_LOG only for a completed alarm, and adds
	 * lock and unlock only when the consumer has locks.
	 */
	final int MENU_LOCK = 1;
	final int MENU_UNLOCK = 2;
	final int MENU_ACK_ALARM = 3;
	static final int MENU_SEND_LOG = 9;

	/**
	 * True from the moment the waiting-for-call dialog is shown until it is dismissed. The 40 s
	 * timeout message and onPause both read it before they touch that dialog.
	 */
	private boolean isIncomingCallDialogShown;
	/**
	 * Runs the timer runnables on the main thread. The field is set while the activity is
	 * constructed, which happens on the UI thread, so the Handler is bound to the UI looper.
	 */
	private Handler handler = new Handler();
	private Alarm currentAlarm;
	/**
	 * The timer runnables are kept in fields so that removeCallbacks can cancel exactly the posted
	 * instance. Each schedule method cancels the old instance before it creates a new one.
	 */
	private Runnable onAlarmExpiredCallback;
	private Runnable onAlarmAssignementFailedCallback;
	private Runnable alarmSoundTask;
	private Runnable incomingCallFailedAlertTask;
	private Alarm.AlarmObserver alarmObserver = new ActivityAlarmObserver();
	/**
	 * Cleared when the status becomes Assigned, which turns the pending 30 s take-timeout message
	 * into a no-op. takeAlarm sets it again.
	 */
	private boolean isDialogTakingAlarmVisible = true;
	private boolean avvikelse;
	/**
	 * Static, so every instance shares it. The delayed timeout messages check it so that they show
	 * no dialog while the screen is paused.
	 */
	public static boolean isActivityVisible = false;
	/**
	 * Progress dialog for the Bluetooth device search. ackAlarmWithBtDevice shows it, and
	 * mReceiver dismisses it and sets it back to null.
	 */
	ProgressDialog progress;
	/**
	 * Built by onCreateDialog the first time DIALOG_TAKING_ALARM is shown, and null before that.
	 */
	private ProgressDialog mTakeAlarmDialog = null;
	PowerManager.WakeLock wl;
	Vibrator mVibrator;
	NfcIntentHandler nfc;

	/**
	 * Null on a device without Bluetooth, so the menu and button paths check it before use.
	 */
	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Set when discovery matches the consumer's tag or lock. When discovery finishes, mReceiver
	 * reads it to decide whether to show the not-found dialog and then resets it.
	 */
	private boolean mFoundBt = false;
	/**
	 * Written on the lock searcher's callback thread and then read inside the runnable that
	 * callback posts to the UI thread.
	 */
	private Lock mFoundLock = null;

	/**
	 * Handles the two timeout messages. Each case sets the controller's current alarm status to
	 * Monitored and shows the no-connection dialog, and that dialog's OK finishes the activity.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted 40 s after the waiting-for-call dialog appears. For example, if Assigned
			// arrives at 0 s and no CallAnswered has cleared the flag by 40 s, the dialog is
			// replaced by the error.
			case MSG_DIALOG_WAITING_FOR_INCOMING_CALL:
				if (isActivityVisible && isIncomingCallDialogShown) {
					try {
						// dismissDialog throws when that id was never shown through showDialog, so
						// the exception is swallowed here and the timeout goes ahead.
						AlarmActivity.this.dismissDialog(DIALOG_WAITING_FOR_INCOMING_CALL);
					} catch (Exception e) {
					}
					session().getAlarmController().setNewCurrentAlarmStatus("Monitored");
					showDialog(DIALOG_NO_CONNECTION_ERROR);
				}
				break;
			// Posted 30 s after takeAlarm. It only acts if no Assigned status has cleared
			// isDialogTakingAlarmVisible in the meantime.
			case MSG_DIALOG_TAKING_ALARM:
				if (isActivityVisible && isDialogTakingAlarmVisible) {
					// Not null at this point, because takeAlarm calls showDialog, which creates
					// the dialog, before it posts this message.
					if (mTakeAlarmDialog.isShowing()) {
						try {
							dismissDialog(DIALOG_TAKING_ALARM);
						} catch (Exception e) {
						}
					}
					session().getAlarmController().setNewCurrentAlarmStatus("Monitored");
					try {
						showDialog(DIALOG_NO_CONNECTION_ERROR);
					} catch (Exception e) {
					}
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// A one-shot flag that onResume acts on when alarm RFID is enabled and then clears.
		// onNewIntent can also set it.
		avvikelse = this.getIntent().getBooleanExtra("LoadAvikkelse", false);

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// With alarm RFID enabled, NFC tag intents come back to this activity and are handled in
		// onNewIntent. Otherwise they go to the tag viewer.
		if (session().getSettings().enableAlarmRFID) {
			nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_ALARM_ACTIVITY, false);
		} else {
			nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_NFC_TAG_VIEWER, true);
		}

		TitleBarHelper.registerContentAndCustomTitle(R.layout.alarm, this, session());

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered for both discovery actions. The single
		// unregisterReceiver call in onDestroy removes both filters.
		registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		final TabHost mTabHost = getTabHost();
		mTabHost.addTab(mTabHost.newTabSpec(getText(R.string.tab_overview).toString())
				.setIndicator(getText(R.string.tab_overview)).setContent(R.id.infoview));
		mTabHost.addTab(mTabHost.newTabSpec(getText(R.string.tab_earlier_alarms).toString())
				.setIndicator(getText(R.string.tab_earlier_alarms)).setContent(R.id.latest_alarms_list));

		Button takeButton = (Button) findViewById(R.id.take_alarm_button);
		final Button rejectButton = (Button) findViewById(R.id.reject_alarm_button);
		final Button ackAlarmBtButton = (Button) findViewById(R.id.ack_alarm_bt);
		// Hides the reject button when the setting turns it off. updateButtonAppearance shows it
		// again as the Monitor button once the alarm is past Unhandled.
		if (!session().getSettings().alarmRejectButtonEnabled && (rejectButton.getText() != getString(R.string.button_monitor))) {
			rejectButton.setVisibility(View.GONE);
			rejectButton.setClickable(false);
		}

		// What the take button does depends on the alarm status. Unhandled sends a take request.
		// Any status other than Completed opens acknowledgement with no presence proof. Completed
		// just closes the screen.
		takeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Silences the alert before branching, so every press stops it whatever the
				// status.
				session().getAlarmController().stopAlarmAlert();
				if ("Unhandled".equals(currentAlarm.status)) {
					EventLog.add("OnClick TakeAlarm");
					takeAlarm();
				} else if (!"Completed".equals(currentAlarm.status)) {
					EventLog.add("OnClick KviiteraAlarm");
					currentAlarm.presenceVerificationMethod = "None";
					displayAcknowledgeOptions();
				} else {
					finish();
				}
			}
		});

		// Unhandled rejects the alarm. When the button is labelled Monitor, the alarm is set to
		// Monitored and the session's active alarm is cleared. In every case the activity then
		// finishes.
		rejectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				session().getAlarmController().stopAlarmAlert();

				if ("Unhandled".equals(currentAlarm.status)) {
					EventLog.add("OnClick RejectAlarm");
					rejectAlarm();
				} else if (rejectButton.getText().equals(getString(R.string.button_monitor))) {
					EventLog.add("OnClick MonitorAlarm");
					currentAlarm.setAlarmStatus("Monitored");
					session().getAlarmController().setAlarmHandled(false);
					session().setActiveAlarm(null);
				}

				finish();
			}

		});

		ackAlarmBtButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				ackAlarmWithBtDevice();
			}
		});

		ActivityUtil.changeTabWidgetStyle(getTabWidget());

		// set timer to close activity when alarm expires
		scheduleAlarmUnhandledTask();
	}

	/**
	 * Acts only when alarm RFID is enabled and the intent carries the LoadAvikkelse flag. If the
	 * scanned tag address equals the consumer's rfid, ignoring case, it sets avvikelse, and the
	 * onResume that follows opens acknowledgement with RFID as the method.
	 */
	protected void onNewIntent(Intent intent) {
		if (session().getSettings().enableAlarmRFID && intent != null) {
			String rfidAddress = Nfc.getRfidAddress(intent);
			currentAlarm = session().getActiveAlarm();
			if (intent.getBooleanExtra("LoadAvikkelse", false) && currentAlarm != null) {
				if (currentAlarm.consumer != null && !TextUtils.isEmpty(currentAlarm.consumer.rfid) && !TextUtils.isEmpty(rfidAddress)) {

					// The match ignores case, so a tag read as "04A1B2" matches a stored rfid of
					// "04a1b2".
					if (currentAlarm.consumer.rfid.toLowerCase().equals(rfidAddress.toLowerCase())) {
						avvikelse = true;
					}
				}

			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventLog.add("AlarmActivity Visible");
		nfc.enableForeground();

		currentAlarm = session().getActiveAlarm();

		if (currentAlarm != null) {
			EventLog.add("Alarm status is: " + currentAlarm.status + " currenalarm obj is: " + currentAlarm.toString());

		}

		// With no active alarm there is nothing to show, so the user is sent to the home screen.
		if (currentAlarm == null) {
			// Shouldn't happen, but assume it was cancelled and go
			// to home activity
			startActivity(new Intent(this, HomeActivity.class));
			finish();
		} else {
			// The observer is added here on each resume. It is removed in onDestroy and in the
			// paths that clear the active alarm.
			currentAlarm.addAlarmObserver(alarmObserver);

			ActivityUtil.setTextView(this, R.id.alarm_type_text, (currentAlarm.description + "(" + currentAlarm.alarmCode + ")"));

			// Shows the alarm code instead when either part of the name is null.
			if (currentAlarm.consumer.firstName != null && currentAlarm.consumer.lastName != null)
				ActivityUtil.setTextView(this, R.id.consumer_name_text, (currentAlarm.consumer.firstName + " " + currentAlarm.consumer.lastName));
			else
				ActivityUtil.setTextView(this, R.id.consumer_name_text, currentAlarm.alarmCode);

			// The address line is shown together with the city only when the street address is
			// non-empty, and is blank otherwise.
			if (currentAlarm.consumer.address != null && currentAlarm.consumer.address.length() > 0)
				ActivityUtil.setTextView(this, R.id.address_text, currentAlarm.consumer.address + ", " + currentAlarm.consumer.city);
			else
				ActivityUtil.setTextView(this, R.id.address_text, "");

			ActivityUtil.setTextView(this, R.id.ssn, currentAlarm.consumer.ssn);

			ActivityUtil.setTextView(this, R.id.phones_text, currentAlarm.consumer.phoneNo);

			ActivityUtil.setTextView(this, R.id.doorcode_text, currentAlarm.consumer.doorCode);
			ActivityUtil.setTextView(this, R.id.keycode_text, currentAlarm.consumer.keyInfo);
			ActivityUtil.setTextView(this, R.id.waydesc_text, currentAlarm.consumer.routeDescription);
			ActivityUtil.setTextView(this, R.id.importantnotes_text, currentAlarm.consumer.importantNotes);

			ActivityUtil.setTextView(this, R.id.next_visit_description_text, currentAlarm.nextVisitList);

			// Each relative adds a name line and a phone line. Two relatives give four lines, plus
			// a trailing newline.
			Vector<RelativeInfo> relatives = currentAlarm.consumer.relatives;
			String famili = null;
			if (relatives != null && relatives.size() > 0) {
				StringBuilder sbs = new StringBuilder();
				for (RelativeInfo info : relatives) {
					sbs.append(info.mName).append("\n").append(info.mPhoneNumber).append("\n");
				}
				famili = sbs.toString();
			}

			if (famili != null && !TextUtils.isEmpty(famili)) {
				ActivityUtil.setTextView(this, R.id.relatives_info, famili);
			} else {
				ActivityUtil.setTextView(this, R.id.relatives_info, getText(R.string.value_not_available));
			}
			populateLatestAlarms(currentAlarm.latestAlarms);

			// The map icon appears only when the address is non-empty and showAddressInMap is on.
			// A tap opens a geo URI that queries street, zip code and city at zoom level 17.
			if (currentAlarm.consumer.address != null && currentAlarm.consumer.address.length() > 0) {
				final String text = currentAlarm.consumer.address + ", " + currentAlarm.consumer.city;
				final ImageView globeView = (ImageView) AlarmActivity.this.findViewById(R.id.globeimage);
				if (session().getSettings().showAddressInMap) {
					if (text != null && text.length() > 0) {
						globeView.setVisibility(View.VISIBLE);
						globeView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								final String strAddress = String.format("%s, %s %s", currentAlarm.consumer.address,
										currentAlarm.consumer.zipCode, currentAlarm.consumer.city);
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + strAddress + "&z=" + 17));
								AlarmActivity.this.startActivity(intent);
							}

						});

					}
				} else {
					globeView.setVisibility(View.INVISIBLE);
				}
			}

			// Buttons are set only after currentAlarm is bound, because updateButtonAppearance
			// reads its status. The incoming-alarm flag is then cleared, and visibility is marked
			// so the timeouts can show dialogs.
			updateButtonAppearance();
			session().getAlarmController().setIncommingAlarm(false);
			isActivityVisible = true;
			// A one-shot RFID acknowledgement. The flag is cleared after opening the reason screen
			// so that a later resume does not open it again.
			if (session().getSettings().enableAlarmRFID) {
				if (avvikelse) {
					currentAlarm.presenceVerificationMethod = "RFID";
					displayAcknowledgeOptions();
					avvikelse = false;
				}
			}
		}

	}

	/**
	 * A null or empty list leaves the earlier-alarms tab without an adapter.
	 */
	public void populateLatestAlarms(Vector<LatestAlarm> latestAlarms) {
		if (latestAlarms != null && latestAlarms.size() > 0) {
			final ListView lv = (ListView) this.findViewById(R.id.latest_alarms_list);
			@SuppressWarnings("unchecked")
			final AlarmAdapter<LatestAlarm> adapter = new AlarmAdapter<LatestAlarm>(this, R.layout.alarm_list_item, latestAlarms);
			lv.setAdapter(adapter);
		}
	}

	/**
	 * Called on the UI thread through ActivityAlarmObserver. Any status change first cancels the
	 * 10-minute auto-close. isMonitored is then set (true for Monitored, false for Revoked,
	 * unchanged otherwise) and the alarm is stored before the status branches run.
	 */
	private void handleAlarmStatusChange(Alarm alarm, String previousStatus) {
		cancelAlarmUnhandledTimerTask();

		AlarmInfoStorage ais = new AlarmInfoStorage(getApplicationContext());
		if ("Monitored".equals(alarm.status)) {
			alarm.isMonitored = true;
		} else if ("Revoked".equals(alarm.status)) {
			alarm.isMonitored = false;
		}
		ais.storeAlarmInfo(alarm);

		EventLog.add("AlarmActivity: handleAlarmStatusChange: " + alarm.status + " previousStatus: " + previousStatus);

		// The reaction to Revoked depends on the status the alarm had just before it.
		if ("Revoked".equals(alarm.status)) {
			session().getAlarmController().setNewCurrentAlarmStatus("Revoked");
			cancelAlarmSoundTask();
			if (previousStatus.equals("Accepted")) {
				// The alarm was taken by someone else before we got here.
				cancelAlarmAssignmentFailedTask();
				// The screen stays open until the user presses OK. That dialog's OK clears the
				// active alarm, removes the observer and finishes.
				showDialog(DIALOG_ALARM_ALREADY_TAKEN);
				// Order is important, only clear active alarm after clicking
				// "OK" in previous dialog
			} else if (previousStatus.equals("Rejected")) {
				// Nothing to do.
			} else if (previousStatus.equals("Monitored")) {
				// Shows the dialog and finishes at once, then clears the active alarm and detaches
				// the observer.
				showDialog(DIALOG_ALARM_WAS_REVOKED);
				finish();
				session().setActiveAlarm(null);
				currentAlarm.removeAlarmObserver(alarmObserver);
			} else {
				// Alarm server killed alarm...
				session().getAlarmController().stopAlarmAlert();
				finish();
				session().setActiveAlarm(null);
				currentAlarm.removeAlarmObserver(alarmObserver);
			}
		} else if ("Assigned".equals(alarm.status)) {
			// Taking alarm success
			alarm.isMonitored = true;
			ais.storeAlarmInfo(alarm);
			session().getAlarmController().setAlarmHandled(true);

			// The taking-alarm dialog is dismissed first and then the flag is cleared. The flag
			// being false makes the still-pending 30 s timeout message do nothing.
			if (mTakeAlarmDialog != null && mTakeAlarmDialog.isShowing()) {
				try {
					dismissDialog(DIALOG_TAKING_ALARM);
				} catch (Exception e) {
				}
			}
			isDialogTakingAlarmVisible = false;
			// Order is important, first dismiss "trying to take alarm" dialog,
			// then cancel scheduled failure message

			cancelAlarmAssignmentFailedTask();

			updateButtonAppearance();

			// When isDm80Alarm holds, the controller status becomes Accepted and the call handling
			// below runs. Any other alarm closes the screen once it is assigned.
			if (alarm.isDm80Alarm()) {
				session().getAlarmController().setNewCurrentAlarmStatus("Accepted");
				// With IPACSenabled and a voice alarm, this phone places the call itself through
				// ACTION_CALL. An empty callback number instead sets the status to Monitored and
				// shows the missing-number dialog.
				if (alarm.IPACSenabled && alarm.isVoiceAlarm()) {
					if (alarm.callbackNumber.length() > 0) {
						Intent call = new Intent(Intent.ACTION_CALL);
						call.setData(Uri.parse("tel:" + alarm.callbackNumber));
						startActivity(call);
					} else {
						session().getAlarmController().setNewCurrentAlarmStatus("Monitored");
						showDialog(DIALOG_MISSING_PHONE_NUMBER);
					}
				} else if (alarm.isVoiceAlarm()) {
					// Call timeout scheduled handler
					scheduleIncomingCallFailedAlert();
					showDialog(DIALOG_WAITING_FOR_INCOMING_CALL);
					isIncomingCallDialogShown = true;
					final Message msg = mHandler.obtainMessage(MSG_DIALOG_WAITING_FOR_INCOMING_CALL);
					mHandler.sendMessageDelayed(msg, 40000);// Take care of if
															// the call did
															// never happen. Stop
															// the waiting
															// dailog and show
															// no call event
															// message.
				}
			} else {
				finish();
			}
		} else if ("CallAnswered".equals(alarm.status)) {
			// client answered incoming call
			if (alarm.isVoiceAlarm()) {
				try {
					dismissDialog(DIALOG_WAITING_FOR_INCOMING_CALL);
					isIncomingCallDialogShown = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cancelCallFailedAlert();
		} else if ("CallFinished".equals(alarm.status)) {
			// call finished
			session().getAlarmController().setNewCurrentAlarmStatus("Monitored");
			cancelCallFailedAlert();
		} else if ("CallFailed".equals(alarm.status)) {
			// No incoming call or no answer from user
			session().getAlarmController().setNewCurrentAlarmStatus("Monitored");
			cancelCallFailedAlert();
			showDialog(DIALOG_ALARM_CALL_FAILED);
		} else if ("Completed".equals(alarm.status)) {
			alarm.isMonitored = false;
			ais.storeAlarmInfo(alarm);
			session().getAlarmController().setNewCurrentAlarmStatus("Monitored");

		}
	}

	/**
	 * Disables NFC foreground dispatch and dismisses the waiting dialog, then marks the screen
	 * invisible so the delayed timeouts show nothing while it is paused.
	 */
	protected void onPause() {
		nfc.disableForeground();
		EventLog.add("AlarmActivity NotVisible");
		if (isIncomingCallDialogShown) {
			try {
				dismissDialog(DIALOG_WAITING_FOR_INCOMING_CALL);
			} catch (Exception e) {
			}
			isIncomingCallDialogShown = false;
		}
		isActivityVisible = false;

		super.onPause();
	}

	/**
	 * Undoes what onCreate and the timers set up: the observer, the pending runnables, any running
	 * discovery and the broadcast receiver, which was registered in onCreate.
	 */
	public void onDestroy() {
		if (currentAlarm != null) {
			currentAlarm.removeAlarmObserver(alarmObserver);
		}
		super.onDestroy();
		cancelAlarmUnhandledTimerTask();
		cancelCallFailedAlert();
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
		}
		// Don't forget to unregister the ACTION_FOUND receiver.
		unregisterReceiver(mReceiver);
	}

	/**
	 * While the take button still reads "take alarm", Back only silences the alert and the screen
	 * stays. Otherwise Back clears the session's active alarm and leaves.
	 */
	public void onBackPressed() {
		Button takeButton = (Button) findViewById(R.id.take_alarm_button);
		if (takeButton.isShown() && takeButton.getText().equals(getString(R.string.take_alarm)))
			session().getAlarmController().stopAlarmAlert();
		else {
			session().setActiveAlarm(null);
			super.onBackPressed();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog;

		switch (id) {
		case DIALOG_ALARM_ALREADY_TAKEN:
			// Finishes the screen and only then removes the observer and clears the active alarm,
			// so the alarm stays active until the user has pressed OK.
			builder.setMessage(getText(R.string.ALERT_ALARM_ALREADY_TAKEN)).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						dismissDialog(DIALOG_WAITING_FOR_INCOMING_CALL);
						isIncomingCallDialogShown = false;
					} catch (Exception e) {
					}
					finish();
					currentAlarm.removeAlarmObserver(alarmObserver);
					session().setActiveAlarm(null);
				}
			});

			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			break;
		case DIALOG_ALARM_WAS_REVOKED:
			builder.setMessage(getText(R.string.ALERT_ALARM_ALREADY_TAKEN)).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						dismissDialog(DIALOG_WAITING_FOR_INCOMING_CALL);
						isIncomingCallDialogShown = false;
					} catch (Exception e) {
					}
				}
			});
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			break;
		case DIALOG_ALARM_CALL_FAILED:
			builder.setMessage(getText(R.string.ALERT_INCOMING_CALL_FAILED)).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						dismissDialog(DIALOG_WAITING_FOR_INCOMING_CALL);
						isIncomingCallDialogShown = false;
					} catch (Exception e) {
					}
				}
			});
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			break;
		case DIALOG_WAITING_FOR_INCOMING_CALL:
			// An indeterminate progress dialog. Back cancels it but a touch outside does not, and
			// the empty cancel listener means cancelling only hides it.
			dialog = ProgressDialog.show(this, "", getText(R.string.ALERT_WAITING_FOR_CALL), true);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});
			break;
		case DIALOG_TAKING_ALARM:
			// Kept in a field so that the timeout message and the Assigned branch can check
			// isShowing before dismissing it.
			mTakeAlarmDialog = ProgressDialog.show(this, "", getText(R.string.ALERT_TAKING_ALARM), true);
			mTakeAlarmDialog.setCancelable(true);
			mTakeAlarmDialog.setCanceledOnTouchOutside(false);
			mTakeAlarmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});
			dialog = mTakeAlarmDialog;
			break;
		case DIALOG_NO_CONNECTION_ERROR:
			builder.setMessage(getText(R.string.alarm_error)).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			break;
		case DIALOG_MISSING_PHONE_NUMBER:
			// Pressing OK drops the alarm entirely: the active alarm is cleared, the observer is
			// removed and the screen closes.
			builder.setMessage(getText(R.string.ALERT_ALARM_MISSING_PHONE_NUMBER)).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					session().setActiveAlarm(null);
					currentAlarm.removeAlarmObserver(alarmObserver);
					finish();
				}
			});
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			break;
		// Opens the system request to enable Bluetooth without waiting for a result, so the user
		// has to start the lock or search action again.
		case DIALOG_BT_OK:
			builder.setMessage(getText(R.string.activate_bluetooth)).setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivity(enableBtIntent);
						}
					});
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			break;
		case DIALOG_BT_NOT_FOUND:
			builder.setMessage(getText(R.string.bt_not_found)).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			break;
		case DIALOG_BATTERY_CHANGE:
			builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.battery_low_level))
					.setCancelable(false).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		// Both ids share the critical-battery message.
		case DIALOG_BATTERY_DEAD:
		case DIALOG_BATTERY_CRITICAL:
			builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.battery_critical))
					.setCancelable(false).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_KEYS_EXPIRED:
			builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.key_expired)).setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_LOCK_COMMUNICATION_ERROR:
			builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.lock_communication_error)).setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_BLE_COMMUNICATION_ERROR:
			builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.ALERT_NO_LOCKS_FOUND))
					.setMessage(getText(R.string.search_lock__error)).setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_BLE_LOCK_ERROR:
			builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.ble_lock_error))
					.setCancelable(false).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_BLE_DOOR_OPEN_NOTIFICATION:
			builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.error_door_open_notification)).setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG__SECURITY_DOOR_NOTIFICATION:
			builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.security_door_notification)).setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_KEYS_EXPIRED_NO_INTERNET:
			builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning))
					.setMessage(getText(R.string.key_expired_no_intenet)).setCancelable(false)
					.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	private class ActivityAlarmObserver implements Alarm.AlarmObserver {
		/**
		 * Alarm callbacks can arrive on any thread, so each change is handed to the UI thread
		 * before it touches views or dialogs.
		 */
		public void alarmStatusChanged(final Alarm alarm, final String previousStatus) {
			AlarmActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					handleAlarmStatusChange(alarm, previousStatus);
				}
			});
		}
	}

	/**
	 * Sets the three buttons from the alarm status, which falls into one of three cases:
	 * Completed, Unhandled, or anything else.
	 */
	public void updateButtonAppearance() {
		final Button takeButton = (Button) findViewById(R.id.take_alarm_button);
		final Button rejectButton = (Button) findViewById(R.id.reject_alarm_button);
		final Button ackAlarmBtButton = (Button) findViewById(R.id.ack_alarm_bt);

		// INVISIBLE rather than GONE keeps the space that the buttons take up.
		if ("Completed".equals(currentAlarm.status)) {
			// Make invisible but keep them so layout stays the same
			rejectButton.setVisibility(View.INVISIBLE);
			takeButton.setVisibility(View.INVISIBLE);
			ackAlarmBtButton.setVisibility(View.GONE);
		} else if (!"Unhandled".equals(currentAlarm.status)) {
			takeButton.setText(R.string.button_acknowledge);
			rejectButton.setVisibility(View.VISIBLE);
			rejectButton.setClickable(true);
			rejectButton.setText(R.string.button_monitor);
			rejectButton.setBackgroundResource(R.drawable.green_button);

			if (session().getSettings().enableAlarmRFID) {
				Vector<LockInfo> locks = session().getActiveAlarm().consumer.locks;
				boolean enableButton = false;

				// The prefix checked here is the same one mReceiver looks for in colon form at the
				// start of Bluetooth addresses.
				if (currentAlarm.consumer != null && !TextUtils.isEmpty(currentAlarm.consumer.rfid) && currentAlarm.consumer.rfid.toLowerCase().startsWith("00a096")) {
					enableButton = true;

				}

				if (locks != null && locks.size() > 0) {
					enableButton = true;
				}

				if (enableButton) {
					ackAlarmBtButton.setVisibility(View.VISIBLE);
				}
			}
		} else if ("Unhandled".equals(currentAlarm.status)) {
			ackAlarmBtButton.setVisibility(View.GONE);
			if (!session().getSettings().alarmRejectButtonEnabled) {
				rejectButton.setVisibility(View.GONE);
				rejectButton.setClickable(false);
			} else {
				rejectButton.setVisibility(View.VISIBLE);
				rejectButton.setClickable(true);
				rejectButton.setText(R.string.deny);
				rejectButton.setBackgroundResource(R.drawable.red_button);
			}
			takeButton.setText(R.string.take_alarm);
		}
	}

	/**
	 * Opens the select reason activity
	 */
	public void displayAcknowledgeOptions() {
		// Callers set currentAlarm.presenceVerificationMethod before calling this.
		// onActivityResult then signs the alarm using the reason that the screen returns.
		final Intent reasonSelectionIntent = new Intent(this, ReasonSelectionActivity.class);
		startActivityForResult(reasonSelectionIntent, SELECT_REASON);
	}

	/**
	 * Shows the progress dialog, arms the 30 s timeout, starts monitoring the alarm and sends the
	 * take request. The outcome arrives later as a status change through the observer, and because
	 * the failure callback is empty, a missing answer is covered only by the 30 s message.
	 */
	public void takeAlarm() {
		showDialog(DIALOG_TAKING_ALARM);
		isDialogTakingAlarmVisible = true;
		final Message msg = mHandler.obtainMessage(MSG_DIALOG_TAKING_ALARM);
		mHandler.sendMessageDelayed(msg, 30000);// Take care, beginning of on
												// alarm take to take care of
												// on taking alarm
		// monitor
		session().getAlarmMonitor().monitor(currentAlarm);

		currentAlarm.takeAlarm(new Alarm.TakeAlarmCallBack() {
			@Override
			public void onFailureOrTimeout() {
			}
		}, session());
	}

	public void signAlarm(String alarmReasonId, String reasonText) {
		currentAlarm.signAlarm(alarmReasonId, session(), reasonText);
	}

	/**
	 * Stops the sound timer and sends the rejection. The active alarm is cleared and the observer
	 * is removed before the screen closes, so no later status change reaches this screen.
	 */
	public void rejectAlarm() {
		cancelAlarmSoundTask();
		currentAlarm.reject(session());
		session().setActiveAlarm(null);
		currentAlarm.removeAlarmObserver(alarmObserver);
		finish();
	}

	// ---------- LIFE-CYCLE / OPTION MENU METHODS ----------

	// Creates the menu items
	public boolean onCreateOptionsMenu(Menu menu) {
		if (currentAlarm != null) {
			if (currentAlarm.status.equals("Completed")) {
				menu.add(Menu.NONE, MENU_SEND_LOG, Menu.NONE, getText(R.string.menu_send_log)).setIcon(android.R.drawable.ic_menu_send);
			}
		}

		if (session().getActiveAlarm() != null) {
			if (session().getActiveAlarm().consumer != null) {
				Vector<LockInfo> locks = session().getActiveAlarm().consumer.locks;

				if (locks != null && locks.size() > 0) {
					menu.add(Menu.NONE, MENU_LOCK, Menu.NONE, R.string.button_lock).setIcon(android.R.drawable.ic_lock_lock);
					menu.add(Menu.NONE, MENU_UNLOCK, Menu.NONE, R.string.button_unlock).setIcon(android.R.drawable.ic_lock_lock);
				}
			}
		}

		return true;
	}

	/**
	 * Lock and unlock both need Bluetooth turned on. When getLockFromActiveAlarm resolves a lock
	 * it is used directly. It returns null only when there is more than one non-gate lock, and
	 * then the consumer's locks are searched and the first one found is used.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case MENU_SEND_LOG:
			// Captures the screen to picture.jpg before opening the mail screen.
			takePict();
			final Intent mailIntent = new Intent(this, MailActivity.class);
			startActivity(mailIntent);
			handled = true;
			break;
		case MENU_LOCK:
			if (mBluetoothAdapter != null) {
				if (!mBluetoothAdapter.isEnabled()) {
					showDialog(DIALOG_BT_OK);
				} else {
					Lock lock = getLockFromActiveAlarm();

					if (lock != null) {
						lock(lock);
					} else {
						if (session().getActiveAlarm() != null && session().getActiveAlarm().consumer != null) {
							searchAndLock(getApplicationContext(), session().getActiveAlarm().consumer.locks);
						}
					}
				}
			}
			handled = true;
			break;
		case MENU_UNLOCK:
			if (mBluetoothAdapter != null) {
				if (!mBluetoothAdapter.isEnabled()) {
					showDialog(DIALOG_BT_OK);
				} else {
					Lock lock = getLockFromActiveAlarm();

					if (lock != null) {
						unlock(lock);
					} else {
						if (session().getActiveAlarm() != null && session().getActiveAlarm().consumer != null) {
							searchAndUnLock(getApplicationContext(), session().getActiveAlarm().consumer.locks);
						}
					}
				}
			}
			handled = true;
			break;
		default:
			handled = false;
		}

		return handled;
	}

	/**
	 * Shows a progress dialog and sends the unlock command. On success the phone vibrates for 600
	 * ms and a battery dialog may follow. On failure, code 7 shows only the critical-battery
	 * dialog. Any other code can show the low-battery dialog and then one more dialog, chosen as
	 * 70, 71 or anything else.
	 */
	private void unlock(final Lock lock) {

		final ProgressDialog unlockDialog = ProgressDialog.show(this, "", getText(R.string.ALERT_UNLOCKING), true);

		// onSuccess dismisses the dialog on the lock's thread; both callbacks show their dialogs
		// on the UI thread.
		lock.unlock(session().getUserName(), session().getSttLoginHelper(), true, session(), new LockCommandCallback() {

			@Override
			public void onSuccess(Lock lock) {
				if (mVibrator != null) {
					mVibrator.vibrate(600);
				}

				// Battery flags are read on the callback thread before any dialog is shown, and
				// the runnable captures them as finals.
				final boolean isBadBattery = lock.isBadBattery();
				final boolean isLowBattery = lock.isLowBattery();

				unlockDialog.dismiss();

				AlarmActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isBadBattery) {
							showDialog(DIALOG_BATTERY_CRITICAL);
						} else if (isLowBattery) {
							showDialog(DIALOG_BATTERY_CHANGE);
						}
					}
				});
			}

			@Override
			public void onFailure(final Lock lock, final int errorCode) {

				final boolean isLowBattery = lock.isLowBattery();
				AlarmActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						unlockDialog.dismiss();

						// With code 7, the other checks are skipped entirely.
						if (errorCode == 7) {
							showDialog(DIALOG_BATTERY_CRITICAL);
						} else {
							if (isLowBattery) {
								showDialog(DIALOG_BATTERY_CHANGE);
							}
							if (errorCode == 70) {
								showDialog(DIALOG_KEYS_EXPIRED_NO_INTERNET);
							} else if (errorCode == 71) {
								showDialog(DIALOG_KEYS_EXPIRED);
							} else {
								showDialog(DIALOG_LOCK_COMMUNICATION_ERROR);
							}
						}
					}

				});
			}
		});
	}

	/**
	 * Type 3 needs BLE. Without it a communication-error dialog is shown. With it, the lock chain
	 * activity gets the address, the lock and operation value 2, and its answer returns to
	 * onActivityResult under LOCK_SELECTION.
	 */
	private void lock(final Lock lock) {
		// Device type 3 is handled by the lock chain activity
		if (lock.getDeviceType() == 3) {
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				showDialog(DIALOG_BLE_COMMUNICATION_ERROR);
			} else {
				Intent intent = new Intent(AlarmActivity.this, LockChainActivity.class);
				intent.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, lock.lockAddress);
				intent.putExtra("Lock", lock);
				intent.putExtra(LockChainActivity.OPERATION_LOCK, 2);
				startActivityForResult(intent, LOCK_SELECTION);
			}
		} else {
			// Unlike unlock, the failure path here checks the battery flags before the error code,
			// so a bad battery hides codes 70 and 71.
			final ProgressDialog lockDialog = ProgressDialog.show(this, "", getText(R.string.ALERT_LOCKING), true);

			lock.lock(session().getUserName(), session().getSttLoginHelper(), true, session(), new LockCommandCallback() {

				@Override
				public void onSuccess(Lock lock) {
					if (mVibrator != null) {
						mVibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
					}

					final boolean isBadBattery = lock.isBadBattery();
					final boolean isLowBattery = lock.isLowBattery();

					lockDialog.dismiss();

					AlarmActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isBadBattery) {
								showDialog(DIALOG_BATTERY_CRITICAL);
							} else if (isLowBattery) {
								showDialog(DIALOG_BATTERY_CHANGE);
							}
						}
					});
				}

				@Override
				public void onFailure(final Lock lock, final int errorCode) {

					final boolean isBadBattery = lock.isBadBattery();
					final boolean isLowBattery = lock.isLowBattery();
					AlarmActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lockDialog.dismiss();

							if (isBadBattery) {
								showDialog(DIALOG_BATTERY_CRITICAL);
							} else if (isLowBattery) {
								showDialog(DIALOG_BATTERY_CHANGE);
							}else if (errorCode == 70) {
								showDialog(DIALOG_KEYS_EXPIRED_NO_INTERNET);
							} else if (errorCode == 71) {
								showDialog(DIALOG_KEYS_EXPIRED);
							} else {
								showDialog(DIALOG_LOCK_COMMUNICATION_ERROR);
							}
						}

					});
				}
			});
		}

	}

	/**
	 * Any earlier search dialog is replaced so that only one is tracked in progress. Discovery
	 * results then arrive in mReceiver, which either matches a device or reports not-found when
	 * discovery ends.
	 */
	private void ackAlarmWithBtDevice() {
		// Request discover from BluetoothAdapter
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				showDialog(DIALOG_BT_OK);
			} else {
				if (progress != null) {
					if (progress.isShowing()) {
						progress.dismiss();
					}
					progress = null;
				}
				progress = ProgressDialog.show(AlarmActivity.this, "", getText(R.string.bt_find_device), true);
				mBluetoothAdapter.startDiscovery();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == SELECT_REASON) {
				// The window is hidden while the alarm is signed and the screen finishes, so it
				// does not flash back into view.
				setVisible(false);

				String reasonText = data.getStringExtra(REASON_TEXT);
				// The reason screen returns the reason id as the intent action and the free text
				// under REASON_TEXT.
				signAlarm(data.getAction(), reasonText);
				session().getAlarmController().setAlarmHandled(false);
				session().setActiveAlarm(null);
				finish();
			} else if (requestCode == LOCK_SELECTION) {
				if (data != null) {
					// The lock chain activity returns configuration values, the operation and the
					// lock. The status is passed on as 0 and errorCode as 1, so the keys-expired
					// branch in handleBatteryStatus is never taken from here.
					BleConfigurationValues values = (BleConfigurationValues) data.getSerializableExtra(LockChainActivity.BATTERY_OBJECT);
					int lockOption = data.getIntExtra(LockChainActivity.OPERATION_LOCK, 0);
					Lock lock = (Lock) data.getSerializableExtra("Lock");

					if (lock != null) {
						String lockAddress = lock.lockAddress;
						handleBatteryStatus(lock, values, lockAddress, lockOption, 0, 1);
					}

					if (values != null) {
						EventLog.add(values.toString());
					}
				}
			}
			break;
		case RESULT_CANCELED:
			if (requestCode == SELECT_REASON)
				setVisible(true);
			break;
		default:
			setVisible(true);
			break;
		}
	}

	/**
	 * op 1 maps to event type 0 with a 600 ms vibration, and any other op maps to event type 1
	 * with the vibration pattern. battery_state 1 or 2 means low and 3 means bad. Only the first
	 * matching dialog is shown. For example, op 2, status 0, errorCode 1 and battery_state 2 give
	 * the pattern vibration and the battery-change dialog.
	 */
	private void handleBatteryStatus(Lock lock, BleConfigurationValues values, String address, int op, int status, int errorCode) {
		int eventType = 1;
		if (op == 1) {
			eventType = 0;
		}

		boolean isBadBattery = false;
		boolean isLowBattery = false;

		if (status == 0) {
			if (op == 1) {
				if (null != mVibrator)
					mVibrator.vibrate(600);
			} else {
				if (mVibrator != null) {
					mVibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
				}

			}

		}

		// The lock message is sent only when values are present, and it carries the event type
		// derived from op.
		if (values != null) {
			if (values.battery_state == 1 || values.battery_state == 2) {
				isLowBattery = true;
			} else if (values.battery_state == 3) {
				isBadBattery = true;
			}
			lock.sendLockMessage(values, eventType, status, session());
		}
		// The dialog checks run in a fixed order and stop at the first match. For example, with
		// battery_state 0, errorCode 1 and values.status 8, the security-door notification is
		// shown. Any exception in the chain is swallowed, and then no dialog appears.
		try {
			if (isBadBattery) {
				showDialog(DIALOG_BATTERY_CRITICAL);
			} else if (isLowBattery) {
				showDialog(DIALOG_BATTERY_CHANGE);
			} else if (errorCode == 0 || errorCode == 2) {
				showDialog(DIALOG_KEYS_EXPIRED);
			} else if (values.status == 6) {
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
		} catch (Exception e) {
		}
	}

	// ---------- TIMER SUPPORT FOR PERIODIC ALARM SOUNDS ----------

	// Reschedules itself every 20 seconds while the alarm is unhandled.
	synchronized void scheduleAlarmSoundTask() {
		// Cancelling first leaves at most one posting pending. Each run posts a fresh runnable 20
		// s later for as long as the status is still Unhandled.
		cancelAlarmSoundTask();
		alarmSoundTask = new Runnable() {
			public void run() {
				if ("Unhandled".equals(currentAlarm.status)) {
					scheduleAlarmSoundTask();
				}
			}
		};
		handler.postDelayed(alarmSoundTask, 20000);
	}

	private void cancelAlarmSoundTask() {
		handler.removeCallbacks(alarmSoundTask);
	}

	/**
	 * 600000 ms is 10 minutes. The task is cancelled by any status change and in onDestroy, so it
	 * fires only for an alarm that nobody has touched.
	 */
	void scheduleAlarmUnhandledTask() {
		cancelAlarmUnhandledTimerTask();
		onAlarmExpiredCallback = new Runnable() {
			public final void run() {
				if ("Unhandled".equals(currentAlarm.status)) {
					EventLog.add("Ignored the alarm as it was unhandled for long.");
					finish();
					// Activity only closes, so don't clear active alarm or
					// remove alarm observer
				}
			}
		};
		handler.postDelayed(onAlarmExpiredCallback, 600000);
	}

	private void cancelAlarmUnhandledTimerTask() {
		handler.removeCallbacks(onAlarmExpiredCallback);
	}

	private void cancelAlarmAssignmentFailedTask() {
		handler.removeCallbacks(onAlarmAssignementFailedCallback);
	}

	private void scheduleIncomingCallFailedAlert() {
		cancelCallFailedAlert();
		incomingCallFailedAlertTask = new Runnable() {
			public final void run() {
				showDialog(DIALOG_ALARM_CALL_FAILED);
			}
		};
		// The setting is in seconds. A value of 45 gives 45000 ms, and 0 runs the runnable on the
		// next pass of the loop.
		int DELAY = session().getSettings().incomingCallTimeout * 1000;
		handler.postDelayed(incomingCallFailedAlertTask, DELAY);
	}

	private void cancelCallFailedAlert() {
		handler.removeCallbacks(incomingCallFailedAlertTask);
	}

	private void takePict() {
		// A fixed file name in the app's own files, overwritten on each call.
		String mPath = getFilesDir().toString() + "/picture.jpg";
		// Create and Read the screen into a Bitmap object
		View v1 = getWindow().getDecorView();
		v1.setDrawingCacheEnabled(true);
		// The bitmap is copied before the drawing cache is disabled, because disabling the cache
		// releases the cached bitmap.
		Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
		v1.setDrawingCacheEnabled(false);

		File imageFile = new File(mPath);
		FileOutputStream fout;
		// Saved as JPEG at quality 90, and any I/O error is only printed.
		try {
			fout = new FileOutputStream(imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			fout.flush();
			fout.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Gate entries are dropped first. With no alarm, no locks or only gates, a Lock wrapping an
	 * empty LockInfo is returned. Exactly one remaining entry becomes the lock. More than one
	 * gives null. For example, lock A plus gate B gives A, while locks A and C give null.
	 */
	private Lock getLockFromActiveAlarm() {
		Lock lock = null;

		if (session().getActiveAlarm() != null && session().getActiveAlarm().consumer != null) {
			Vector<LockInfo> lockInfo = session().getActiveAlarm().consumer.locks;

			if (lockInfo != null && lockInfo.size() > 0) {
				Vector<LockInfo> lockInfoL = new Vector<LockInfo>();
				for (int i = 0; i < lockInfo.size(); i++) {
					if (!Gate.isGate(lockInfo.get(i))) {
						lockInfoL.add(lockInfo.get(i));
					}
				}

				if (lockInfoL.size() > 0) {
					if (lockInfoL.size() == 1) {
						LockInfo info = lockInfoL.firstElement();

						if (info != null) {
							lock = new Lock(info);
						} else {
							lock = new Lock(new LockInfo());
						}
					} else {
						EventLog.add("Found more than on lock return null");
					}
				} else {
					lock = new Lock(new LockInfo());
				}
			} else {
				lock = new Lock(new LockInfo());
			}
		} else {
			lock = new Lock(new LockInfo());
		}

		return lock;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			handled = true;
		}
		return handled;
	}

	/**
	 * Binds each earlier alarm to a recycled row: the time at top left, the type at top right and
	 * the reason at bottom right.
	 */
	private static class AlarmAdapter<T extends LatestAlarm> extends ArrayAdapter<T> {

		private Vector<T> items;

		public AlarmAdapter(Context context, int textViewResourceId, Vector<T> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.activity_list_item, null);
			}
			LatestAlarm o = items.get(position);
			if (o != null) {
				v.setTag(o);
				TextView tl = (TextView) v.findViewById(R.id.toplefttext);
				TextView tr = (TextView) v.findViewById(R.id.toprighttext);
				TextView br = (TextView) v.findViewById(R.id.bottomrighttext);
				if (tl != null) {
					tl.setText(CalendarUtil.getFormattedTime(o.dateTime));
				}

				if (tr != null) {
					// An empty type shows as blank, and an empty reason shows the
					// unspecified-alarm text.
					if (o.alarmType.length() > 0) {
						tr.setText(o.alarmType);
					} else
						tr.setText("");
				}

				if (br != null) {
					if (o.alarmReason.length() > 0) {
						br.setText(o.alarmReason);
					} else {
						br.setText(R.string.unspecified_alarm);
					}
				}
			}
			return v;
		}
	}

	/**
	 * Searches only among the given lock infos. On success the first lock found is stored in
	 * mFoundLock and locked on the UI thread once the dialog is dismissed. A failure, or an empty
	 * result, only dismisses the dialog.
	 */
	public void searchAndLock(final Context context, Vector<LockInfo> lockInfoVector) {
		final ProgressDialog lockDialog = ProgressDialog.show(this, "", getText(R.string.ALERT_LOCKING), true);
		SttLockSearcher sls = new SttLockSearcher();

		SttLockSearcher.LockSearchWithoutVisitsCallback callback = new SttLockSearcher.LockSearchWithoutVisitsCallback() {

			@Override
			public void onSearchFinished(Vector<LockInfo> infoVector) {
				EventLog.add("onSearchFinished");
				mFoundLock = null;
				if (infoVector != null && infoVector.size() > 0) {
					EventLog.add("first element = " + infoVector.firstElement().address);

					mFoundLock = new Lock(infoVector.firstElement());
				}

				AlarmActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						lockDialog.dismiss();

						if (mFoundLock != null) {
							EventLog.add("loxk is : " + mFoundLock.lockAddress);
							lock(mFoundLock);
						}
					}
				});

			}

			@Override
			public void onSearchFailed() {
				EventLog.add("onSearchFailed");
				AlarmActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						lockDialog.dismiss();
					}
				});

			}
		};

		sls.searchLocks(context, callback, lockInfoVector);
	}

	/**
	 * Works like searchAndLock, except that it ends in unlock.
	 */
	public void searchAndUnLock(final Context context, Vector<LockInfo> lockInfoVector) {
		final ProgressDialog lockDialog = ProgressDialog.show(this, "", getText(R.string.ALERT_LOCKING), true);
		SttLockSearcher sls = new SttLockSearcher();

		SttLockSearcher.LockSearchWithoutVisitsCallback callback = new SttLockSearcher.LockSearchWithoutVisitsCallback() {

			@Override
			public void onSearchFinished(Vector<LockInfo> infoVector) {
				EventLog.add("onSearchFinished");
				mFoundLock = null;
				if (infoVector != null && infoVector.size() > 0) {
					EventLog.add("first element = " + infoVector.firstElement().address);

					mFoundLock = new Lock(infoVector.firstElement());
				}

				AlarmActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						lockDialog.dismiss();

						if (mFoundLock != null) {
							EventLog.add("loxk is : " + mFoundLock.lockAddress);
							unlock(mFoundLock);
						}
					}
				});

			}

			@Override
			public void onSearchFailed() {
				EventLog.add("onSearchFailed");
				AlarmActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						lockDialog.dismiss();
					}
				});

			}
		};

		sls.searchLocks(context, callback, lockInfoVector);
	}

	// Create a BroadcastReceiver for ACTION_FOUND
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (device != null && device.getAddress() != null) {
					String address = device.getAddress();

					// Colons are removed from the address before comparing it with the rfid. For
					// example, "00:A0:96:12:34:56" becomes "00a096123456", which must equal the
					// rfid in lower case.
					if (address != null && address.toLowerCase().startsWith("00:a0:96")) {
						if (currentAlarm != null && currentAlarm.consumer != null) {
							if (!TextUtils.isEmpty(currentAlarm.consumer.rfid)) {
								EventLog.add("adrddd : " + currentAlarm.consumer.rfid);
								if (currentAlarm.consumer.rfid.toLowerCase().equals(address.toLowerCase().replaceAll("[:]", ""))) {
									mFoundBt = true;
									mBluetoothAdapter.cancelDiscovery();

									if (progress != null && progress.isShowing()) {
										progress.dismiss();
										progress = null;
									}

									currentAlarm.presenceVerificationMethod = "STT-BT-TAG";
									displayAcknowledgeOptions();
									// Returning here skips the lock check below, so a tag match is
									// recorded as a tag and never as a lock.
									return;
								}
							}
						}
					}

					// Runs for any device the tag check did not return on. It compares the
					// address, ignoring case, with the lock resolved from the active alarm.
					if (getLockFromActiveAlarm() != null && getLockFromActiveAlarm().lockAddress.toLowerCase().equals(address.toLowerCase())) {
						mBluetoothAdapter.cancelDiscovery();
						mFoundBt = true;
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
							progress = null;
						}

						currentAlarm.presenceVerificationMethod = "STT-LOCK";
						displayAcknowledgeOptions();
					}
				} else {
					EventLog.add("The device found is null");
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Discovery also ends after cancelDiscovery. A match has already set mFoundBt, so
				// no not-found dialog appears, and the flag is then reset for the next search.
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
					progress = null;
				}

				if (!mFoundBt) {
					showDialog(DIALOG_BT_NOT_FOUND);
				}

				mFoundBt = false;
			}
		}
	};
}
