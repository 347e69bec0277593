/*
 * Runs the lock screen of a visit for a lock administrator: it shows the consumer's current lock
 * and whether its key is valid, and for admins adds a settings tab where the lock's configuration
 * is read, edited and written back. Two lock paths run side by side. Type-3 locks are read, saved,
 * locked and unlocked by launching ConfigurationActivity or LockChainActivity, with their results
 * handled in onActivityResult. Other locks are driven directly through Lock callbacks and the
 * static currentLockConfiguration and currentExtendedLockConfiguration pair. A search reads the
 * first lock that answers and fills the form, and saving links the lock to the visit's consumer
 * and registers it with TES; the static lock and configuration fields are shared by every instance
 * until back or a removal clears them.
 */
package se.evvitor.sttmobile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.ble.ConfigurationActivity;
import se.evvitor.sttmobile.ble.LockChainActivity;
import se.evvitor.sttmobile.ble.data.BleConfigurationValues;
import se.evvitor.sttmobile.ble.data.GenericValues;
import se.evvitor.sttmobile.ble.data.Utility;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.LockMessage;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.log.LogHandler;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.visit.Visit;
import se.jalrizo.mobile.commonlock.ExtendedLockConfiguration;
import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.commonlock.LockConfiguration;
import se.jalrizo.mobile.commonlock.LockFirmwareVersion;
import se.jalrizo.mobile.commonlock.LogEntry;
import se.jalrizo.mobile.lock.FirmwareUpgradeReport;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockCommandCallback;
import se.jalrizo.mobile.lock.LockUpgradeCallback;
import se.jalrizo.mobile.lock.SttLockConnector;
import se.jalrizo.mobile.lock.SttLockSearcher;
import se.jalrizo.mobile.lock.SttLockSearcher.LockSearchWithoutVisitsCallback;

/**
 * Dialogs follow the managed showDialog and onCreateDialog scheme, and lock callbacks change views
 * only through runOnUiThread, since those callbacks may arrive on other threads.
 */
@SuppressLint("NewApi")
public class LockAdminVisitActivity extends SttMobileTabActivity {

	private Button mDoorLockButton;
	private Button mDoorOpenButton;
	private Button mSaveConfigButton;
	private ProgressDialog mSearchDialog = null;
	private ProgressDialog mSettingsDialog = null;
	private Visit visitInfo;
	/**
	 * Message code for MyHandler, posted 20 000 ms after a key request; the dialog ids below
	 * belong to showDialog and are a separate set of values.
	 */
	private static final int KEY_TIME_OUT = 4;
	/**
	 * Stored in mButtonOperation by the lock, unlock and save buttons, so that the admin-mode
	 * reminder knows which action to run once the user taps Proceed.
	 */
	private static final int LOCK_OPERATION = 1;
	private static final int UNLOCK_OPERATION = 2;
	private static final int SAVE_OPERATION = 3;
	/**
	 * Dialog ids for showDialog, each built in onCreateDialog; a managed dialog is created once
	 * and reused until removeDialog drops it.
	 */
	private static final int SEARCH_DIALOG = 7;
	private static final int SETTINGS_DIALOG = 8;
	/**
	 * Request code for the visit-exception screen opened from the options menu.
	 */
	private static final int SELECT_EXCEPTION = 1;
	private static final int DIALOG_SEARCH_FAILED = 4;
	private static final int DIALOG_GET_CONFIG_FAILED = 5;
	private static final int DIALOG_BT_OK = 6;
	private static final int DIALOG_LOCK_CONFIG_SAVED = 3;

	private static final int DIALOG_CONFIRM_BATTERY_CHANGE = 9;
	private static final int DIALOG_CONFIRM_LOCK_REMOVAL = 10;
	private static final int DIALOG_BATTERY_CHANGE_CONFIRMED = 11;
	private static final int DIALOG_LOCK_REMOVAL_CONFIRMED = 12;
	private static final int DIALOG_INSTALL_LOCK = 13;
	private static final int DIALOG_FETCH_LOCK_SETTINGS = 14;
	private static final int GATE_UNLOCK_TIME = 15;
	private static final int GET_KEY_DIALOG = 15;
	private static final int GET_KEY_FAILED = 16;
	private static final int GET_KEY_SUCCESS = 17;
	private static final int DIALOG_CALIBRATE_LOCK = 18;
	private static final int DIALOG_CALIBRATE_ERROR = 19;
	private static final int DIALOG_CALIBRATE_DONE = 20;
	/**
	 * Request codes for LockChainActivity (lock, unlock, calibrate) and ConfigurationActivity
	 * (read and save); onActivityResult branches on them after checking the result code.
	 */
	private static final int LOCK_SELECTION = 612;
	private static final int CONFIGURATION = 124;
	private static final int DIALOG_SET_ADMIN_MODE = 21;
	private static final int NUMBER_FORMAT_ERROR = 23;

	/**
	 * Item ids for the options menu built in onCreateOptionsMenu and handled in
	 * onOptionsItemSelected.
	 */
	private final int MENU_VISIT_EXCEPTION = 0;
	private final int MENU_LOCK = 1;
	private final int MENU_UNLOCK = 2;
	private final int MENU_SEARCH_LOCK = 3;
	private final int MENU_GET_LOCK_CONFIG = 4;
	private final int MENU_SET_LOCK_CONFIG = 5;
	private final int MENU_SEND_LOG = 6;
	private final int MENU_FIRMWARE_UPGRADE = 7;
	private final int MENU_SAVE_LOCK_IN_TES = 8;

	/**
	 * Static, so the selected lock outlives this activity instance and is visible to a recreated
	 * one; onBackPressed clears it, as does a lock removal started from lock home.
	 */
	private static Lock currentLock;
	private ProgressDialog mGetKeyDialog;
	private ProgressDialog gettingSettingsDialog;
	private ImageView mRefreshKeyImage;
	private ImageView mValidKey;
	/**
	 * Written by the getLockConfig callbacks and read by that worker thread after each wait, to
	 * decide whether to stop at this lock or try the next address.
	 */
	private Boolean mFound = false;
	/**
	 * True between onResume and onPause; callbacks check it before showing or dismissing dialogs
	 * so they don't act on a paused screen.
	 */
	private boolean isActivityVisible = false;
	/**
	 * Read from the lock_home extra; when true, back and lock removal hand a result intent to the
	 * caller describing what was done.
	 */
	private boolean launchedFromLockHome = false;
	/**
	 * Set by the last successful read of a non-type-3 lock; setLockConfiguration refuses to save
	 * while it is null, and onResume refills the form from it in admin mode.
	 */
	private static LockConfiguration currentLockConfiguration = null;
	private static ExtendedLockConfiguration currentExtendedLockConfiguration = null;
	/**
	 * Assigned in the same callbacks as the two configurations, so onResume can read it whenever
	 * currentLockConfiguration is non-null.
	 */
	private static LockFirmwareVersion lockFirmwareVersion;
	private NfcIntentHandler nfc;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set once a battery change is confirmed; in the result sent back to lock home it takes
	 * precedence over key_update.
	 */
	private boolean mBatteryChange = false;
	private boolean mKeyUpgraded = false;
	/**
	 * Built by the battery button just before the confirmation dialog is shown, because that
	 * dialog reads it when it is created.
	 */
	private String mBatteryMessage;
	/**
	 * Start of time spent on the visit; onDestroy adds the elapsed seconds only when this is set.
	 */
	private Date timeStarted;
	private Button mLockRemovalButton;
	private Button mBatteryChangeButton;

	private RadioButton mounting_left_button;
	private RadioButton mounting_right_button;
	private RadioButton lockNormalButton;
	private RadioButton lockLatchButton;
	private RadioButton lockSpringButton;
	private RadioButton lockSecurityButton;
	private RadioButton lockLatchPlusButton;
	private RadioButton boost_off;
	private RadioButton boost_on;
	private RadioButton magnetic_on;
	private RadioButton magnetic_off;
	private RadioButton sound_on_button;
	private RadioButton sound_off_button;
	private RadioButton action_none;
	private RadioButton action_lock;
	private RadioButton action_unlock;
	private RadioButton action_toggle;
	private RadioButton low_batt_light_on;
	private RadioButton low_batt_light_off;
	private RadioButton low_batt_sound_on;
	private RadioButton low_batt_sound_off;
	private CheckBox send_lock_log;
	private CheckBox blacklist_clear;
	private Button mCalibrateButton;
	private EditText waiting_time_text;
	private EditText max_connecting_time_text;
	private EditText hold_time_text;
	private EditText max_time_unlock_text;
	private EditText blacklist_address;
	private TextView serial_number_text;
	private TextView label_lock_type;
	private TextView firmware_version;
	private EditText battery_level_text;
	private EditText install_desc_text;
	private EditText silent_first;
	private EditText silent_last;
	private View r1_container;
	private View r1_gate_container;
	private View boost_container;
	private View magnetic_container;
	private View user_button_container;
	private View description_container;
	private View battery_container;
	private View audio_interval_container;
	private View audio_enable_container;
	private View lock_type_container;
	private View blacklist_container;
	private View hold_time_container;
	private View mount_type_container;
	private Vibrator mVibrator;
	/**
	 * Created with the activity so the key timeout can be posted and cancelled from the click
	 * handler and the key callback.
	 */
	private final MyHandler mHandler = new MyHandler(this);
	/**
	 * Set when a Get button found Bluetooth off; onResume then reopens the install or fetch prompt
	 * so the user can continue after turning Bluetooth on.
	 */
	private boolean launchInstallDialog = false;

	/**
	 * Addresses of type-3 locks handed to ConfigurationActivity as one list, kept free of
	 * duplicates.
	 */
	private ArrayList<String> bleLockTunstallListAddress = new ArrayList<String>();		
	/**
	 * Non-type-3 locks from the last search; a cancelled type-3 read falls back to reading these.
	 */
	private Vector<LockInfo> normalLockInfoList = new Vector<LockInfo>();
	/**
	 * Zero until a lock, unlock or save button sets it; any value outside the three operations
	 * makes Proceed do nothing.
	 */
	private int mButtonOperation = 0;

	/**
	 * Shows the message, or value_not_available when it is null or empty.
	 */
	private void setTextView(int resId, CharSequence message) {
		setTextView(resId, message, R.string.value_not_available);
	}

	/**
	 * Falls back to defaultResId for null or zero-length text, so a blank name shows the
	 * placeholder rather than an empty field.
	 */
	private void setTextView(int resId, CharSequence message, int defaultResId) {
		TextView t = (TextView) findViewById(resId);
		if (message != null && message.length() > 0) {
			t.setText(message);
		} else {
			t.setText(defaultResId);
		}
	}

	/**
	 * Holds the activity only weakly, so a delayed timeout message does not keep a finished
	 * activity in memory; once the activity is collected, messages are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<LockAdminVisitActivity> mActivity;
		public MyHandler(LockAdminVisitActivity activity) {
			mActivity = new WeakReference<LockAdminVisitActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LockAdminVisitActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				// Twenty seconds passed with no key answer: closes the progress dialog and reports
				// failure. Exceptions are swallowed because the activity may be finishing when the
				// message arrives.
				case KEY_TIME_OUT:
					try {
						if (activity.mGetKeyDialog != null) {
							activity.mGetKeyDialog.dismiss();
						}
						activity.showDialog(GET_KEY_FAILED);
					} catch(Exception ex) {
					}
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}
	}

	/**
	 * Builds the screen: picks the current lock, binds every view, wires listeners and tabs, then
	 * chooses the first tab or prompts an admin to install a lock.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Foreground NFC dispatch is switched on in onResume and off in onPause.
		nfc = new NfcIntentHandler(this,NfcIntentHandler.INTENT_VISIT_ACTIVITY);
		Intent intent = getIntent();
		if (intent != null) {
			launchedFromLockHome = intent.getBooleanExtra("lock_home", false);
		}
		// BLE-capable devices get the adapter from BluetoothManager, others the default adapter,
		// which can be null without Bluetooth; every check below only blocks when an adapter
		// exists and is off, so a null adapter proceeds as if enabled.
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
		} else {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		// The first lock of the active visit's consumer becomes the current lock. With no locks,
		// a fresh start clears currentLock, while a recreated activity keeps the static field.
		if (session() != null && session().getActiveVisit() != null && session().getActiveVisit().consumer !=null) {
			Vector<LockInfo> locks = session().getActiveVisit().consumer.locks;
			if (locks != null && locks.size() > 0) {
				currentLock = new Lock(locks.firstElement());	      	
			} else if (savedInstanceState == null) {
				currentLock = null;
			}
		}
		TitleBarHelper.registerContentAndCustomTitle(R.layout.visit,this, session());
		// Used for the title, the address line, the key refresh and the time added in onDestroy.
		visitInfo = session().getActiveVisit();
		if (visitInfo != null && visitInfo.consumer != null) {
			TitleBarHelper.setTitle(this,visitInfo.consumer.getName());
		}
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Hidden until a lock reports lock_type 4 or product_id 8, or the security type is picked
		// for such a lock.
		mCalibrateButton = (Button) findViewById(R.id.calibrate);
		mCalibrateButton.setVisibility(View.GONE);
		description_container = findViewById(R.id.description_container);
		install_desc_text = (EditText) findViewById(R.id.installdesc);
		mount_type_container = findViewById(R.id.mount_type_container);
		mounting_left_button = (RadioButton) findViewById(R.id.mounting_left_button);
		mounting_right_button = (RadioButton) findViewById(R.id.mounting_right_button);
		mounting_left_button.invalidate();
		mounting_right_button.invalidate();
		lock_type_container = findViewById(R.id.lock_type_container);
		label_lock_type = (TextView) findViewById(R.id.label_lock_type );
		lockNormalButton = (RadioButton) findViewById(R.id.locknormal);
		lockLatchButton = (RadioButton) findViewById(R.id.locklatch);
		lockSpringButton = (RadioButton) findViewById(R.id.lockspring);
		lockSecurityButton = (RadioButton) findViewById(R.id.locksecurity);
		lockLatchPlusButton = (RadioButton) findViewById(R.id.locklatchplus);
		hold_time_container = findViewById(R.id.hold_time_container);
		hold_time_text = (EditText) findViewById(R.id.hold_time);
		audio_enable_container = findViewById(R.id.audio_enable_container);

		sound_on_button = (RadioButton) findViewById(R.id.sound_on_button);
		sound_off_button = (RadioButton) findViewById(R.id.sound_off_button);
		audio_interval_container = findViewById(R.id.audio_interval_container);

		silent_first = (EditText) findViewById(R.id.silent_first);
		silent_last = (EditText) findViewById(R.id.silent_last);
		r1_container = findViewById(R.id.r1_container);
		waiting_time_text = (EditText) findViewById(R.id.waiting_time_text);
		max_connecting_time_text = (EditText) findViewById(R.id.max_connecting_time_text);
		r1_gate_container = findViewById(R.id.r1_gate_container);
		max_time_unlock_text = (EditText) findViewById(R.id.max_time_unlock_text);
		boost_container = findViewById(R.id.boost_container);
		boost_on = (RadioButton) findViewById(R.id.boost_on);
		boost_off = (RadioButton) findViewById(R.id.boost_off);

		magnetic_container = findViewById(R.id.magnetic_container);
		magnetic_on = (RadioButton) findViewById(R.id.magnetic_on);
		magnetic_off = (RadioButton) findViewById(R.id.magnetic_off);
		user_button_container = findViewById(R.id.user_button_container);
		action_none = (RadioButton) findViewById(R.id.noaction);
		action_lock = (RadioButton) findViewById(R.id.action_lock);
		action_unlock = (RadioButton) findViewById(R.id.action_unlock);
		action_toggle = (RadioButton) findViewById(R.id.action_toggle);

		battery_container = findViewById(R.id.battery_container);
		low_batt_sound_on = (RadioButton) findViewById(R.id.low_batt_sound_on);
		low_batt_sound_off = (RadioButton) findViewById(R.id.low_batt_sound_off);
		low_batt_light_on = (RadioButton) findViewById(R.id.low_batt_light_on);
		low_batt_light_off = (RadioButton) findViewById(R.id.low_batt_light_off);
		battery_level_text = (EditText) findViewById(R.id.battery_level_text);

		blacklist_container = findViewById(R.id.blacklist_container);
		blacklist_address = (EditText) findViewById(R.id.blacklist_addr);
		blacklist_clear = (CheckBox) findViewById(R.id.blacklist_clear_chkbox);

		send_lock_log = (CheckBox) findViewById(R.id.send_lock_log);

		firmware_version = (TextView) findViewById(R.id.firmware_version);
		serial_number_text = (TextView) findViewById(R.id.serial_number_text);

		mLockRemovalButton = (Button) findViewById(R.id.lockremovalbutton);
		mBatteryChangeButton = (Button)findViewById(R.id.batterychangebutton);
		mDoorLockButton = (Button)findViewById(R.id.lockdoor);
		mDoorOpenButton = (Button)findViewById(R.id.unlockdoor);
		mSaveConfigButton = (Button)findViewById(R.id.regsiterlock);
		mRefreshKeyImage= (ImageView)findViewById(R.id.refereshkey);
		mValidKey = (ImageView)findViewById(R.id.keyvalid);

		// Clearing the blacklist and adding an address are exclusive in setLockConfiguration, so
		// the address field is disabled while clear is checked.
		blacklist_clear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					blacklist_address.setEnabled(false);
				} else{
					blacklist_address.setEnabled(true);
				}

			}
		});

		// Accepts hours 0 to 24 inclusive: a value like 25 shows NUMBER_FORMAT_ERROR, empties the
		// field and puts back the hour stored in the lock's generic values when they exist.
		silent_first.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try{
					// The setText calls below re-enter this watcher; the emptied text is skipped
					// by this isEmpty check.
					if(!TextUtils.isEmpty(silent_first.getText().toString())){
						int value = Integer.parseInt(silent_first.getText().toString());
						if( value < 0 || value > 24){
							showDialog(NUMBER_FORMAT_ERROR);
							silent_first.setText("");
							if(currentLock != null && currentLock.getBleGenericValues() != null){
								silent_first.setText(""+currentLock.getBleGenericValues().audio_silent_first_hour);
							}
						}
					}
				} catch(Exception ex){

				}
			}
		});

		// Same 0 to 24 rule as silent_first, restoring the stored last silent hour on an
		// out-of-range entry.
		silent_last.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					if(!TextUtils.isEmpty(silent_last.getText().toString())){
						int value = Integer.parseInt(silent_last.getText().toString());
						if( value < 0 || value > 24){
							showDialog(NUMBER_FORMAT_ERROR);
							silent_last.setText("");
							if(currentLock != null && currentLock.getBleGenericValues() != null){
								silent_last.setText(""+currentLock.getBleGenericValues().audio_silent_last_hour);
							}
						}
					}
				}catch(Exception ex){

				}
			}
		});

		// Calibration needs a confirmation first; the dialog then starts LockChainActivity with
		// operation 3.
		mCalibrateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CALIBRATE_LOCK);

			}
		});

		// Shows the key progress dialog and arms a 20 000 ms timeout before asking TES for a new
		// key; the success callback removes the pending timeout.
		mRefreshKeyImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(GET_KEY_DIALOG);
				Message msg = mHandler.obtainMessage(KEY_TIME_OUT);
				mHandler.sendMessageDelayed(msg,20000);
				getValidKeyFromTes(currentLock,visitInfo.consumer,getApplicationContext());
			}
		});

		// Lock, unlock and save record the chosen operation and then show the admin-mode reminder;
		// the work runs only after Proceed.
		mDoorLockButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mButtonOperation = LOCK_OPERATION;
				showDialog(DIALOG_SET_ADMIN_MODE);
			}
		});

		mDoorOpenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mButtonOperation = UNLOCK_OPERATION;
				showDialog(DIALOG_SET_ADMIN_MODE);
			}
		});

		mSaveConfigButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mButtonOperation = SAVE_OPERATION;
				showDialog(DIALOG_SET_ADMIN_MODE);
			}
		});

		// Type-specific sections start hidden; updateUI, updateGateUI and the read callbacks
		// reveal those a lock supports.
		description_container.setVisibility(View.GONE);
		lock_type_container.setVisibility(View.GONE);
		hold_time_container.setVisibility(View.GONE);
		audio_interval_container.setVisibility(View.GONE);
		boost_container.setVisibility(View.GONE);
		magnetic_container.setVisibility(View.GONE);
		user_button_container.setVisibility(View.GONE);
		battery_container.setVisibility(View.GONE);
		blacklist_container.setVisibility(View.GONE);
		send_lock_log.setVisibility(View.GONE);

		// The five lock-type buttons sit in two RadioGroups, so each listener unchecks the other
		// type buttons by hand and clears a group, letting one choice span both groups.
		lockSecurityButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					hold_time_container.setVisibility(View.GONE);
					lockLatchButton.setChecked(false);
					lockNormalButton.setChecked(false);
					lockSpringButton.setChecked(false);
					lockSecurityButton.setChecked(true);
					if(currentLock != null && currentLock.getBleGenericValues() != null){
						// Calibration is offered only when the lock's stored type is already 4,
						// not merely because this button was checked.
						if(currentLock.getBleGenericValues().lock_type == 4){
							mCalibrateButton.setVisibility(View.VISIBLE);
							((RadioGroup) findViewById(R.id.group1)).clearCheck();
						}
					}
				}
			}
		});

		// Spring hides the hold time and calibration, like normal below.
		lockSpringButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean value) {
				if(value){
					hold_time_container.setVisibility(View.GONE);
					lockLatchButton.setChecked(false);
					lockNormalButton.setChecked(false);
					lockSecurityButton.setChecked(false);
					lockSpringButton.setChecked(true);
					mCalibrateButton.setVisibility(View.GONE);
					((RadioGroup) findViewById(R.id.group1)).clearCheck();
				}
			}
		});
		lockNormalButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean value) {
				if(value){
					hold_time_container.setVisibility(View.GONE);
					lockLatchButton.setChecked(false);
					lockSpringButton.setChecked(false);
					lockSecurityButton.setChecked(false);
					lockNormalButton.setChecked(true);
					mCalibrateButton.setVisibility(View.GONE);
					((RadioGroup) findViewById(R.id.group2)).clearCheck();
				}
			}
		});

		// Latch and latch plus use a hold time, so their listeners show the hold-time field; the
		// other types hide it.
		lockLatchButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean value) {
				if(value){
					hold_time_container.setVisibility(View.VISIBLE);
					hold_time_text.setFocusable(true);
					lockNormalButton.setChecked(false);
					lockSpringButton.setChecked(false);
					lockSecurityButton.setChecked(false);
					lockLatchButton.setChecked(true);
					mCalibrateButton.setVisibility(View.GONE);
					((RadioGroup) findViewById(R.id.group2)).clearCheck();

				}
			}
		});

		lockLatchPlusButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean value) {
				if(value){
					hold_time_container.setVisibility(View.VISIBLE);
					hold_time_text.setFocusable(true);
					lockNormalButton.setChecked(false);
					lockSpringButton.setChecked(false);
					lockSecurityButton.setChecked(false);
					lockLatchButton.setChecked(false);
					lockLatchPlusButton.setChecked(true);
					mCalibrateButton.setVisibility(View.GONE);
					((RadioGroup) findViewById(R.id.group2)).clearCheck();
				}
			}
		});

		// The silent-hours section only matters with sound on, so it follows this button.
		sound_on_button.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean value) {
				if(value){
					audio_interval_container.setVisibility(View.VISIBLE);
				} else{
					audio_interval_container.setVisibility(View.GONE);
				}
			}
		});

		// Removal is confirmed first; the Yes button calls unInstallLockFromTes.
		mLockRemovalButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CONFIRM_LOCK_REMOVAL);
			}
		});

		// Builds the confirmation text from the lock serial, CalendarUtil's date string and the
		// user's name, so currentLock must be set when this runs.
		mBatteryChangeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder sb = new StringBuilder();
				sb.append(getText(R.string.battery_message));
				sb.append(": ");
				sb.append(currentLock.serialNumber);
				sb.append("\n");
				sb.append(getText(R.string.battery_date));
				sb.append(": ");
				sb.append(CalendarUtil.getDateAsString());
				sb.append("\n");
				sb.append(getText(R.string.battery_by));
				sb.append(": ");
				sb.append(session().getSettings().user.name);
				mBatteryMessage = sb.toString();
				showDialog(DIALOG_CONFIRM_BATTERY_CHANGE);
			}
		});

		// The lock's device name heads the screen; a lock without a key shows the
		// ongoing-installation text instead, replacing the name.
		if (currentLock != null) {
			if (!TextUtils.isEmpty(currentLock.deviceName)) setTextView(R.id.top_text, currentLock.deviceName);
			if (!currentLock.hasLockKey()) {
				setTextView(R.id.top_text, getText(R.string.ongoing_installation));
				mRefreshKeyImage.setVisibility(View.INVISIBLE);
			}
		} else {
			setTextView(R.id.top_text, " ");
			mRefreshKeyImage.setVisibility(View.INVISIBLE);
		}
		// Tab 0 is the info view; tab 1, the settings view, is added only for lock admins, so
		// setCurrentTab(1) and the settings tab id only apply to them.
		TabHost mTabHost = getTabHost();
		mTabHost.addTab(mTabHost.newTabSpec(getText(R.string.tab_lock_admin_settings).toString()).setIndicator (getText(R.string.tab_lock_admin_settings)).setContent( R.id.infoview));
		if (visitInfo != null && visitInfo.consumer !=null) {
			setTextView(R.id.address_text, visitInfo.consumer.address + ", "+ visitInfo.consumer.city);
		} 

		if (currentLock != null && !TextUtils.isEmpty(currentLock.serialNumber)) {
			serial_number_text.setText(currentLock.serialNumber);
		} else {
			serial_number_text.setText(R.string.value_not_available);
		}

		if (currentLock != null && !TextUtils.isEmpty(currentLock.installedVersion)) {
			// For versions longer than 6 characters, shows the text between the last "NEC" and the
			// next "_". For example, "XNEC1.2.3_B" shows "1.2.3". A string without that marker
			// is shown as it is.
			if(currentLock.installedVersion.length()>6){
				StringBuilder sb = new StringBuilder(currentLock.installedVersion);  
				int firstOffset = sb.lastIndexOf("NEC");  
				int lastOffset = sb.indexOf("_",firstOffset);  
				String firmware = (firstOffset >= 0 && lastOffset >= firstOffset + 3) ? sb.substring(firstOffset+3, lastOffset) : currentLock.installedVersion;  
				firmware_version.setText(firmware);
			} else{
				firmware_version.setText(currentLock.installedVersion);
		}
} else {
	firmware_version.setText(R.string.value_not_available);
}

// Non-admins never see the settings view or the removal button.
if (session().isLockAdmin()) {
	mTabHost.addTab(mTabHost.newTabSpec(getText(R.string.title_settings).toString()).setIndicator(getText(R.string.title_settings)).setContent(R.id.entry_lock_view));
} else {
	findViewById(R.id.entry_lock_view).setVisibility(View.INVISIBLE);
	mLockRemovalButton.setVisibility(View.GONE);
}

// The key mark shows whether the current time lies inside the lock's validity window, as tested in
// isKeyValid.
if (currentLock != null ) {
	if (isKeyValid(currentLock)) {
		mValidKey.setBackgroundResource(R.drawable.btn_check_on);
		mRefreshKeyImage.setVisibility(View.INVISIBLE);
	} else {
		mValidKey.setBackgroundResource(R.drawable.btn_check_off_new);
		mRefreshKeyImage.setVisibility(View.INVISIBLE);
	}
	mTabHost.setCurrentTab(0);

} else if (session().isLockAdmin()) {
	mTabHost.setCurrentTab(1);
	showDialog(DIALOG_INSTALL_LOCK);
	mDoorLockButton.setVisibility(View.VISIBLE);
	mDoorOpenButton.setVisibility(View.VISIBLE);
	mSaveConfigButton.setVisibility(View.VISIBLE);
}

// A consumer with no lock list has nothing to remove or service, so those buttons go and the key
// shows as invalid.
if(visitInfo!=null && visitInfo.consumer.locks  == null){

	mLockRemovalButton.setVisibility(View.GONE);
	mBatteryChangeButton.setVisibility(View.GONE);
	mValidKey.setBackgroundResource(R.drawable.btn_check_off_new);
}
// Tab ids are the title strings. Opening settings asks to install when no lock is known, or to
// fetch settings when the lock has none yet: type-3 locks check their generic values, others their
// LockConfiguration. Lock, unlock and save buttons exist only on the settings tab.
mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
	@Override
	public void onTabChanged(String tabId) {
		if (tabId.equals(getString(R.string.title_settings))) {
			if (currentLock == null) {
				showDialog(DIALOG_INSTALL_LOCK);
			} else {
				if(currentLock.getDeviceType()==3){
					if(currentLock.getBleGenericValues() == null){
						showDialog(DIALOG_FETCH_LOCK_SETTINGS);
					}
				}
				else {
					if(currentLock.lockConfiguration() == null){
						showDialog(DIALOG_FETCH_LOCK_SETTINGS);
					}
				}
			}

			mDoorLockButton.setVisibility(View.VISIBLE);
			mDoorOpenButton.setVisibility(View.VISIBLE);
			mSaveConfigButton.setVisibility(View.VISIBLE);
			// Calibration is shown on this tab only for a lock whose stored type is 4.
			if (currentLock != null && currentLock.getBleGenericValues() != null) {
				if(currentLock.getBleGenericValues().lock_type == 4){
					mCalibrateButton.setVisibility(View.VISIBLE);
				} else {
					mCalibrateButton.setVisibility(View.GONE);
				}
			}
		} else {
			mDoorLockButton.setVisibility(View.GONE);
			mDoorOpenButton.setVisibility(View.GONE);
			mSaveConfigButton.setVisibility(View.GONE);
			mCalibrateButton.setVisibility(View.GONE);
		}
	}
});

// Applied after both tabs exist so the widget style covers them all.
ActivityUtil.changeTabWidgetStyle(getTabWidget());
}

/**
 * Clearing the visibility flag stops callbacks from opening dialogs while paused.
 */
@Override
public void onPause() {
	super.onPause();
	isActivityVisible = false;
	nfc.disableForeground();
}

@Override
public void onConfigurationChanged(Configuration newConfig)	{
	super.onConfigurationChanged(newConfig);
}

/**
 * Sends the user to login if the session ended; otherwise re-enables NFC, reopens a prompt
 * postponed for Bluetooth, and in admin mode refills the non-type-3 form from the static
 * configuration kept from the last read.
 */
@Override
public void onResume() {
	super.onResume();
	isActivityVisible = true;
	if (!session().isLoggedIn()) {
		startActivity(new Intent(this, LoginActivity.class)); 
		this.finish();
	} else {
		session().setTagViewActive(false);
		nfc.enableForeground();
		// The prompt is chosen by whether a lock is known: install when none, fetch settings
		// otherwise.
		if (launchInstallDialog) {
			if (currentLock == null) {
				showDialog(DIALOG_INSTALL_LOCK);
			} else {
				showDialog(DIALOG_FETCH_LOCK_SETTINGS);
			}
		}

		if (session().getSettings().isLockAdminMode()) {
			if (currentLockConfiguration != null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						serial_number_text.setText(""+ currentLockConfiguration.serialNumber());
						serial_number_text.invalidate();
						firmware_version.setText(""+ lockFirmwareVersion.getFirmwareVersion());
						firmware_version.invalidate();
						mounting_right_button.setChecked(currentLockConfiguration.isMountedRight());
						mounting_left_button.setChecked(!currentLockConfiguration.isMountedRight());

						sound_on_button.setChecked(currentLockConfiguration.isSoundEnabled());
						sound_off_button.setChecked(!currentLockConfiguration.isSoundEnabled());
						waiting_time_text.setText(""+ currentLockConfiguration.getMinimumWakeTime());
						waiting_time_text.invalidate();
						max_connecting_time_text.setText(""+ currentLockConfiguration.getSessionMaxTime());
						max_connecting_time_text.invalidate();
						// The unlock-time field applies only to lock type 2.
						if(currentLockConfiguration.getLockType() == 2){
							max_time_unlock_text.setText(""+ currentExtendedLockConfiguration.getmaxTimeUnlock());
							max_time_unlock_text.invalidate();
						}
					}
				});
			}
		}
	}
}

/**
 * Adds whole seconds since timeStarted to the visit, e.g. 95 400 ms later adds 95, then stores it
 * and reschedules the started-visit reminder; a finished visit is left as it is.
 */
@Override
public void onDestroy() {
	super.onDestroy();
	if (visitInfo != null && !visitInfo.isFinished() && timeStarted != null) {
		visitInfo.timeSpentOnVisit += (CalendarUtil.getTime().getTime() - timeStarted.getTime()) / 1000;
		session().getVisitHandler().storeVisit(visitInfo);
		session().getVisitHandler().scheduleStartedVisitReminder();
	}
}

/**
 * Builds each managed dialog on first use; an unknown id returns null.
 */
@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog;
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	switch (id) {
	// Get searches for locks unless Bluetooth is off, in which case it asks to turn it on and
	// marks the prompt to come back on resume. Cancel returns to the info tab.
	case DIALOG_INSTALL_LOCK:
		builder.setTitle(getText(R.string.install_lock_title))
		.setMessage(getText(R.string.install_lock_message))
		.setCancelable(false)
		.setPositiveButton(getText(R.string.button_get),new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				launchInstallDialog=false;
				if (mBluetoothAdapter!=null && !mBluetoothAdapter.isEnabled()) {
					launchInstallDialog = true;
					showDialog(DIALOG_BT_OK);
				}
				else {
					new FindLockAsync().execute();
				}
			}
		})
		.setNegativeButton(getText(R.string.button_cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				getTabHost().setCurrentTab(0);
			}
		});
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		break;

	// Same Bluetooth handling; a type-3 lock is read by ConfigurationActivity with action 27 and
	// others directly by getLockConfiguration. With no currentLock nothing happens.
	case DIALOG_FETCH_LOCK_SETTINGS:
		builder.setTitle(getText(R.string.get_lock_config))
		.setMessage(getText(R.string.install_lock_message))
		.setCancelable(false)
		.setPositiveButton(getText(R.string.button_get),new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				launchInstallDialog=false;
				if (mBluetoothAdapter!=null && !mBluetoothAdapter.isEnabled()) {
					launchInstallDialog = true;
					showDialog(DIALOG_BT_OK);
				}
				else {
					if (currentLock!=null) {
						if(currentLock.getDeviceType()==3){
							bleLockTunstallListAddress.clear();
							bleLockTunstallListAddress.add(currentLock.lockAddress);
							Intent intent = new Intent(LockAdminVisitActivity.this,ConfigurationActivity.class);
							intent.putStringArrayListExtra(ConfigurationActivity.LIST_OF_TUNSTALL_DEVICES,bleLockTunstallListAddress);
							intent.putExtra("configurationaction", 27);
							startActivityForResult(intent,CONFIGURATION);
						}
						else {
							getLockConfiguration(currentLock); 
						}
					}
				}

			}
		})
		.setNegativeButton(getText(R.string.button_cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				getTabHost().setCurrentTab(0);
			}
		});
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		break;    	

	// Proceed runs the operation stored in mButtonOperation, but only when a lock is selected.
	case DIALOG_SET_ADMIN_MODE:
		builder.setMessage(getText(R.string.admin_mode_reminder))
		.setCancelable(false)
		.setPositiveButton(getText(R.string.proceed), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (currentLock != null) {
					switch(mButtonOperation) {
					case LOCK_OPERATION:
						lock();
						break;
					case UNLOCK_OPERATION:
						unlock();
						break;
					case SAVE_OPERATION:
						saveConfiguration();
						break;
					default:
						break;
					}
				}
			}
		})
		.setNegativeButton(getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		break;   	

	// Progress dialogs are kept in fields so background work can check isShowing before dismissing
	// them.
	case SETTINGS_DIALOG:
		mSettingsDialog = new ProgressDialog(this);
		mSettingsDialog.setTitle("");
		mSettingsDialog.setMessage(getText(R.string.ALERT_GETTING_SETTINGS));
		mSettingsDialog.setCanceledOnTouchOutside(false);
		mSettingsDialog.setCancelable(false);
		dialog = mSettingsDialog;
		break;
	case SEARCH_DIALOG:
		mSearchDialog = new ProgressDialog(this);
		mSearchDialog.setTitle("");
		mSearchDialog.setMessage(getText(R.string.ALERT_SEARCHING));
		mSearchDialog.setCanceledOnTouchOutside(false);
		mSearchDialog.setCancelable(false);
		dialog = mSearchDialog;
		break;

	case DIALOG_SEARCH_FAILED:
		builder.setMessage(getText(R.string.alert_search_failed))
		.setCancelable(true)
		.setPositiveButton(getText(R.string.button_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog = builder.create();
		break;

	case NUMBER_FORMAT_ERROR:
		builder.setMessage(getText(R.string.time_format_error))
		.setCancelable(true)
		.setPositiveButton(getText(R.string.button_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog = builder.create();
		break;

	case DIALOG_GET_CONFIG_FAILED:
		builder.setMessage(getText(R.string.ALERT_ERROR_GETTING_SETTINGS))
		.setCancelable(true)
		.setPositiveButton(getText(R.string.button_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog = builder.create();
		break;

	case DIALOG_LOCK_CONFIG_SAVED:
		builder.setMessage(getText(R.string.alert_lockconfig_saved))
		.setCancelable(true)
		.setPositiveButton(getText(R.string.button_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog = builder.create();
		break;


	// Asks the system to turn Bluetooth on; the result is not awaited, and a postponed prompt
	// comes back through launchInstallDialog in onResume.
	case DIALOG_BT_OK:
		builder.setMessage(getText(R.string.activate_bluetooth))
		.setCancelable(false)
		.setPositiveButton(getText(R.string.button_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivity(enableBtIntent);
			}
		});
		dialog = builder.create();
		break;

	// Removed after either button so the next battery press builds a new dialog with the current
	// mBatteryMessage; a reused managed dialog would keep its first text.
	case DIALOG_CONFIRM_BATTERY_CHANGE:
		builder.setTitle(getText(R.string.battery_change_title))
		.setMessage(mBatteryMessage)
		.setCancelable(false)
		.setPositiveButton(getText(R.string.button_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				mBatteryChange = true;
				sendBatteryChange();
				removeDialog(DIALOG_CONFIRM_BATTERY_CHANGE);
			}
		})
		.setNegativeButton(getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				removeDialog(DIALOG_CONFIRM_BATTERY_CHANGE);
			}
		});
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		break;

	// Yes uninstalls currentLock for the active visit's consumer.
	case DIALOG_CONFIRM_LOCK_REMOVAL:
		builder.setTitle(getText(R.string.lock_removal_title))
		.setMessage(getText(R.string.confirm_lock_removal))
		.setCancelable(false)
		.setPositiveButton(getText(R.string.button_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				unInstallLockFromTes(currentLock, session().getActiveVisit().consumer);
			}
		})
		.setNegativeButton(getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		break;          

	case DIALOG_BATTERY_CHANGE_CONFIRMED:
		builder.setMessage(getText(R.string.battery_change_ack))
		.setCancelable(false)
		.setPositiveButton(getText(R.string.button_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog = builder.create();
		break;

	// Closing this acknowledgement also finishes the activity.
	case DIALOG_LOCK_REMOVAL_CONFIRMED:
		builder.setMessage(getText(R.string.lock_removal_ack))
		.setCancelable(false)
		.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});
		dialog = builder.create();
		break;

	// Starts LockChainActivity with operation 3 for the current lock's address; the LOCK_SELECTION
	// branch of onActivityResult shows done or error.
	case DIALOG_CALIBRATE_LOCK:
		builder.setTitle(getText(R.string.calibrate_lock_title))
		.setMessage(getText(R.string.calibrate_lock_message))
		.setCancelable(false)
		.setPositiveButton(getText(R.string.calibrate_lock),new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Intent intent = new Intent(LockAdminVisitActivity.this,LockChainActivity.class);
				intent.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, currentLock.lockAddress);
				intent.putExtra(LockChainActivity.OPERATION_LOCK,3);
				startActivityForResult(intent,LOCK_SELECTION);
			}
		})
		.setNegativeButton(getText(R.string.button_cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		break;

	case DIALOG_CALIBRATE_ERROR:
		builder.setMessage(getText(R.string.calibration_failed))
		.setCancelable(false)
		.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog = builder.create();
		break;

	case DIALOG_CALIBRATE_DONE:
		builder.setMessage(getText(R.string.calibration_ok))
		.setCancelable(false)
		.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog = builder.create();
		break;

	// Shown by the key refresh click and closed by the key callback or the KEY_TIME_OUT message.
	case GET_KEY_DIALOG:
		mGetKeyDialog = new ProgressDialog(this);
		mGetKeyDialog.setTitle("");
		mGetKeyDialog.setMessage(getText(R.string.get_key_from_server));
		mGetKeyDialog.setCanceledOnTouchOutside(false);
		mGetKeyDialog.setCancelable(false);
		dialog = mGetKeyDialog;
		break;

	case GET_KEY_FAILED:
		builder.setTitle(getText(R.string.warning))
		.setMessage(getText(R.string.get_key_from_server_failed))
		.setCancelable(true)
		.setPositiveButton(getText(R.string.button_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog = builder.create();
		break;

	case GET_KEY_SUCCESS:
		builder.setMessage(getText(R.string.get_key_from_server_succes))
		.setCancelable(true)
		.setPositiveButton(getText(R.string.button_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog = builder.create();
		break;

	default:
		dialog = null;
	}
	return dialog;
}

/**
 * Branches on the result code first, then on the request code. The CONFIGURATION branches read
 * data without a null check, so they expect ConfigurationActivity to return an intent.
 */
@SuppressWarnings("deprecation")
@Override
protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	switch (resultCode) {
	case RESULT_OK:
		if (requestCode == CONFIGURATION){
			// Action 28 is the tag setLockConfiguration puts on a save: the returned values become
			// the lock's serial, firmware and generic values, and the lock is linked to the
			// consumer.
			if(data.getIntExtra("configurationaction", 0) == 28){
				String lockAddress = data.getStringExtra(Utility.TUNSTALL_LOCK_ADDRESS);
				GenericValues values = (GenericValues) data.getSerializableExtra("configurationValues");
				// A lock found only by the search may not be selected yet; it is created as type 3
				// from the returned address.
				if(currentLock == null){
					currentLock = new Lock(lockAddress,3);
				}
				currentLock.serialNumber = values.serialNumber;
				currentLock.installedVersion = values.firmware;
				currentLock.setBleGenericValues(values);

				// Calibration is offered for lock_type 4 or product_id 8, the same rule updateUI
				// uses for product 8.
				if(values.lock_type == 4 || values.product_id == 8){
					mCalibrateButton.setVisibility(View.VISIBLE);
				}
				else{
					mCalibrateButton.setVisibility(View.GONE);
				}
				linkLockInfoWithConsumer(currentLock,session().getActiveVisit().consumer);
				Toast.makeText(getApplicationContext(), R.string.ALERT_SETTINGS_SAVED, Toast.LENGTH_SHORT).show();     
			}
			else{
				// Any other action is a read whose values fill the form. Fields set to -1 are
				// treated as absent and leave their widgets as they were.
				GenericValues values = (GenericValues) data.getSerializableExtra("configurationValues");
				String lockAddress = data.getStringExtra(Utility.TUNSTALL_LOCK_ADDRESS);
				if(currentLock == null){
					currentLock = new Lock(lockAddress,3);
				}
				if(values.lock_type == 4 || values.product_id == 8){
					mCalibrateButton.setVisibility(View.VISIBLE);
				}
				else{
					mCalibrateButton.setVisibility(View.GONE);
				}
				currentLock.setBleGenericValues(values);
				if(values.audio_silent_first_hour != -1){
					silent_first.setText(String.valueOf(values.audio_silent_first_hour));
				}
				if(values.audio_silent_last_hour != -1){
					silent_last.setText(String.valueOf(values.audio_silent_last_hour));
				}
				if(values.audio_on != -1){
					if(values.audio_on == 1){
						sound_on_button.setChecked(true);
						sound_off_button.setChecked(false);
					}
					else{
						sound_on_button.setChecked(false);
						sound_off_button.setChecked(true);
					}
				}

				// A hold time of zero or less shows 3, matching the default in
				// setHoldTimeFromTextField.
				if(values.lock_hold_time_s<=0){
					hold_time_text.setText("3");
				}
				else{
					hold_time_text.setText(""+values.lock_hold_time_s);
				}

				// lock_type codes map to buttons as 0 normal, 1 spring, 2 latch, 3 latch plus, 4
				// security; setLockConfiguration maps them back the same way, so change both
				// together.
				if(values.lock_type != -1){
					if(values.lock_type == 0){
						lockNormalButton.setChecked(true);
						lockLatchButton.setChecked(false);
						lockSpringButton.setChecked(false);
						lockSecurityButton.setChecked(false);
						lockLatchPlusButton.setChecked(false);
						hold_time_container.setVisibility(View.GONE);
					}else if(values.lock_type == 1){
						lockNormalButton.setChecked(false);
						lockLatchButton.setChecked(false);
						lockSpringButton.setChecked(true);
						lockSecurityButton.setChecked(false);
						lockLatchPlusButton.setChecked(false);
						hold_time_container.setVisibility(View.GONE);
					}else if(values.lock_type == 2){
						lockNormalButton.setChecked(false);
						lockLatchButton.setChecked(true);
						lockSpringButton.setChecked(false);
						lockSecurityButton.setChecked(false);
						lockLatchPlusButton.setChecked(false);
						hold_time_container.setVisibility(View.VISIBLE);
					} else if(values.lock_type == 3){
						lockNormalButton.setChecked(false);
						lockLatchButton.setChecked(false);
						lockSpringButton.setChecked(false);
						lockSecurityButton.setChecked(false);
						lockLatchPlusButton.setChecked(true);
						hold_time_container.setVisibility(View.VISIBLE);
					}else if(values.lock_type == 4){
						lockNormalButton.setChecked(false);
						lockLatchButton.setChecked(false);
						lockSpringButton.setChecked(false);
						lockSecurityButton.setChecked(true);
						lockLatchPlusButton.setChecked(false);
						hold_time_container.setVisibility(View.GONE);
					}
				}
				if(values.magnetic_sensor_on != -1){
					if(values.magnetic_sensor_on  == 0){
						magnetic_on.setChecked(false);
						magnetic_off.setChecked(true);
					}
					else{
						magnetic_on.setChecked(true);
						magnetic_off.setChecked(false);
					}
				}
				// The group is cleared first so that an action code outside 0 to 3 leaves no
				// button checked.
				if(values.user_button_action != -1){
					((RadioGroup) findViewById(R.id.user_action_button_group)).clearCheck();
					switch (values.user_button_action) {
					case 0:
						action_none.setChecked(true);
						break;
					case 1:
						action_lock.setChecked(true);
						break;
					case 2:
						action_unlock.setChecked(true);
						break;
					case 3:
						action_toggle.setChecked(true);
						break;
					}
				}
				// Bit 0x0001 means mounted right: flags 3 gives right, flags 2 gives left. Bit
				// 0x0002 is boost, read in updateUI.
				if(values.lock_flags != -1){
					if((values.lock_flags & 0x0001) == 1){
						mounting_right_button.setChecked(true);
						mounting_left_button.setChecked(false);
					} else{
						mounting_right_button.setChecked(false);
						mounting_left_button.setChecked(true);
					}
				}
				if(!TextUtils.isEmpty(values.serialNumber)){
					serial_number_text.setText(values.serialNumber);
				}
				// The battery reading is shown read-only; the form cannot change it.
				if(values.battery_level_mv != -1){
					battery_level_text.setText(String.valueOf(values.battery_level_mv));
					battery_level_text.setEnabled(false);
					battery_level_text.setClickable(false);
					battery_level_text.invalidate();
				}
				// The firmware text is replaced only when both svn and firmware are present.
				if(!TextUtils.isEmpty(values.svn) && !TextUtils.isEmpty(values.firmware)){
					firmware_version.setText(values.firmware);
					firmware_version.invalidate();
				}
				if(values.low_battery_warning != -1){

					if(values.getlowBattLightWarning()){
						low_batt_light_on.setChecked(true);
					} else{
						low_batt_light_off.setChecked(true);
					}

					if(values.getlowBattSoundWarning()){
						low_batt_sound_on.setChecked(true);
					} else{
						low_batt_sound_off.setChecked(true);
					}
				}
				// Reveals the type-3 sections and switches to the settings tab once the form is
				// filled.
				updateUI(3);
				getTabHost().setCurrentTab(1);
			}
			// Leaves the switch, so a CONFIGURATION result never reaches the LOCK_SELECTION check
			// below.
			break;
		}
		// LockChainActivity returns battery and status values; they are logged, a calibration
		// (operation 3) is acknowledged, and when lock messages are enabled a LockMessage with
		// lockStatus 0 is queued.
		if (requestCode == LOCK_SELECTION){
			if(data!= null){
				int lockOperation = data.getIntExtra(LockChainActivity.OPERATION_LOCK, 0);
				BleConfigurationValues values = (BleConfigurationValues) data.getSerializableExtra(LockChainActivity.BATTERY_OBJECT);
				if(values != null){

					EventLog.add(values.toString());
					if(lockOperation == 3){
						showDialog(DIALOG_CALIBRATE_DONE);
					}
					if (session().getSettings().lockMessageEnabled) {
						LockMessage lm = new LockMessage();
						lm.batteryCode=values.battery_state;
						lm.batteryStatus=values.batteryVoltage_mv;
						lm.resultCode = values.status;
						lm.currentDraw = values.energyUsage_uAh;
						lm.temprature = values.temperature;
						// Warnings are copied only when nonzero, so zero leaves the message field
						// at its default.
						if(values.warnings !=0){
							lm.warning = values.warnings;
						}
						// Colons are stripped from the address, e.g. AA:BB:CC becomes AABBCC.
						if (!TextUtils.isEmpty(currentLock.lockAddress)) lm.lockAddress = currentLock.lockAddress.replaceAll("[:]", "");
						// Operation 21, which unlock sends, maps to event 0 and 22, from lock, to
						// event 1; other operations such as calibration leave lockEvent unset.
						if(lockOperation == 21){
							lm.lockEvent = 0;
						}
						else if(lockOperation == 22){
							lm.lockEvent = 1;
						}
						lm.lockStatus = 0;
						lm.time = CalendarUtil.getDateTimeString();	
						lm.personnelId = session().getPersonnelId();
						session().getLockMsgHandler().sendTask(lm);
					}
				}
			}
		}
		break;
	case RESULT_CANCELED:
		if (requestCode == CONFIGURATION){
			// A cancelled save reports configurationStatus: 0 names a failed blacklist clear, any
			// other value a failed blacklist add, and a missing status the general not-saved
			// message.
			if(data.getIntExtra("configurationaction", 0) == 28){
				int configurationStatus = data.getIntExtra("configurationStatus", -1);
				if(configurationStatus != -1){
					if(configurationStatus == 0){
						Toast.makeText(getApplicationContext(), R.string.blacklist_clear_failed, Toast.LENGTH_LONG).show();
					}
					else{
						Toast.makeText(getApplicationContext(), R.string.blacklist_add_failed, Toast.LENGTH_LONG).show();
					}

				}
				else{
					Toast.makeText(getApplicationContext(), R.string.ALERT_SETTINGS_NOT_SAVED, Toast.LENGTH_LONG).show();
				}
			}
			else{

				// A cancelled type-3 read falls back to any non-BLE locks found in the same
				// search. The gate layout is updated here only when a lock and its extended
				// configuration are already known.
				if(!normalLockInfoList.isEmpty()){
					getLockConfig(normalLockInfoList);
					updateUI(1);
					Lock lock = currentLock;
					if (lock != null && currentExtendedLockConfiguration != null) {
						updateGateUI(lock.getDeviceType());
					}
				}
				else{
					showDialog(DIALOG_GET_CONFIG_FAILED);
				}
				break;
			} 
		}
		// Failure mirror of the success branch: calibration shows an error and the message carries
		// lockStatus 1 instead of 0; warnings are not copied here.
		if (requestCode == LOCK_SELECTION){
			if(data!= null){
				int lockOperation = data.getIntExtra(LockChainActivity.OPERATION_LOCK, 0);
				BleConfigurationValues values = (BleConfigurationValues) data.getSerializableExtra(LockChainActivity.BATTERY_OBJECT);
				if(values != null){

					EventLog.add(values.toString());
					if(lockOperation == 3){

						showDialog(DIALOG_CALIBRATE_ERROR);
					}
					if (session().getSettings().lockMessageEnabled) {
						LockMessage lm = new LockMessage();
						lm.batteryCode=values.battery_state;
						lm.batteryStatus=values.batteryVoltage_mv;
						lm.resultCode = values.status;
						lm.currentDraw = values.energyUsage_uAh;
						lm.temprature = values.temperature;
						if (!TextUtils.isEmpty(currentLock.lockAddress)) lm.lockAddress = currentLock.lockAddress.replaceAll("[:]", "");
						if(lockOperation == 21){
							lm.lockEvent = 0;
						}
						else if(lockOperation == 22){
							lm.lockEvent = 1;
						}
						lm.lockStatus = 1;
						lm.time = CalendarUtil.getDateTimeString();	
						lm.personnelId = session().getPersonnelId();
						session().getLockMsgHandler().sendTask(lm);
					}
				}
			}
		}
		break;

	}
}

/**
 * Returns the static currentLock that lock and unlock act on.
 */
private Lock getLockFromActiveVisit() {
	return currentLock;
}

/**
 * Adds seven entries: exception, lock, unlock, search, read settings, save settings and send log.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	menu.add(0, MENU_VISIT_EXCEPTION, 0, R.string.menu_exception);
	menu.add(0, MENU_LOCK, 0, R.string.button_lock);
	menu.add(0, MENU_UNLOCK, 0, R.string.button_unlock);
	menu.add(0, MENU_SEARCH_LOCK, 0, R.string.search_lock);
	menu.add(0, MENU_GET_LOCK_CONFIG, 0, R.string.get_lock_config);
	menu.add(0, MENU_SET_LOCK_CONFIG, 0, R.string.set_lock_config);
	menu.add(0, MENU_SEND_LOG, 0, R.string.menu_send_log);
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case MENU_VISIT_EXCEPTION:
		startActivityForResult(new Intent(this, VisitExceptionActivity.class), SELECT_EXCEPTION);
		return true;
	// Menu lock and unlock call lock and unlock directly, without the admin-mode reminder the
	// buttons show.
	case MENU_LOCK:
		lock();    	
		return true;
	case MENU_UNLOCK:
		unlock();
		return true;
	case MENU_SEARCH_LOCK:
	{
		if (mBluetoothAdapter!=null && !mBluetoothAdapter.isEnabled()) {
			showDialog(DIALOG_BT_OK);
		}
		else {
			new FindLockAsync().execute();	
		}

		return true;
	}
	// Same read path as the fetch-settings dialog, without its launchInstallDialog handling.
	case MENU_GET_LOCK_CONFIG:
	{
		if (mBluetoothAdapter!=null && !mBluetoothAdapter.isEnabled()) {
			showDialog(DIALOG_BT_OK);
		}
		else {
			if (currentLock!=null) {
				if(currentLock.getDeviceType()==3){
					bleLockTunstallListAddress.clear();
					bleLockTunstallListAddress.add(currentLock.lockAddress);
					Intent intent = new Intent(LockAdminVisitActivity.this,ConfigurationActivity.class);
					intent.putStringArrayListExtra(ConfigurationActivity.LIST_OF_TUNSTALL_DEVICES,bleLockTunstallListAddress);
					intent.putExtra("configurationaction", 27);
					startActivityForResult(intent,CONFIGURATION);
				}
				else {
					getLockConfiguration(currentLock);
				}
			}
		}
		return true;
	}
	case MENU_SET_LOCK_CONFIG:
		saveConfiguration();
		return true;

	// Saves a screenshot to the app files before opening the mail screen.
	case MENU_SEND_LOG:
		takePict();
		Intent mailIntent = new Intent(this, MailActivity.class);
		startActivity(mailIntent);
		return true;
	default:
		return false;
	}
}

/**
 * Needs Bluetooth on; setLockConfiguration dereferences the lock it gets, so currentLock must be
 * set.
 */
private void saveConfiguration() {
	if (mBluetoothAdapter!=null && !mBluetoothAdapter.isEnabled()) {
		showDialog(DIALOG_BT_OK);
	}
	else {
		setLockConfiguration(currentLock);
	}
}

/**
 * A type-3 lock is unlocked through LockChainActivity with operation 21 and answered in
 * onActivityResult; other locks are unlocked directly, and success may start a recommended
 * firmware upgrade. currentLock must be non-null.
 */
private void unlock() {
	if (mBluetoothAdapter!=null && !mBluetoothAdapter.isEnabled()) {
		showDialog(DIALOG_BT_OK);
	}
	else {
		if(currentLock.getDeviceType() == 3){

			final Intent intent = new Intent(LockAdminVisitActivity.this,LockChainActivity.class);
			intent.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, currentLock.lockAddress);
			intent.putExtra(LockChainActivity.OPERATION_LOCK,21);
			// A checked send-log box asks LockChainActivity to save the lock log as well.
			if(send_lock_log.isChecked()){
				intent.putExtra(LockChainActivity.LOCK_SAVE_LOG, true);
			}
			startActivityForResult(intent, LOCK_SELECTION);
		}
		else{
			// The upgrade and alert dialogs are created up front so the nested callbacks can share
			// them.
			final ProgressDialog firmwareUpgradeDialog = new ProgressDialog(this);
			final AlertDialog firmwareUpgradeAlertDialog = new AlertDialog.Builder(this).create();
			final ProgressDialog firmwareUpgradeDialogSecondPhase = new ProgressDialog(this);
			final AlertDialog unlockAlertDialog = new AlertDialog.Builder(this).create();
			final ProgressDialog unlockDialog = ProgressDialog.show(this, "", getText(R.string.ALERT_UNLOCKING),true);
			getLockFromActiveVisit().unlock(session().getUserName(), session().getSttLoginHelper(), true, session(), new LockCommandCallback() {
				@Override
				public void onSuccess(final Lock lockInfo) {
					// Vibra:
					if (mVibrator != null) mVibrator.vibrate(600);
					// The upgrade runs only when the lock recommends it; progress comes in
					// permille, so setMax(1000) fills the bar at 1000.
					if (lockInfo.isUpgradeRecommended()) {
						// Show "Going to upgrade"
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								firmwareUpgradeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								firmwareUpgradeDialog.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
								firmwareUpgradeDialog.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_MESSAGE));
								firmwareUpgradeDialog.setCancelable(false);
								firmwareUpgradeDialog.setMax(1000);
								if (isActivityVisible) firmwareUpgradeDialog.show();
							}
						});
						// Start upgrading
						lockInfo.upgradeToRecommendedFirmware(session(), SttLockConnector.getInstance(), new LockUpgradeCallback() {
							// Log entries received during the upgrade are held until a report pops
							// them, so each report carries them once and a later report sends an
							// empty array.
							final LogEntry[] EMPTY_LOG_ENTRY_ARRAY = new LogEntry[] {};
							private LogEntry[] logEntries = EMPTY_LOG_ENTRY_ARRAY;
							public void onFirmwareUpgradeSuccess(final FirmwareVersion recommendedFirmwareVersion) {
								EventLog.add("MENU_UNLOCK: GUI: upgradeToRecommendedFirmware: onFirmwareUpgradeSuccess");
								sendFirmwareUpgradeReport(recommendedFirmwareVersion, lockInfo, true);
							}

							@Override
							public void onProgressChanged(int progressInPermille) {
								EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onProgressChanged: " + progressInPermille);
								firmwareUpgradeDialog.setProgress(progressInPermille);
								// At 1000 permille the first-phase dialog closes and a
								// second-phase dialog shows until onSuccess or
								// onFirmwareUpgradeFailure closes it.
								if (progressInPermille >= 1000) {
									firmwareUpgradeDialog.dismiss();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Show "Starting normal operation"
											firmwareUpgradeDialogSecondPhase.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
											firmwareUpgradeDialogSecondPhase.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_MESSAGE_2));
											firmwareUpgradeDialogSecondPhase.setCancelable(false);
											firmwareUpgradeDialogSecondPhase.show();
										}
									});
								}
							}

							@Override
							public void onFirmwareUpgradeFailure(FirmwareVersion recommendedFirmwareVersion, final int errorCode) {
								// Show "An error occurred..."
								firmwareUpgradeDialog.dismiss();
								// Failure sends the report with success false and also runs the
								// outer onFailure, so the user sees the communication error as
								// well as the upgrade error.
								sendFirmwareUpgradeReport(recommendedFirmwareVersion, lockInfo, false);
								onFailure(lockInfo,errorCode);
								EventLog.add("ERROR with errorCode: " + errorCode);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										firmwareUpgradeDialogSecondPhase.dismiss();
										firmwareUpgradeAlertDialog.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
										firmwareUpgradeAlertDialog.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_ERROR));
										firmwareUpgradeAlertDialog.setButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										});
										if (isActivityVisible) firmwareUpgradeAlertDialog.show();
									}
								});
							}

							@Override
							public void onSuccess(Lock lockInfo) {
								EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onSuccess: " + lockInfo.lockAddress);
								// Show "Normal operation restored"
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										firmwareUpgradeDialogSecondPhase.dismiss();
										firmwareUpgradeAlertDialog.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
										firmwareUpgradeAlertDialog.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_SUCCESS));
										firmwareUpgradeAlertDialog.setButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										});
										if (isActivityVisible) firmwareUpgradeAlertDialog.show();
									}
								});
							}

							@Override
							public void onLogReceived(LogEntry[] logEntries) {
								EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onLogReceived");
								this.logEntries = logEntries;
							}

							public LogEntry[] popLogEntries() {
								LogEntry[] entries = this.logEntries;
								this.logEntries = EMPTY_LOG_ENTRY_ARRAY;
								return entries;
							}

							public void sendFirmwareUpgradeReport(FirmwareVersion recommendedFirmwareVersion, Lock lockInfo, boolean lockUpgradeSucceeded) {
								EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: sendFirmwareUpgradeReport: " + recommendedFirmwareVersion);
								session().getDm80Facade().send(new FirmwareUpgradeReport(recommendedFirmwareVersion, lockInfo, lockUpgradeSucceeded, popLogEntries(), session().getPersonnelId()));
							}
						});
					}
					// Closes the unlock progress once the upgrade call returns; the upgrade's own
					// dialogs report its outcome.
					unlockDialog.dismiss();
				}
				@Override
				public void onFailure(Lock lockInfo, int errorCode) {
					// Display error dialog:
					EventLog.add("ERROR with errorCode: " + errorCode);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							unlockDialog.dismiss();
							unlockAlertDialog.setTitle(getText(R.string.warning));
							unlockAlertDialog.setMessage(getText(R.string.lock_communication_error));
							unlockAlertDialog.setButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							unlockAlertDialog.show();
						}
					});
				}
			});
		}
	}
}

/**
 * Mirror of unlock with operation 22; a non-type-3 success vibrates once with
 * LockInfo.VIBRATE_PATTERN (repeat index -1 means no repeat) and skips the upgrade check.
 */
private void lock() {
	if (mBluetoothAdapter!=null && !mBluetoothAdapter.isEnabled()) {
		showDialog(DIALOG_BT_OK);
	}
	else {
		if(currentLock.getDeviceType() == 3){
			final Intent intent = new Intent(LockAdminVisitActivity.this,LockChainActivity.class);
			intent.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, currentLock.lockAddress);
			intent.putExtra(LockChainActivity.OPERATION_LOCK,22);
			if(send_lock_log.isChecked()){
				intent.putExtra(LockChainActivity.LOCK_SAVE_LOG, true);
			}
			startActivityForResult(intent, LOCK_SELECTION);
		}
		else{
			final ProgressDialog lockDialog = ProgressDialog.show(this, "", getText(R.string.ALERT_LOCKING),true);
			getLockFromActiveVisit().lock(session().getUserName(), session().getSttLoginHelper(), true, session(), new LockCommandCallback() {
				@Override
				public void onSuccess(Lock lockInfo) {
					// Vibra:
					if (mVibrator != null) mVibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
					lockDialog.dismiss();
				}
				@Override
				public void onFailure(Lock lockInfo, int errorCode) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lockDialog.dismiss();
							new AlertDialog.Builder(LockAdminVisitActivity.this)
							.setTitle(getText(R.string.warning))
							.setMessage(getText(R.string.lock_communication_error))
							.setNeutralButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						}
					});
				}
			});
		}
	}
}

/**
 * Runs on FindLockAsync's background thread. Resets both result lists and the static
 * configuration, then sorts found locks: type-3 addresses go to ConfigurationActivity as one batch
 * with action 27, and only when there are none are the others read through getLockConfig.
 */
public void searchForLockInAdminMode(){
	SttLockSearcher sls = new SttLockSearcher();
	bleLockTunstallListAddress.clear();
	normalLockInfoList.clear();
	currentLockConfiguration = null;
	sls.searchForLocksWithoutVisits(getApplicationContext(), new LockSearchWithoutVisitsCallback() {

		@Override
		public void onSearchFinished(Vector<LockInfo> lockInfoList) {
			runOnUiThread( new Runnable(){
				@Override
				public void run() {
					if (isActivityVisible) {
						try {
							// dismissDialog throws for a dialog never shown, so the exception is
							// ignored.
							dismissDialog(SEARCH_DIALOG);
							removeDialog(SEARCH_DIALOG);
						} catch(Exception ex) {}
					}
				}
			});
			if (!lockInfoList.isEmpty()){
				for(LockInfo li: lockInfoList){
					// Type-3 entries are kept by address and the rest as LockInfo, skipping
					// duplicates in both lists.
					if(li.legacyDeviceType == 3){
						if(!bleLockTunstallListAddress.contains(li.address)){
							bleLockTunstallListAddress.add(li.address);
						}  
					} else {
						if(!normalLockInfoList.contains(li)){
							normalLockInfoList.add(li);	
						}
					}
				}

				if(!bleLockTunstallListAddress.isEmpty()){
					Intent intent = new Intent(LockAdminVisitActivity.this,ConfigurationActivity.class);
					intent.putStringArrayListExtra(ConfigurationActivity.LIST_OF_TUNSTALL_DEVICES,bleLockTunstallListAddress);
					intent.putExtra("configurationaction", 27);
					startActivityForResult(intent,CONFIGURATION);
				}
				else if (!normalLockInfoList.isEmpty()){
					// Passes the full list, which holds no type-3 entries here because any would
					// have taken the branch above.
					getLockConfig(lockInfoList);
				}
			}
			else {
				// An empty result or a failed search shows DIALOG_SEARCH_FAILED when the screen is
				// visible.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityVisible) showDialog(DIALOG_SEARCH_FAILED);
					}
				});
			}
		}
		@Override
		public void onSearchFailed(){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isActivityVisible) dismissDialog(SEARCH_DIALOG);
					if (isActivityVisible) showDialog(DIALOG_SEARCH_FAILED);
				}
			});
		}
	});
}

/**
 * Copies the form into the lock's settings and writes them. Type-3 locks get their GenericValues
 * updated and sent to ConfigurationActivity with action 28; others update the static configuration
 * pair and save through Lock.saveConfiguration, which needs a prior read.
 */
public void setLockConfiguration(final Lock lock) {

	if(lock.getDeviceType()==3){
		GenericValues values = lock.getBleGenericValues();
		if(values == null){
			values = new GenericValues();
		}

		// Bit 0x0001 is mounted right and 0x0002 boost, e.g. right with boost gives 3, left
		// without boost 0.
		int flags = 0;
		if(mounting_right_button.isChecked()){
			flags |= 0x0001;
		}
		if(boost_on.isChecked()){
			flags |= 0x0002;
		}
		values.setLockFlags(flags);

		// With neither sound button checked the stored audio setting is kept.
		if(sound_off_button.isChecked()){
			values.setAudio_on(0);
		}
		else if(sound_on_button.isChecked()){
			values.setAudio_on(1);
		}

		try{
			String silentFirst = silent_first.getText().toString();
			if(!TextUtils.isEmpty(silentFirst)) {
				int silent_first = Integer.parseInt(silentFirst);
				values.setAudio_silent_first_hour(silent_first);
			}
		} catch(Exception ex) {

		}
		try{
			String silentLast = silent_last.getText().toString();
			if(!TextUtils.isEmpty(silentLast)) {
				int silent_last = Integer.parseInt(silentLast);
				values.setAudio_silent_last_hour(silent_last);
			}
		} catch(Exception ex) {

		}
		// Same code mapping onActivityResult reads: normal 0, spring 1, latch 2, latch plus 3,
		// security 4.
		if(lockNormalButton.isChecked()){
			values.setLock_type(0);
		}else if(lockLatchButton.isChecked()){
			values.setLock_type(2);
		}else if(lockSpringButton.isChecked()){
			values.setLock_type(1);
		} else if(lockSecurityButton.isChecked()){
			values.setLock_type(4);
		}
		else if(lockLatchPlusButton.isChecked()){
			values.setLock_type(3);
		}

		// Hold time is written for the latch types and for product_id 9, which hides the lock-type
		// buttons but shows the hold-time field in updateUI.
		if(lockLatchButton.isChecked() || lockLatchPlusButton.isChecked() || values.product_id == 9){
			setHoldTimeFromTextField(values);
		}
		if(magnetic_on.isChecked()){
			values.setMagnetic_sensor_on(1);
		}
		else if(magnetic_off.isChecked()){
			values.setMagnetic_sensor_on(0);
		}

		try{
			if(action_none.isChecked()){
				values.setUser_button_action(0);
			}
			else if(action_lock.isChecked()){
				values.setUser_button_action(1);
			}
			else if(action_unlock.isChecked()){
				values.setUser_button_action(2);
			}
			else if(action_toggle.isChecked()){
				values.setUser_button_action(3);
			}
		} catch(Exception ex) {

		}

		// Normally seconds since the epoch: a clock of 5 000 123 ms gives 5000. Only when the
		// millisecond value modulo 2 147 483 647 equals 1 is the raw millisecond value cast to int
		// instead.
		long test = Calendar.getInstance().getTimeInMillis();
		int time = 0;
		if( (test % ((1L<<31) - 1) == 1)){
			time = (int) test;
		}
		else{
			time = (int) (test/1000); 
		}
		values.setTime(time);

		// Bit 0x8000 is the sound warning and 0x4000 the light warning, e.g. sound on with light
		// off gives 0x8000, both on 0xC000.
		int batteryWarning = 0;
		if(low_batt_sound_on.isChecked()){
			batteryWarning |= 0x8000;
		}
		else if(low_batt_sound_off.isChecked()){
			batteryWarning &= ~0x8000;
		}
		if(low_batt_light_on.isChecked()){
			batteryWarning |= 0x4000;
		}
		else if(low_batt_light_off.isChecked()){
			batteryWarning &= ~0x4000;
		}
		values.setlowBatteryWarning(batteryWarning);

		// Clear wins over an address. An address has colons and dots removed and must then be 12
		// hex digits, e.g. AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF; a rejected address shows a
		// toast and the save continues without it.
		String blacklist_addr_str = blacklist_address.getText().toString();
		if(blacklist_clear.isChecked()){
			values.setBlacklistClear();
		}
		else if(blacklist_addr_str.length() > 0){

			blacklist_addr_str = blacklist_addr_str.replace(":", "");
			blacklist_addr_str = blacklist_addr_str.replace(".", "");
			if(blacklist_addr_str.length() != 12){
				Toast.makeText(getApplicationContext(), R.string.blacklist_addr_not_12_chars_error_msg, Toast.LENGTH_LONG).show();
			}
			else if (!blacklist_addr_str.matches("^[a-fA-F0-9]*$")){
				Toast.makeText(getApplicationContext(), R.string.blacklist_addr_illegal_chars_error_msg, Toast.LENGTH_LONG).show();
			}
			else{
				values.setBlacklistAddress(blacklist_addr_str);
			}
		}

		// A non-empty description is stored on both the lock and the values sent; an empty field
		// keeps the previous one.
		try{
			String description = install_desc_text.getText().toString();
			if(!TextUtils.isEmpty(description)){
				currentLock.description = description;
				values.installdescription = description;
			}
		} catch(Exception ex) {
		}
		// Values are set on currentLock before launch, so the lock keeps the edited values
		// whatever the save result.
		Intent intent = new Intent(LockAdminVisitActivity.this,ConfigurationActivity.class);
		intent.putExtra(Utility.TUNSTALL_LOCK_ADDRESS,currentLock.lockAddress);
		intent.putExtra("configurationaction", 28);
		currentLock.setBleGenericValues(values);
		intent.putExtra("configurationValues", values);
		startActivityForResult(intent,CONFIGURATION);
	}else{

		// Non-type-3 locks need a prior read, since the form only edits the configuration that
		// read produced.
		if(currentLockConfiguration == null){
			Toast.makeText(getApplicationContext(),R.string.ALERT_GET_SETTINGS_FIRST, Toast.LENGTH_LONG).show();
		} else{
			if(mounting_left_button.isChecked()){
				currentLockConfiguration.setMountedRight(false);
			} else if(mounting_right_button.isChecked()){
				currentLockConfiguration.setMountedRight(true);
			}

			if(sound_off_button.isChecked()){
				currentLockConfiguration.setSoundEnabled(false);
			} else if(sound_on_button.isChecked()){
				currentLockConfiguration.setSoundEnabled(true);
			}		
			// A NumberFormatException anywhere in this block resets wake and session time to 90
			// 000 and 60 000, even if they parsed, and skips the extended fields after the failing
			// one.
			try {
				currentLockConfiguration.setMinimumWakeTime(Integer.valueOf(waiting_time_text.getText().toString()));
				currentLockConfiguration.setSessionMaxTime(Integer.valueOf(max_connecting_time_text.getText().toString()));

				// Only type 2 takes the unlock time from the form; other types get 1000 for both
				// times.
				if(currentLockConfiguration.getLockType() == 2){
					currentExtendedLockConfiguration.setmaxTimeUnlock(Integer.valueOf(max_time_unlock_text.getText().toString()));
				}
				else{
					currentExtendedLockConfiguration.setmaxTimeUnlock(1000);
					currentExtendedLockConfiguration.setmaxTimelock(1000);
				}

				// A boost time of -2 leaves the boost setting alone; otherwise on writes 20 and
				// off writes 0.
				if(currentExtendedLockConfiguration.getHardCurrentBoostTime() != -2){
					if(boost_on.isChecked()){
						currentExtendedLockConfiguration.setHardCurrentBoostTime(20);
					} else if(boost_off.isChecked()){
						currentExtendedLockConfiguration.setHardCurrentBoostTime(0);
					}
				}

				// The entered hold time is multiplied by 100, e.g. 5 becomes 500, which the read
				// path divides back to 5; any type but latch writes 0.
				if(currentExtendedLockConfiguration.getHoldTimeUnlock() != -2){
					if(lockLatchButton.isChecked()){
						if(!TextUtils.isEmpty(hold_time_text.getText().toString())){
							currentExtendedLockConfiguration.setHoldTimeUnlock(Integer.valueOf(hold_time_text.getText().toString())*100);
						}
					} else{
						currentExtendedLockConfiguration.setHoldTimeUnlock(0);
					}				
				}			
			}
			catch (NumberFormatException exception) {
				currentLockConfiguration.setMinimumWakeTime(90000);
				currentLockConfiguration.setSessionMaxTime(60000);		
			}
			try{
				String description = install_desc_text.getText().toString();
				if(!TextUtils.isEmpty(description)){
					currentLock.description = description;
				}
			} catch(Exception ex) {
			}
			// The extended configuration is attached to the lock only for type 2.
			lock.setLockConfiguration(currentLockConfiguration);
			if(currentLockConfiguration.getLockType() == 2){
				lock.setExtendedLockConfiguration(currentExtendedLockConfiguration);
			}
			// The saving dialog is kept in a field so registerLockInTes can close it too.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isActivityVisible) {
						gettingSettingsDialog = ProgressDialog.show(LockAdminVisitActivity.this, "",getText(R.string.ALERT_SAVING_SETTINGS), true);
					}
				}
			});
			// Success links the lock to the consumer, which also registers it with TES.
			final LockCommandCallback lockCommandCB = new LockCommandCallback() {
				@Override
				public void onSuccess(Lock lockInfo) {
					if (isActivityVisible) {
						gettingSettingsDialog.dismiss();
					}
					linkLockInfoWithConsumer(lockInfo,session().getActiveVisit().consumer);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							Toast.makeText(getApplicationContext(), R.string.ALERT_SETTINGS_SAVED, Toast.LENGTH_SHORT).show();                		
						}
					});

				}
				@Override
				public void onFailure(Lock lockInfo, int errorCode) {
					gettingSettingsDialog.dismiss();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							Toast.makeText(getApplicationContext(), R.string.ALERT_SETTINGS_NOT_SAVED, Toast.LENGTH_LONG).show();
						}
					});
				}
			};
			lock.saveConfiguration(lockCommandCB); 
		}
	}
}

/**
 * Empty text keeps the stored hold time; text that is not a number, or is 0 or below, becomes 3,
 * e.g. "abc" or "-2" gives 3 and "7" gives 7.
 */
private void setHoldTimeFromTextField(GenericValues values) {
	if(!TextUtils.isEmpty(hold_time_text.getText().toString())){
		Integer value = 3;
		try {
			value = Integer.valueOf(hold_time_text.getText().toString());
		} catch(Exception ex){}
		if(value <=0){
			value = 3;
		}
		values.setLock_hold_time_s(value);
	}
}

/**
 * Reads a non-type-3 lock directly. Success stores the configuration on the lock and in the static
 * fields, then fills the form, which offers only the normal and latch types for these locks.
 */
private void getLockConfiguration(final Lock lock) {
	final ProgressDialog gettingSettingsDialog = ProgressDialog.show(this, "", getText(R.string.ALERT_GETTING_SETTINGS), true);
	final LockCommandCallback lockCommandCB = new LockCommandCallback() {
		@Override
		public void onSuccess(final Lock lockInfo) {
			lock.setLockConfiguration(lockInfo.lockConfiguration());
			currentLockConfiguration = lockInfo.lockConfiguration();
			lock.setExtendedLockConfiguration(lockInfo.extendedlockConfiguration());
			currentExtendedLockConfiguration = lockInfo.extendedlockConfiguration();
			lockFirmwareVersion = lockInfo.lockFirmwareVersion();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isActivityVisible) {
						gettingSettingsDialog.dismiss();
					}
					lockSpringButton.setVisibility(View.GONE);
					lockSecurityButton.setVisibility(View.GONE);
					lockLatchPlusButton.setVisibility(View.GONE);
					serial_number_text.setText(""+ lockInfo.lockConfiguration().serialNumber());
					serial_number_text.invalidate();
					firmware_version.setText(""+ lockInfo.lockFirmwareVersion().getFirmwareVersion());
					firmware_version.invalidate();
					mounting_right_button.setChecked(lockInfo.lockConfiguration().isMountedRight());
					mounting_left_button.setChecked(!lockInfo.lockConfiguration().isMountedRight());
					sound_on_button.setChecked(lockInfo.lockConfiguration().isSoundEnabled());
					sound_off_button.setChecked(!lockInfo.lockConfiguration().isSoundEnabled());
					waiting_time_text.setText(""+ lockInfo.lockConfiguration().getMinimumWakeTime());
					waiting_time_text.invalidate();
					max_connecting_time_text.setText(""+ lockInfo.lockConfiguration().getSessionMaxTime());
					max_connecting_time_text.invalidate();
					battery_level_text.setText(""+ lockInfo.lastBatteryStatus());
					battery_level_text.setEnabled(false);
					battery_level_text.invalidate();

					// Only lock type 2 shows the gate section with its unlock time.
					if(currentLockConfiguration.getLockType() == 2){
						r1_gate_container.setVisibility(View.VISIBLE);
						max_time_unlock_text.setText(""+ lockInfo.extendedlockConfiguration().getmaxTimeUnlock());
						max_time_unlock_text.invalidate();
					}
					else{
						r1_gate_container.setVisibility(View.GONE);
					}


					// A boost time of -2 hides the boost row; any value above 0 shows boost on.
					if(currentExtendedLockConfiguration.getHardCurrentBoostTime() != -2){
						boost_container.setVisibility(View.VISIBLE);
						if(currentExtendedLockConfiguration.getHardCurrentBoostTime() > 0){
							boost_on.setChecked(true);
							boost_off.setChecked(false);
						} else{
							boost_on.setChecked(false);
							boost_off.setChecked(true);
						}
					}
					else{
						boost_container.setVisibility(View.GONE);
					}

					// A hold time of 500 shows 5 and selects latch; 0, negatives and 65536 show 3
					// and leave the type buttons as they are.
					if(currentExtendedLockConfiguration.getHoldTimeUnlock() != -2){
						label_lock_type.setVisibility(View.VISIBLE);
						lockLatchButton.setVisibility(View.VISIBLE);
						lockNormalButton.setVisibility(View.VISIBLE);
						int holdValue = currentExtendedLockConfiguration.getHoldTimeUnlock();
						if(holdValue <= 0){
							hold_time_text.setText("3");
						} 
						else if(holdValue == 65536){
							hold_time_text.setText("3");
						}
						else{ 
							int value = holdValue / 100;    	
							hold_time_text.setText(""+value);
							lockLatchButton.setChecked(true);
							lockNormalButton.setChecked(false);
						}
					}
					else{
						hold_time_container.setVisibility(View.GONE);
						label_lock_type.setVisibility(View.GONE);
						lockLatchButton.setVisibility(View.GONE);
						lockNormalButton.setVisibility(View.GONE);
					}
					// Applied last so its type-2 hiding overrides the sections shown above.
					updateGateUI(currentLockConfiguration.getLockType());

				}
			});
		}
		@Override
		public void onFailure(Lock lockInfo, int errorCode) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isActivityVisible) {
						gettingSettingsDialog.dismiss();
						showDialog(DIALOG_GET_CONFIG_FAILED);
					}
				}
			});
		}
	};
	lock.requestConfiguration(lockCommandCB);
}

/**
 * Adds a LockInfo for the lock to the consumer and registers currentLock with TES. A lock without
 * a key is also written to local storage on a background thread, and for device types other than 2
 * the consumer's main-lock flag is set to 1, which unInstallLockFromTes sets back to 0.
 */
private void linkLockInfoWithConsumer(final Lock lock,final ServiceConsumer consumer) {
	LockInfo li = new LockInfo( lock.lockAddress, lock.locationKey(), 0, 
			session().getActiveVisit().consumer.id, 
			session().getActiveVisit().consumer.serverId,lock.getDeviceType(),lock.serialNumber,lock.lockHoldTime );
	li.personId = consumer.id;
	// Both bounds are set to the moment of linking.
	li.validFrom = new Date();
	li.validUntil = new Date();
	li.installedVersion = lock.getInstalledVersion();
	li.recommendedVersion = lock.getRecommendedVersion();
	li.installationType = lock.installationType;
	registerLockInTes(currentLock,consumer);
	consumer.addLock(li);	
	if (!lock.hasLockKey()) {
		// Key installation in progress, save entry in DB:
		new Thread(new Runnable() {
			@Override
			public void run() {
				LockInfo li = new LockInfo();
				li.address = lock.lockAddress;
				li.personId = consumer.id;
				li.validFrom = new Date();
				li.validUntil = new Date();
				li.legacyDeviceType = lock.getDeviceType();
				li.serialNumber =  lock.serialNumber;
				li.installedVersion = lock.getInstalledVersion();
				li.recommendedVersion = lock.getRecommendedVersion();
				li.installationType = lock.installationType;
				try {
					LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
					lis.insertLockInfo(li, consumer.serverId);
					if(li.legacyDeviceType != 2){
						PersonInfoStorage infoStorage = new PersonInfoStorage(getApplicationContext());
						infoStorage.updateMainLock(consumer.serverId, 1);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}

/**
 * Success closes any saving dialog, shows the saved dialog and marks the installation ongoing;
 * failure shows a not-registered toast. Dialog calls are wrapped because the dialog field may be
 * unset.
 */
public void registerLockInTes(Lock lock, ServiceConsumer consumer){
	lock.registerLockInTes(consumer, session(), new LockCommandCallback() {

		@Override
		public void onSuccess(Lock lockInfo) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (isActivityVisible) {
						try{
							if(gettingSettingsDialog != null){
								gettingSettingsDialog.dismiss();
							}
						} catch(Exception ex) {
						}
						showDialog(DIALOG_LOCK_CONFIG_SAVED);
						setTextView(R.id.top_text, getText(R.string.ongoing_installation));
						mRefreshKeyImage.setVisibility(View.INVISIBLE);
					}
				}
			});
		}

		@Override
		public void onFailure(Lock lockInfo, int errorCode) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						gettingSettingsDialog.dismiss();
						Toast.makeText(getApplicationContext(), R.string.alert_lock_not_registered_in_tes, Toast.LENGTH_LONG).show();
					} catch(Exception ex) {
					}
				}
			});
		}
	});
}
/**
 * Asks TES to uninstall and then, without waiting for its answer, deletes the local lock record
 * and clears the main-lock flag for types other than 2. From lock home it returns lockremoval,
 * plus batterychange when one was confirmed, and finishes.
 */
public void unInstallLockFromTes(final Lock lock, ServiceConsumer consumer){
	lock.unInstallLockInTes(consumer, session(), new LockCommandCallback() {

		@Override
		public void onSuccess(Lock lockInfo) {

		}

		@Override
		public void onFailure(Lock lockInfo, int errorCode) {

		}
	});

	LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
	lis.deleteLock(currentLock.lockAddress);
	if(currentLock.getDeviceType() != 2){
		PersonInfoStorage infoStorage = new PersonInfoStorage(getApplicationContext());
		infoStorage.updateMainLock(consumer.serverId, 0);
	}
	if (launchedFromLockHome) {
		Intent intent = new Intent();
		if (mBatteryChange) {
			intent.putExtra("batterychange", true);
		}
		intent.putExtra("lockremoval", true);
		setResult(RESULT_OK, intent);
		currentLock = null;
		finish();
	}
}

/**
 * Asks TES for a new key for the lock; success marks the key valid and shows the removal and
 * battery buttons, failure shows GET_KEY_FAILED.
 */
public void getValidKeyFromTes(final Lock lock, final ServiceConsumer consumer, final Context context){
	lock.getnewInstalledKey(consumer, session(), new LockCommandCallback() {

		@Override
		public void onSuccess(final Lock lockInfo) {

			// Recorded for the key_update result in onBackPressed; removing the pending message
			// stops the 20-second timeout from reporting failure afterwards.
			mKeyUpgraded = true;
			mHandler.removeMessages(KEY_TIME_OUT);
			try{
				if (mGetKeyDialog != null && mGetKeyDialog.isShowing()) {
					mGetKeyDialog.dismiss();
				}
				runOnUiThread(new Runnable() {                    
					@Override
					public void run() {
						mRefreshKeyImage.setVisibility(View.INVISIBLE);
						mValidKey.setBackgroundResource(R.drawable.btn_check_on);				
						setTextView(R.id.top_text, lockInfo.deviceName);	
						if(session().isLockAdmin()){
							mLockRemovalButton.setVisibility(View.VISIBLE);
						}
						mBatteryChangeButton.setVisibility(View.VISIBLE);
						try{
							showDialog(GET_KEY_SUCCESS);
						} catch(Exception ex) {
						}
					}
				}); 
			} catch(Exception ex) {
			}

		}

		@Override
		public void onFailure(final Lock lockInfo, int errorCode) {
			try{
				if (mGetKeyDialog != null && mGetKeyDialog.isShowing()) {
					mGetKeyDialog.dismiss();
				}
				runOnUiThread(new Runnable() {
				
					@Override
					public void run() {
						try{
							showDialog(GET_KEY_FAILED);
						} catch(Exception ex) {
						}		
					}
				});
			} catch(Exception ex) {
			}

		}
	}, context);
}

/**
 * onPreExecute shows the search dialog on the UI thread before the search runs in the background;
 * the search callback dismisses it.
 */
private class FindLockAsync extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		searchForLockInAdminMode();
		return null;	
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (isActivityVisible) showDialog(SEARCH_DIALOG);
	}	
}

/**
 * Reads the listed locks one at a time on a worker thread and stops at the first that answers;
 * that lock becomes currentLock and fills the form. If none answers, currentLock ends null and
 * DIALOG_GET_CONFIG_FAILED shows.
 */
private void getLockConfig( final Vector<LockInfo> list){
	new Thread(new Runnable() {  
		@Override  
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isActivityVisible) {
						showDialog(SETTINGS_DIALOG);
					}
				}
			}); 

			for (int i = 0; i<list.size(); i++){
				// Each attempt replaces currentLock, so a failed attempt leaves it null until the
				// next address is tried.
				currentLock = new Lock( list.elementAt(i).address);
				currentLock.setFromDateTime(new Date());
				// Key valid for 30 days
				currentLock.setToDateTimeExclusive(new Date(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000));
				// A one-element array lets the anonymous callback set the flag the worker waits
				// on.
				final boolean[] answered = new boolean[1];
				LockCommandCallback lockCommandCB = new LockCommandCallback() {
					@Override
					public void onSuccess(final Lock lockInfo) {
						currentLock.setLockConfiguration(lockInfo.lockConfiguration());
						currentLockConfiguration = lockInfo.lockConfiguration();
						currentLock.setExtendedLockConfiguration(lockInfo.extendedlockConfiguration());
						currentExtendedLockConfiguration = lockInfo.extendedlockConfiguration();
						lockFirmwareVersion = lockInfo.lockFirmwareVersion();
						// The lock's device type is taken from the configuration just read.
						currentLock.setDeviceType(currentLockConfiguration.getLockType()); 
						mFound = true;
						// The callback synchronises on itself, the same object the worker waits
						// on, so notify wakes that wait.
						synchronized(this) {
							answered[0] = true;
							notify();
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								lockSpringButton.setVisibility(View.GONE);
								lockSecurityButton.setVisibility(View.GONE);
								lockLatchPlusButton.setVisibility(View.GONE);
								serial_number_text.setText(""+ lockInfo.lockConfiguration().serialNumber());
								serial_number_text.invalidate();
								firmware_version.setText(""+ lockInfo.lockFirmwareVersion().getFirmwareVersion());
								firmware_version.invalidate();
								mounting_right_button.setChecked(lockInfo.lockConfiguration().isMountedRight());
								mounting_left_button.setChecked(!lockInfo.lockConfiguration().isMountedRight());
								sound_on_button.setChecked(lockInfo.lockConfiguration().isSoundEnabled());
								sound_off_button.setChecked(!lockInfo.lockConfiguration().isSoundEnabled());
								waiting_time_text.setText(""+ lockInfo.lockConfiguration().getMinimumWakeTime());
								waiting_time_text.invalidate();
								max_connecting_time_text.setText(""+ lockInfo.lockConfiguration().getSessionMaxTime());
								max_connecting_time_text.invalidate();
								battery_level_text.setText(""+ lockInfo.lastBatteryStatus());
								battery_level_text.setEnabled(false);
								battery_level_text.invalidate();

								if(currentLockConfiguration.getLockType() == 2){
									r1_gate_container.setVisibility(View.VISIBLE);
									// An unlock time above 1000 is shown as 15 instead of the
									// stored value.
									if(lockInfo.extendedlockConfiguration().getmaxTimeUnlock() > 1000){
										max_time_unlock_text.setText("15");
									}
									else{
										max_time_unlock_text.setText(""+ lockInfo.extendedlockConfiguration().getmaxTimeUnlock());
									}
									max_time_unlock_text.invalidate();
								}
								else{
									r1_gate_container.setVisibility(View.GONE);
								}

								if(currentExtendedLockConfiguration.getHardCurrentBoostTime() != -2){
									boost_container.setVisibility(View.VISIBLE);
									if(currentExtendedLockConfiguration.getHardCurrentBoostTime() > 0){
										boost_on.setChecked(true);
										boost_off.setChecked(false);
									} else{
										boost_on.setChecked(false);
										boost_off.setChecked(true);
									}
								}
								else{
									boost_container.setVisibility(View.GONE);
								}



								if(currentExtendedLockConfiguration.getHoldTimeUnlock() != -2){
									label_lock_type.setVisibility(View.VISIBLE);
									lockLatchButton.setVisibility(View.VISIBLE);
									lockNormalButton.setVisibility(View.VISIBLE);
									int holdValue = currentExtendedLockConfiguration.getHoldTimeUnlock();
									if(holdValue <= 0){
										hold_time_text.setText("3");
									} 
									else if(holdValue == 65536){
										hold_time_text.setText("3");
									}
									else{ 
										int value = holdValue / 100;    	
										hold_time_text.setText(""+value);
										lockLatchButton.setChecked(true);
										lockNormalButton.setChecked(false);
									}
								}
								else{
									hold_time_container.setVisibility(View.GONE);
									label_lock_type.setVisibility(View.GONE);
									lockLatchButton.setVisibility(View.GONE);
									lockNormalButton.setVisibility(View.GONE);
								}

								updateGateUI(currentLockConfiguration.getLockType());
								getTabHost().setCurrentTab(1);
							}
						});
					}
					@Override
					public void onFailure(Lock lockInfo, int errorCode) {
						mFound = false;
						currentLock = null;
						synchronized(this) {
							answered[0] = true;
							notify();
						}
					}
				};
				currentLock.requestConfiguration(lockCommandCB);
				synchronized(lockCommandCB) {
					try {
						// The answered flag covers a callback that fires before this wait starts.
						while (!answered[0]) {
							lockCommandCB.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Stops at the first lock that answered, leaving it as currentLock.
				if(mFound){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isActivityVisible && mSettingsDialog.isShowing()) {
								dismissDialog(SETTINGS_DIALOG);	
							}
						}
					});
					break;
				}
			}
			if(!mFound){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mSettingsDialog.isShowing()) {
							if (isActivityVisible) dismissDialog(SETTINGS_DIALOG);
						}
						if (isActivityVisible) showDialog(DIALOG_GET_CONFIG_FAILED);
					}
				});
			}
		}
	}).start();
}

/**
 * Sends the log on a worker thread and closes the progress dialog when done.
 */
public void sendLogAsMail() {
	final ProgressDialog dialog = ProgressDialog.show(this, "", getText(R.string.ALERT_SENDING_DATA), true);
	final LockAdminVisitActivity activity = this;
	Thread t = new Thread() {
		public void run() {
			LogHandler.sendLogAsMail(activity);     
			dialog.dismiss();
		}
	};
	t.start();
}

private void takePict() { 
	// Saves a screenshot of the whole window as JPEG at quality 90 to a fixed name in the app's
	// own files, overwriting the previous one.
	String mPath = getFilesDir().toString() + "/picture.jpg"; 
	View v1 = getWindow().getDecorView();
	v1.setDrawingCacheEnabled(true); 
	Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache()); 
	v1.setDrawingCacheEnabled(false); 
	OutputStream fout = null;
	File imageFile = new File(mPath); 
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
 * Clears the static lock state, then, when opened from lock home, reports one outcome in this
 * order: batterychange, key_update, nooperation.
 */
@Override
public void onBackPressed(){
	currentLockConfiguration = null;
	currentLock = null;
	if (launchedFromLockHome) {
		Intent intent = new Intent();
		if (mBatteryChange) {
			intent.putExtra("batterychange", true);
		}
		else if (mKeyUpgraded) {
			intent.putExtra("key_update", true);
		}
		else {
			intent.putExtra("nooperation", true);
		}
		setResult(RESULT_OK, intent);
	}
	finish();
}

/**
 * Queues a LockMessage with event 2 and status 0 for the current lock, its address stripped of
 * colons.
 */
private void sendBatteryChange() {
	LockMessage lm = new LockMessage();
	if (!TextUtils.isEmpty(currentLock.lockAddress)) 
		lm.lockAddress = currentLock.lockAddress.replaceAll("[:]", "");
	lm.lockEvent = 2;
	lm.lockStatus = 0;
	lm.time = CalendarUtil.getDateTimeString();	
	lm.personnelId = session().getPersonnelId();
	session().getLockMsgHandler().sendTask(lm);
}
/**
 * A long press on the menu key is reported as handled.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean value = super.onKeyDown(keyCode, event);
	if (keyCode == KeyEvent.KEYCODE_MENU && 
			event.isLongPress()) {
		value = true;
	}
	return value;
}

/**
 * Shows the sections for a device type. For type 3, currentLock and its generic values must be
 * set: boost is hidden when compareLockVersions returns -1 for "2.1.4" against the firmware, and
 * otherwise follows bit 0x0002 of lock_flags. Other types get the r1 sections.
 */
private void updateUI(int deviceType){
	if(deviceType == 3){

		VersionLoader loader = new VersionLoader(this);
		if(loader.compareLockVersions("2.1.4", currentLock.getBleGenericValues().firmware) == -1){
			boost_container.setVisibility(View.GONE);
		}
		else{
			boost_container.setVisibility(View.VISIBLE);  
			if((currentLock.getBleGenericValues().lock_flags & 2) == 2){
				boost_on.setChecked(true);  	            	
				boost_off.setChecked(false);
			}
			else{
				boost_on.setChecked(false);
				boost_off.setChecked(true);
			}
		}

		description_container.setVisibility(View.VISIBLE);
		r1_container.setVisibility(View.GONE);
		r1_gate_container.setVisibility(View.GONE);
		audio_enable_container.setVisibility(View.VISIBLE);
		if(currentLock != null && currentLock.getBleGenericValues() != null){
			if(currentLock.getBleGenericValues().audio_on == 1){
				audio_interval_container.setVisibility(View.VISIBLE);
			} else{
				audio_interval_container.setVisibility(View.GONE);
			}
		}
		magnetic_container.setVisibility(View.VISIBLE);
		user_button_container.setVisibility(View.VISIBLE);
		lock_type_container.setVisibility(View.VISIBLE);
		battery_container.setVisibility(View.VISIBLE);
		blacklist_container.setVisibility(View.VISIBLE);
		send_lock_log.setVisibility(View.VISIBLE);
		// product_id 8 drops mounting, type, magnetic, audio and boost and offers calibration;
		// product_id 9 drops mounting, type, audio and boost, keeps only the none and unlock
		// actions and shows the hold time.
		if(currentLock.getBleGenericValues().product_id == 8){
			mount_type_container.setVisibility(View.GONE);
			lock_type_container.setVisibility(View.GONE);
			magnetic_container.setVisibility(View.GONE);
			audio_enable_container.setVisibility(View.GONE);
			audio_interval_container.setVisibility(View.GONE);
			boost_container.setVisibility(View.GONE);

			mCalibrateButton.setVisibility(View.VISIBLE);
		} else if(currentLock.getBleGenericValues().product_id == 9){
			mount_type_container.setVisibility(View.GONE);
			lock_type_container.setVisibility(View.GONE);
			audio_enable_container.setVisibility(View.GONE);
			audio_interval_container.setVisibility(View.GONE);
			boost_container.setVisibility(View.GONE);
			action_lock.setVisibility(View.GONE);
			action_toggle.setVisibility(View.GONE);	
			hold_time_text.setVisibility(View.VISIBLE);			
			hold_time_container.setVisibility(View.VISIBLE);
		} 		
	}
	else{
		description_container.setVisibility(View.VISIBLE);
		r1_container.setVisibility(View.VISIBLE);
		r1_gate_container.setVisibility(View.VISIBLE);
		audio_interval_container.setVisibility(View.GONE);
		magnetic_container.setVisibility(View.GONE);
		user_button_container.setVisibility(View.GONE);
		battery_container.setVisibility(View.GONE);
	}
}

/**
 * Valid in the half-open window from fromDateTime up to but not including toDateTimeExclusive; a
 * missing bound makes it invalid. With bounds 10 and 20, a time of 10 is valid and 20 is not.
 */
private boolean isKeyValid(final Lock l){
	Date dateNow = CalendarUtil.getTime();
	boolean isvalid = 
			l.fromDateTime != null && l.toDateTimeExclusive != null && 
			dateNow.getTime() >= l.fromDateTime.getTime() && 
			dateNow.getTime() < l.toDateTimeExclusive.getTime();
	return isvalid;
}

/**
 * Type 2 hides mounting, lock type, r1 and boost; other types show them again, boost only when its
 * time is not -2, so currentExtendedLockConfiguration must be set for them.
 */
private void updateGateUI(int deviceType){
	if(deviceType == 2){
		mount_type_container.setVisibility(View.GONE);
		mounting_right_button.setVisibility(View.GONE);
		mounting_left_button.setVisibility(View.GONE);
		lock_type_container.setVisibility(View.GONE);
		r1_container.setVisibility(View.GONE);
		boost_container.setVisibility(View.GONE);
	}
	else{
		mount_type_container.setVisibility(View.VISIBLE);
		mounting_right_button.setVisibility(View.VISIBLE);
		mounting_left_button.setVisibility(View.VISIBLE);
		label_lock_type.setVisibility(View.VISIBLE);
		r1_container.setVisibility(View.VISIBLE);
		if(currentExtendedLockConfiguration.getHardCurrentBoostTime() != -2){
			boost_container.setVisibility(View.VISIBLE);
		}
	}
}
}
