/*
 * Runs the main screen of a lock-operating app. A header area shows one chosen service consumer
 * with lock, unlock and gate buttons, beside three tabs: lock actions, an alphabetical consumer
 * list, and a log of recent lock operations. A consumer becomes active by tapping a list row, by
 * returning from a search activity, or by picking from a list dialog, and mActiveConsumer plus
 * mOperation are the shared state that those paths read. Locks of device type 3 (and ace gates on
 * unlock) are handed to LockChainActivity and come back through onActivityResult into
 * handleBatteryStatus. Other locks are driven here through Lock callbacks, and each outcome
 * updates the consumer's status fields, stores them, prepends a log entry and re-sorts the list.
 * Firmware upgrades, app-version download, logout with local data cleanup and a screenshot before
 * the log mail screen are handled here as well.
 */
package se.evvitor.sttmobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.ble.FirmwareUpgradeActivity;
import se.evvitor.sttmobile.ble.LockChainActivity;
import se.evvitor.sttmobile.ble.data.BleConfigurationValues;
import se.evvitor.sttmobile.ble.data.Utility;
import se.evvitor.sttmobile.data.LastusedLockUserMessage;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.log.LogHandler;
import se.evvitor.sttmobile.storage.LastusedLockUsers;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.evvitor.sttmobile.storage.NoteInfoStorage;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.storage.RequiredVisitDataStorage;
import se.evvitor.sttmobile.storage.SettingsStorage;
import se.evvitor.sttmobile.storage.VisitStorage;
import se.evvitor.sttmobile.storage.schema.LockInfoTable;
import se.evvitor.sttmobile.ui.Item;
import se.evvitor.sttmobile.ui.ItemsSections;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.util.CalendarUtil;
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
 * Tab activity whose header buttons change meaning through their view tags. SEARCH_TAG starts a
 * lock search, MAIN_TAG acts on the active consumer's non-gate locks and ENTERANCE_TAG acts on
 * gate locks. updateUi, refreshView, removeUser and the list row click are the places that set
 * those tags.
 */
public class LockHomeActivity extends SttMobileTabActivity {



    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog. The platform builds a
     * managed dialog once per id and shows the same instance again later, so the text set when
     * building it stays fixed for the activity's life.
     */
    private static final int DIALOG_BT_OK = 2;
    private static final int DIALOG_LOGOUT_QUESTION = 7;
    private static final int DIALOG_CONTACT_STT = 5;
    private static final int DIALOG_DOWNLOAD_PROGRESS = 4;
    private static final int DIALOG_BATTERY_CHANGE = 18;
    private static final int DIALOG_BATTERY_CRITICAL = 19;
    private static final int DIALOG_KEYS_EXPIRED = 20;
    private static final int DIALOG_LOCK_COMMUNICATION_ERROR = 21;
    private static final int DIALOG_KEYS_EXPIRED_NO_INTERNET = 22;
    private static final int DIALOG_UPGRADE_LOCK = 26;
    private static final int DIALOG_BATTERY_DEAD = 27;
    private static final int DIALOG_LOGOUT = 30;
    private static final int DIALOG_UPPGRADE_VERSION = 10;
    private static final int DIALOG_BLE_COMMUNICATION_ERROR = 157;
    private static final int DIALOG_BLE_LOCK_ERROR = 158;
    private static final int DIALOG__SECURITY_DOOR_NOTIFICATION = 159;
    private static final int DIALOG_BLE_DOOR_OPEN_NOTIFICATION= 160;


    /**
     * Values held in mOperation and sent to the search activity as the "operation" extra. Once a
     * lock has been chosen, they decide whether lock, unlock or openGateLock runs in
     * onActivityResult, the discovery receiver and the list-dialog listeners.
     */
    public static final int LOCK_OPERATION = 10;
    public static final int UNLOCK_OPERATION = 11;
    private static final int UNLOCK_GATE_OPERATION = 12;
    /**
     * Request code for FirmwareUpgradeActivity. Its result is handled in the UPGRADE_SELECTION
     * branches of onActivityResult, which show the success or error alert and send the upgrade
     * report.
     */
    public static final int UPGRADE_SELECTION = 6;

    /**
     * Item ids for the options menu built in onCreateOptionsMenu and dispatched in
     * onOptionsItemSelected.
     */
    static final int MENU_ABOUT = 3;
    static final int MENU_SEND_LOG = 5;

    /**
     * Boolean extras read from LockAdminVisitActivity's result under LOCK_ADMIN. A key update sets
     * mRefreshView, a battery change or lock removal is written to the recent-operations log, and
     * NO_OPERATION set to true skips all of them.
     */
    public static final String LOCK_KEY_UPDATED = "key_update";
    public static final String BATTERY_CHANGE = "batterychange";
    public static final String LOCK_REMOVAL = "lockremoval";
    public static final String NO_OPERATION = "nooperation";
    /**
     * Extra set to true on the search intent so the search activity begins scanning at once.
     */
    public static final String START_SEARCH = "start_search";

    /**
     * Values stored as view tags on the header buttons. The click handlers compare against them
     * with equals, so every button must carry one of these tags before it can be clicked.
     */
    private static final String MAIN_TAG = "main";
    private static final String ENTERANCE_TAG = "enterance";
    private static final String SEARCH_TAG = "search";

    /**
     * Extra put on the LockAdminVisitActivity intent in openLockAdminVisit, marking that the
     * screen was opened from this activity.
     */
    public static final String LOCK_HOME_ACTIVTY = "lock_home";

    /**
     * Battery thresholds, checked with a margin of 100 after a lock or unlock when the lock's own
     * flags are clear. A last reading below 6100 counts as bad and one below 6500 as low. For
     * example, 6050 is bad, 6300 is low and 6600 stays OK.
     */
    public static final int lowLevelValue = 6400;
    public static final int badLevelValue = 6000;

    /**
     * Consumers loaded for the logged-in user and sorted by last name in onResume. Each lock
     * result takes the active consumer out, puts it back at the same index and re-sorts, so the
     * list stays in name order while its row shows the new status.
     */
    private Vector<ServiceConsumer> serviceConsumers =  new Vector<ServiceConsumer>();
    /**
     * Scratch list for the search box, cleared and refilled on every text change with the
     * consumers whose name matches the typed text.
     */
    Vector<ServiceConsumer> filterArray = new Vector<ServiceConsumer>();
    ListView lockItemListView;
    ListView lastUsedLockItemsList;
    EditText textView;
    private String newVersion;
    private ProgressDialog mProgressDialog;
    private VersionLoader mVersionLoader;
    private String mApkname,oldversionName;
    private TextView mBatteryStatus;

    ImageView imageView;
    private ImageView editboxRemove;
    TabHost mTabHost;
    ImageButton mUnlockButton, mLockButton, mCenterButton,mGateUnLockButton;
    TextView mNameTextView,mAdressTextView;
    ImageButton mRemoveIcon,mSettingsButton;
    ImageView mLogout;
    View dividerView;

    /**
     * Lock storage created in onCreate. It is used to reload the active consumer's locks from the
     * database before the header buttons or a command are chosen, so decisions follow what is
     * stored rather than what the consumer object held.
     */
    LockInfoStorage lis ;
    /**
     * Stored log of recent operations, loaded and written per session user name.
     */
    LastusedLockUsers storage = new LastusedLockUsers();

    private Vibrator mVibrator;
    private SharedPreferences mPrefs;
    /**
     * Set when lock admin reports a lock removal. The next onResume reloads and re-sorts the
     * consumer list, then clears the flag.
     */
    private boolean mReload = false;
    String searchString;

    /**
     * Backing list of the consumer tab, with section headers and consumers interleaved by
     * setAdapterToListview. lockArrayAdapter holds this same Vector, so it is cleared and refilled
     * in place and never replaced.
     */
    Vector<Item> itemsSection =  new Vector<Item>();
    LockArrayAdapter lockArrayAdapter = null;
    LastlockArrayAdapter lastLockArrayAdapter = null;
    /**
     * Null on a device without Bluetooth, and every header button handler then does nothing.
     */
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private Lock mFoundLock = null;
    /**
     * True between onResume and onPause, and set again in onActivityResult. It decides whether the
     * upgrade prompt, the upgrade progress dialog with its wake lock, and the mail-progress
     * dismissal go ahead.
     */
    boolean isActivityVisible = false;
	private PowerManager powermanager;
	/**
	 * Held only around a firmware upgrade started while the screen is visible, and released and
	 * cleared in onPause.
	 */
	private PowerManager.WakeLock wakelock;
	/**
	 * Consumer shown in the header. Null means nobody is selected and the buttons launch a search
	 * instead. lock, unlock, openGateLock, updateUi and the result handlers dereference it, so it
	 * has to be set before any of them runs.
	 */
	private ServiceConsumer mActiveConsumer = null;
	/**
	 * Candidates gathered by the Bluetooth discovery receiver, one entry per lock address, used
	 * when discovery finishes.
	 */
	private Vector<LockUserInfo> lockConsumers = new Vector<LockUserInfo>();
	/**
	 * Localized labels loaded in onCreate. Battery results are classified by comparing a status
	 * string to these with equals, and FAILED is searched for in operation texts to colour failed
	 * rows red.
	 */
	private String BATTERY_OK = "";
    private String BATTERY_LOW = "";
    private String BATTERY_BAD = "";
    private String BATTERY_NOTAVAILABLE = "";
    private String FAILED = "";
    /**
     * Request code for the search activity. Its OK result carries the chosen lock and owner as
     * "myLockUserInfo".
     */
    private int StartSearch = 1;
    /**
     * Operation pending for the next chosen lock: LOCK_OPERATION, UNLOCK_OPERATION or
     * UNLOCK_GATE_OPERATION. Zero means none has been asked for yet.
     */
    private int mOperation = 0;
    /**
     * When true, battery classification and battery dialogs are skipped and lock results are
     * appended to a test file. It is false here and is not assigned anywhere else in this class.
     */
    private boolean debuggFlag = false;
    /**
     * Progress dialog that the discovery receiver dismisses and clears when discovery finishes.
     */
    ProgressDialog dialog = null;
    /**
     * Recent-operations entries, newest first. addToLastusedlocked prepends to this list and
     * rebuilds lastLockArrayAdapter from it.
     */
    private Vector<LoggConsumer> lastUsedServiceConsumers;
    /**
     * Request codes for LockChainActivity and LockAdminVisitActivity results.
     */
    private int LOCK_SELECTION = 235;
    private int LOCK_ADMIN = 254;
    /**
     * Lock of the most recent command. DIALOG_UPGRADE_LOCK upgrades this lock, a LOCK_SELECTION
     * result replaces it, and handleUnlockOperation asks it whether an upgrade is recommended.
     */
    private Lock mLock;
    /**
     * Set from the LOCK_KEY_UPDATED extra. While it is true, onResume redraws the header from
     * stored locks whenever tab 0 is current.
     */
    private boolean mRefreshView = false;
    /**
     * Created by onCreateDialog for DIALOG_LOGOUT and dismissed by LogoutAsync once the cleanup
     * has run.
     */
    private ProgressDialog mLogoutDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs the layout and custom title bar. This has to run before the findViewById calls
        // below, which would otherwise return null.
        TitleBarHelper.registerContentAndCustomTitle(R.layout.lockhomelinear, this,session());

        // Storage, power manager, tab host and preferences are fetched before any listener is
        // attached, because the listeners and onResume use them.
        lis = new LockInfoStorage(getApplicationContext());
        powermanager = (PowerManager) getSystemService(POWER_SERVICE);
        mTabHost = this.getTabHost();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Search icon. Tapping it toggles the search box defined further down.
        imageView = (ImageView) findViewById(R.id.search_text);
        imageView.setVisibility(View.VISIBLE);

        mLogout = (ImageView) findViewById(R.id.logout_image);
        mLogout.setVisibility(View.VISIBLE);

        // Consumer list, filled by setAdapterToListview through lockArrayAdapter.
        lockItemListView = (ListView) findViewById(R.id.locklist);
        lockItemListView.setTextFilterEnabled(true);

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Recent-operations list, bound to lastLockArrayAdapter near the end of onCreate.
        lastUsedLockItemsList = (ListView) findViewById(R.id.lastusedlocklist);
        lastUsedLockItemsList.setTextFilterEnabled(true);


        // Search box. While it is visible, the watcher below filters the consumer list.
        textView = (EditText) findViewById(R.id.inputSearch);

        mNameTextView = (TextView) findViewById(R.id.name);
        mRemoveIcon = (ImageButton) findViewById(R.id.removeicon);


        mAdressTextView = (TextView) findViewById(R.id.adress);
        mSettingsButton = (ImageButton) findViewById(R.id.settingsbutton);

        mLockButton = (ImageButton) findViewById(R.id.lock_home);
        mUnlockButton = (ImageButton) findViewById(R.id.unlock_home);
        mCenterButton = (ImageButton) findViewById(R.id.unlock);
        // All three header buttons start in search mode because no consumer is selected yet.
        mCenterButton.setTag(SEARCH_TAG);
        mUnlockButton.setTag(SEARCH_TAG);
        mLockButton.setTag(SEARCH_TAG);

        dividerView = findViewById(R.id.dividerlockte);

        editboxRemove = (ImageView) findViewById(R.id.remo);
        // Labels are read once here, and the equals comparisons in the lock handlers and
        // handleBatteryStatus depend on these exact strings.
        BATTERY_OK = getString(R.string.battery_ok);
        BATTERY_LOW = getString(R.string.battery_low);
        BATTERY_BAD = getString(R.string.critical);
        BATTERY_NOTAVAILABLE = getString(R.string.battery_notavailable);
        FAILED = getString(R.string.failed);
        // Compares the required app version with the installed one and names the apk file to
        // download.
        mVersionLoader = new VersionLoader(LockHomeActivity.this);



        // Lock button. It needs Bluetooth switched on. With an active consumer and MAIN_TAG, a
        // single non-gate lock is locked at once and several are offered in LockListDialog; a
        // consumer with no non-gate locks gets no action. With no consumer, it starts the search
        // activity in lock mode.
        mLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (mBluetoothAdapter != null) {
                    // Bluetooth off: ask the user to switch it on instead of running the command.
                    if (!mBluetoothAdapter.isEnabled())
                        showDialog(DIALOG_BT_OK);
                    else
                    {
                        String str = (String) v.getTag();
                        if (mActiveConsumer != null) {
                        	if (str.equals(MAIN_TAG))
                        	{
                        		Vector<LockUserInfo> lockinfos = getNumberOfMainLocks(mActiveConsumer);
                        		if (lockinfos.size() > 1)
                        		{
                                    // mOperation is set before the dialog opens because
                                    // onLockReadyListner reads it to decide what to do with the
                                    // picked lock.
                                    mOperation = LOCK_OPERATION;
                        			LockListDialog listDialog = new LockListDialog(LockHomeActivity.this, lockinfos, new onLockReadyListner());
                        			listDialog.show();
                        		}
                        		else if (lockinfos.size() == 1)
                        		{
                        			Lock lock = new Lock(lockinfos.firstElement().lockInfo);
                        			lock(lock);
                        		} 
                        	}
                        }
                        else {
                            if (str.equals(SEARCH_TAG)) {
                            	Intent newIntet;
                                mOperation = LOCK_OPERATION;
                                // Devices with Bluetooth LE get the activity that can also find LE
                                // locks. Either way the result returns under requestCode
                                // StartSearch and the "operation" extra tells the search what was
                                // asked.
                                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                                {
                                    newIntet = new Intent(LockHomeActivity.this, LockOperationAndBleActivity.class);
                                }
                                else
                                {
                                    newIntet = new Intent(LockHomeActivity.this, LockOperationActivity.class);
                                }
                                    newIntet.putExtra(START_SEARCH, true);
                                    newIntet.putExtra("operation", mOperation);
                                    startActivityForResult(newIntet, StartSearch);
                            }
                        }
                    }
                    }
                }
        });


        // Unlock button. With ENTERANCE_TAG it opens the consumer's gate locks, with MAIN_TAG it
        // unlocks non-gate locks, and with no consumer it starts an unlock search. Each branch
        // acts directly when exactly one lock matches and shows LockListDialog when several do.
        mUnlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBluetoothAdapter != null) {
                    if (!mBluetoothAdapter.isEnabled())
                        showDialog(DIALOG_BT_OK);
                    else
                    {
                    String str = (String) v.getTag();
                    
                    if (mActiveConsumer != null) {
                    	if (str.equals(ENTERANCE_TAG))
                    	{
                    		mOperation = UNLOCK_GATE_OPERATION;
                    		Vector<LockUserInfo> lockinfos = getNumberOfGateLocks(mActiveConsumer);
                    		if (lockinfos.size() > 1)
                    		{
                                // lockType 2 makes the recent-operations rows for this consumer
                                // show the address instead of the name. lock and unlock set it
                                // back to 0.
                                mActiveConsumer.lockType = 2;
                    			LockListDialog listDialog = new LockListDialog(LockHomeActivity.this, lockinfos, new onLockReadyListner());
                    			listDialog.show();
                    			
                    		}
                    		else if (lockinfos.size() == 1)
                    		{
                                mActiveConsumer.lockType = 2;
                    			openGateLock(lockinfos.firstElement().lockInfo);
                    		}
                    	}
                    	else if (str.equals(MAIN_TAG))
                    	{
                    		// Non-gate branch. The unlock operation is recorded only when a list
                    		// has to be shown, since a single lock is unlocked right away.
                    		Vector<LockUserInfo> lockinfos = getNumberOfMainLocks(mActiveConsumer);
                    		if (lockinfos.size() > 1)
                    		{
                                mOperation = UNLOCK_OPERATION;
                    			LockListDialog listDialog = new LockListDialog(LockHomeActivity.this, lockinfos, new onLockReadyListner());
                    			listDialog.show();
                    			
                    		}
                    		else if (lockinfos.size() == 1)
                    		{
                    			Lock lock = new Lock(lockinfos.firstElement().lockInfo);
                    			unlock(lock);
                    		}
                    		
                    	}
                    }
                    else
                    {
                        if (str.equals(SEARCH_TAG)) 
                        {
                        	Intent newIntet;
                            mOperation = UNLOCK_OPERATION;
                            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                            {
                                newIntet = new Intent(LockHomeActivity.this, LockOperationAndBleActivity.class);
                            }
                            else
                            {
                                newIntet = new Intent(LockHomeActivity.this, LockOperationActivity.class);
                            }
                                newIntet.putExtra(START_SEARCH, true);
                                newIntet.putExtra("operation", mOperation);
                                startActivityForResult(newIntet, StartSearch);
                        }
                    }
                }
                }
            }
        });

        // Center button. It does the same as the unlock button, and its tag, set by updateUi,
        // refreshView, removeUser and the list row click, decides between opening a gate,
        // unlocking a main lock or searching.
        mCenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBluetoothAdapter != null) {
                    if (!mBluetoothAdapter.isEnabled())
                        showDialog(DIALOG_BT_OK);
                    else
                    {
                    String str = (String) v.getTag();
                    if (mActiveConsumer != null) {
                    	if (str.equals(ENTERANCE_TAG))
                    	{
                    		mOperation = UNLOCK_GATE_OPERATION;
                    		Vector<LockUserInfo> lockinfos = getNumberOfGateLocks(mActiveConsumer);
                    		if (lockinfos.size() > 1)
                    		{
                                mActiveConsumer.lockType = 2;
                    			LockListDialog listDialog = new LockListDialog(LockHomeActivity.this, lockinfos, new onLockReadyListner());
                    			listDialog.show();
                    		
                    		}
                    		else if (lockinfos.size() == 1)
                    		{
                                mActiveConsumer.lockType = 2;
                    			openGateLock(lockinfos.firstElement().lockInfo);
                    		}
                    	}
                    	else if (str.equals(MAIN_TAG))
                    	{
                    		Vector<LockUserInfo> lockinfos = getNumberOfMainLocks(mActiveConsumer);
                            if (lockinfos.size() > 1)
                            {
                                mOperation = UNLOCK_OPERATION;
                                LockListDialog listDialog = new LockListDialog(LockHomeActivity.this, lockinfos, new onLockReadyListner());
                                listDialog.show();

                            } else if (lockinfos.size() == 1) {
                                Lock lock = new Lock(lockinfos.firstElement().lockInfo);
                                unlock(lock);
                            }
                    	}
                    }
                    else {
                        if (str.equals(SEARCH_TAG))
                        {
                        	Intent newIntet;
                            mOperation = UNLOCK_OPERATION;
                            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                            {
                                newIntet = new Intent(LockHomeActivity.this, LockOperationAndBleActivity.class);
                            }
                            else
                            {
                                newIntet = new Intent(LockHomeActivity.this, LockOperationActivity.class);
                            }
                            newIntet.putExtra(START_SEARCH, true);
                            newIntet.putExtra("operation", mOperation);
                            startActivityForResult(newIntet, StartSearch);
                        }
                    }
                }
                }
            }
        });



        // Gate button. It is made visible only when the consumer has keyed gate and keyed main
        // locks, and it works on the consumer's gate locks only: one is opened directly, several
        // are listed.
        mGateUnLockButton = (ImageButton) findViewById(R.id.mainunlock);
        mGateUnLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBluetoothAdapter != null) {
                    if (!mBluetoothAdapter.isEnabled())
                        showDialog(DIALOG_BT_OK);
                    else
                    {
                    if (mActiveConsumer != null) {
                    	Vector<LockUserInfo> lockinfos = getNumberOfGateLocks(mActiveConsumer);
                		if (lockinfos.size() > 1)
                		{
                            mOperation = UNLOCK_OPERATION;
                			LockListDialog listDialog = new LockListDialog(LockHomeActivity.this, lockinfos, new onLockReadyListner());
                			listDialog.show();
                			
                		}
                		else if (lockinfos.size() == 1)
                		{
                            mActiveConsumer.lockType = 2;
                			openGateLock(lockinfos.firstElement().lockInfo);
                		}
                    }
                    }
                }



            }
        });



        // Clears the selected consumer and returns the header to search mode.
        mRemoveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeUser();

            }
        });

        // Settings button. It reloads the consumer's stored locks and lists them through
        // session().getNumberOfLocks. A lock admin also gets an "install new lock" entry whose
        // LockInfo has only a description. For example, an admin with one lock sees two entries
        // and therefore the dialog.
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mActiveConsumer != null){
                    Cursor c = lis.getLockInfoByServerPersonId(mActiveConsumer.serverId);
                    if (c != null) {
                        mActiveConsumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(c);
                        if (c != null) {
                            c.close();
                        }
                    }
                    Vector<LockUserInfo> lockinfos = session().getNumberOfLocks(mActiveConsumer);
                    if (session().isLockAdmin())
                	{
                        // Placeholder entry, recognised later by openLockAdminVisit through its
                        // description text, which then opens lock admin with no lock.
                        LockInfo info = new LockInfo();
                        info.description = getString(R.string.install_new_lock);
                        LockUserInfo lockinfo = new LockUserInfo(mActiveConsumer, info);
                        lockinfos.add(lockinfo);
                	}
                    if (lockinfos.size() > 1)
                    {
                        ListDialog listDialog = new ListDialog(LockHomeActivity.this, lockinfos, new onSettingsReadyListner(), true);
                        listDialog.show();
                    }
                    else if (lockinfos.size() == 1)
                    {
                        // A single entry skips the dialog and opens lock admin at once.
                        openLockAdminVisit(lockinfos.firstElement());
                	}			
                   
                }


            }
        });


        // Closes the search box. Setting the text to "" fires afterTextChanged with an empty
        // string, which restores the full consumer list before the box is hidden.
        editboxRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textView.isShown()) {
                    textView.setText("");
                    textView.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    editboxRemove.setVisibility(View.GONE);

                }
            }
        });


        // Tab 0 holds the lock header area, tab 1 the consumer list and tab 2 the
        // recent-operations list. Other code switches tabs by these indices and by the "users"
        // tag.
        mTabHost.addTab(mTabHost.newTabSpec("locks").setIndicator(getText(R.string.tab_lock_admin_settings)).setContent(R.id.locks));
        mTabHost.addTab(mTabHost.newTabSpec("users").setIndicator(getText(R.string.title_consumers)).setContent(R.id.locklist));
        mTabHost.addTab(mTabHost.newTabSpec("lastlock").setIndicator(getText(R.string.tab_visits)).setContent(R.id.lastusedlocklist));
        mTabHost.setCurrentTab(0);


        // Switching tabs closes an open search box and, through the emptied text, restores the
        // unfiltered list.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (textView.isShown()) {
                    textView.setText("");
                    textView.setVisibility(View.GONE);
                    editboxRemove.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                }
            }
        });
        // Live filter for the consumer list.
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit. An empty box or an empty consumer list shows all consumers;
                // otherwise a consumer stays when its getName() contains the typed text, ignoring
                // case. For example, typing "an" keeps every name containing "an", "AN" or "An".
                if (filterArray != null) {
                    filterArray.clear();
                    if (textView != null && textView.getText() != null) {
                        searchString = textView.getText().toString();
                        if (serviceConsumers != null && searchString != null) {
                            if (serviceConsumers.size() > 0 && searchString.length() > 0)

                            {
                                for (ServiceConsumer sc : serviceConsumers) {
                                    if (sc.getName().toLowerCase().contains(searchString.toLowerCase())) {
                                        filterArray.add(sc);
                                    }
                                }
                                setAdapterToListview(filterArray);
                            } else {
                                filterArray.clear();
                                setAdapterToListview(serviceConsumers);
                            }
                        }
                    }
                }
            }
        });

        // Toggles the search box. Opening it first switches to the "users" tab so the filter acts
        // on a visible list, then focuses the box and asks for the soft keyboard.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textView.isShown()) {
                    textView.setVisibility(View.GONE);
                    editboxRemove.setVisibility(View.GONE);
                    textView.setText("");

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                	if (!mTabHost.getCurrentTabTag().equals("users")){
                		mTabHost.setCurrentTabByTag("users");
                	}
                    textView.setVisibility(View.VISIBLE);
                    editboxRemove.setVisibility(View.VISIBLE);
                    textView.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
                    textView.setFocusable(true);
                    textView.setEnabled(true);
                }
            }
        });

        // Logout asks for confirmation first. The confirming button starts LogoutAsync.
        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_LOGOUT_QUESTION);
            }
        });



        // Offers an app update only while the session still has an upgrade pending and the
        // settings name a required version. compareVersions returning 1 is the only case that
        // leads to the prompt.
        if (session().getUpgradeAction() && session().getSettings().requiredAppVersion != null) {
            newVersion = session().getSettings().requiredAppVersion;
            if (mVersionLoader.compareVersions(newVersion) == 1) {
                // Kept for startDownload, which appends this name to the download URL.
                mApkname = mVersionLoader.getApkName(newVersion);
                showDialog(DIALOG_UPPGRADE_VERSION);
            }
        }

        // The adapter is bound to an empty list first. A worker thread then reads the stored
        // entries, and the UI thread adds them, because adapters and views are changed on the UI
        // thread.
        lastUsedServiceConsumers = new Vector<LoggConsumer>();
        lastLockArrayAdapter = new LastlockArrayAdapter(getApplicationContext(), R.layout.logglistitem, lastUsedServiceConsumers);
        lastUsedLockItemsList.setAdapter(lastLockArrayAdapter);
        new Thread(new Runnable() {
            public void run() {
                lastUsedServiceConsumers = storage.loadAllServiceConsumers(session().getUserName());
                runOnUiThread(new Runnable() {
                    public void run() {
                        for (LoggConsumer ls : lastUsedServiceConsumers) {
                            lastLockArrayAdapter.add(ls);
                        }
                        lastLockArrayAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();

        // Applies the app's styling to the tab row after all three tabs exist.
        ActivityUtil.changeTabWidgetStyle(getTabWidget());

    }


    @Override
    protected void onPause() {
        super.onPause();
        isActivityVisible = false;
        if (wakelock != null) {
            EventLog.add("LockHomeActivity: MSG_RELEASE_WAKE_LOCK");
            try {
                if (wakelock.isHeld()) {
                    wakelock.release();
                }
                wakelock = null;
            } catch (Exception e) {
                EventLog.add("exception: " + e);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;
        if (serviceConsumers == null || serviceConsumers.size() == 0) {
            EventLog.add("accessrights:" + session().getSettings().accessRights);
            if (session().isLockAdmin()) {
                serviceConsumers = loadServiceConsumers();
            }
            else {
                serviceConsumers = loadServiceConsumersWithLocks();
            }
            if (serviceConsumers != null && serviceConsumers.size() > 0) {
                Collections.sort(serviceConsumers, new SortBasedOnName());
            }
            setAdapterToListview(serviceConsumers);

        }
        if (serviceConsumers != null && serviceConsumers.size() != 0 && mReload) {
            if (session().isLockAdmin()) {
                serviceConsumers = loadServiceConsumers();
            }
            else {
                serviceConsumers = loadServiceConsumersWithLocks();
            }
            if (serviceConsumers != null && serviceConsumers.size() > 0) {
                Collections.sort(serviceConsumers, new SortBasedOnName());
            }
            setAdapterToListview(serviceConsumers);
            mReload = false;
        }
        if (mTabHost.getCurrentTab() == 0 && mRefreshView)
        {
        	refreshView();
        }
        

    }

    /**
     * Rebuilds itemsSection from a sorted consumer list, inserting a letter header before each run
     * of equal first letters of lastName and marking the consumer before each new header as last
     * in its section. For example, last names Ax, Ay, Bz give [A, Ax, Ay, B, Bz], and Ay is marked
     * last so its divider is hidden. A null or empty list leaves only an empty adapter.
     */
    public void setAdapterToListview(Vector<ServiceConsumer> listForAdapter) {
        itemsSection.clear();
        if (listForAdapter != null && listForAdapter.size() != 0) {
            char checkChar = ' ';
            for (int i = 0; i < listForAdapter.size(); i++) {
                //check section changed

                ServiceConsumer objItem = listForAdapter.get(i);
                //reset the items boolean
                if (objItem != null) {
                    // Flags left over from an earlier build are cleared first, because the same
                    // consumer objects are reused.
                    objItem.setLastItemInSection(false);
                }
                // Consumers without a last name are grouped under '#'.
                char firstChar = TextUtils.isEmpty(objItem.lastName) ? '#' : objItem.lastName.charAt(0);
                // ' ' means no item has been handled yet, so the first item always gets a header.
                if (' ' != checkChar) {
                    // just check if it is different
                    if (checkChar != firstChar) {
                        //insert section
                        ItemsSections objSectionItem = new ItemsSections();
                        objSectionItem.setSectionLetter(firstChar);
                        //mark the previous item as the last one of its section
                        Item item = itemsSection.lastElement();
                        if (item != null && item instanceof ServiceConsumer) {
                            ((ServiceConsumer) item).setLastItemInSection(true);
                        }
                        itemsSection.add(objSectionItem);
                    }
                } else {
                    //handle the first item!
                    ItemsSections objSectionItem = new ItemsSections();
                    objSectionItem.setSectionLetter(firstChar);
                    itemsSection.add(objSectionItem);
                }
                checkChar = firstChar;
                itemsSection.add(objItem);
            }
        }

        // The adapter is created once and shares itemsSection, so later rebuilds only need
        // notifyDataSetChanged.
        if (lockArrayAdapter == null) {

            lockArrayAdapter = new LockArrayAdapter(getApplicationContext(), R.layout.expandablelistitem, itemsSection);
            lockItemListView.setAdapter(lockArrayAdapter);

        } else {
            lockArrayAdapter.notifyDataSetChanged();
        }

    }
    
    /**
     * True when at least one gate lock of sc has a non-empty key. Gate locks without a key do not
     * count, so they never make the gate buttons appear. A null locks list gives false.
     */
    public boolean getGateLock(ServiceConsumer sc)
	{
		
		boolean result = false;
		if (sc.locks != null)
        {
			for (int i = 0; i < sc.locks.size(); i++) {
				if (Gate.isGate(sc.locks.get(i)))
				{
					LockInfo info = sc.locks.get(i);
					if (!TextUtils.isEmpty(info.key)) {
						result = true;
						break;
					}
				}
			}
        }
		return result;
	}
	
	/**
	 * Same test as getGateLock for non-gate locks: true only when one of them has a non-empty key.
	 */
	public boolean getMainLock(ServiceConsumer sc)
	{
		boolean result = false;
		if (sc.locks != null)
        {
			for (int i = 0; i < sc.locks.size(); i++) {
				if (!Gate.isGate(sc.locks.get(i)))
				{
					LockInfo info = sc.locks.get(i);
					if (!TextUtils.isEmpty(info.key)) {
						result = true;
						break;
					}
				}
			}
        }
		return result;
	}
	
	/**
	 * Wraps every gate lock of sc in a LockUserInfo, whether or not it has a key. Callers use the
	 * size to choose between one direct command and a LockListDialog. A null locks list gives an
	 * empty vector.
	 */
	public Vector<LockUserInfo> getNumberOfGateLocks(ServiceConsumer sc)
	{
		
		Vector<LockUserInfo> lockinfos = new Vector<LockUserInfo>();
		if (sc.locks != null)
        {
			for (int i = 0; i < sc.locks.size(); i++) {
				LockInfo info = sc.locks.get(i);
				if (Gate.isGate(sc.locks.get(i)))
				{
					LockUserInfo userinfo = new LockUserInfo(sc, info);
					lockinfos.add(userinfo);
				}
			}
        }
		return lockinfos;
		
	}
	/**
	 * Non-gate counterpart of getNumberOfGateLocks: every non-gate lock of sc, keyed or not,
	 * wrapped with its owner.
	 */
	public Vector<LockUserInfo> getNumberOfMainLocks(ServiceConsumer sc)
	{
		Vector<LockUserInfo> lockinfos = new Vector<LockUserInfo>();
		if (sc.locks != null)
        {
			for (int i = 0; i < sc.locks.size(); i++) {
				LockInfo info = sc.locks.get(i);
				if (!Gate.isGate(sc.locks.get(i)))
				{
					LockUserInfo userinfo = new LockUserInfo(sc, info);
					lockinfos.add(userinfo);
				}
			}
        }
		return lockinfos;
	}
	
	 /**
	  * Locks one lock for mActiveConsumer, which must be set. Device type 3 goes to
	  * LockChainActivity with OPERATION_LOCK 2, its result arriving as LOCK_SELECTION, or shows an
	  * error when the device lacks Bluetooth LE. Other locks are driven through Lock.lock behind a
	  * progress dialog, with results handled in the callbacks below.
	  */
	 private void lock(Lock lock) 
	 {
		 
		 // Redraws the header from stored locks before the command runs. Any non-empty label keeps
		 // the name visible, since updateUi hides the name only for "".
		 updateUi(mActiveConsumer, BATTERY_BAD, false);
		 // Log rows for a lock command show the consumer's name.
		 mActiveConsumer.lockType = 0;
		 // Remembered so the upgrade dialog and LOCK_SELECTION handling work on this lock.
		 mLock = lock;
		 if (lock.getDeviceType() == 3)
		{
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		     {
				 	showDialog(DIALOG_BLE_COMMUNICATION_ERROR);
		     }
			else
			{
				Intent intentDoor = new Intent(this, LockChainActivity.class);
		        intentDoor.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, lock.lockAddress);
		        intentDoor.putExtra("Lock", lock);
		        intentDoor.putExtra(LockChainActivity.OPERATION_LOCK, 2);
		        startActivityForResult(intentDoor, LOCK_SELECTION);
			}
			
		}
		else
		{
		   final ProgressDialog lockDialog = ProgressDialog.show(this, "", getText(R.string.ALERT_LOCKING), true);
	        // The callbacks post all view and list work through runOnUiThread, so it runs on the
	        // UI thread whichever thread calls back.
	        lock.lock(session().getUserName(), session().getSttLoginHelper(), session().checkInternetConnection(), session(),
	                new LockCommandCallback() {
	                    @Override
	                    public void onSuccess(final Lock lockInfo) 
	                    {
	                    if (mVibrator != null) {
	                        // Lock success uses the stored vibration pattern played once (repeat
	                        // -1), while unlock success uses a single 600 ms pulse.
	                        mVibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
	                    }
	                    // Read here only for the debug line written to the test file.
	                    int batteryLevel = lockInfo.lastBatteryStatus();
	                    final boolean badBattery, lowBattery;
	                    badBattery = lockInfo.isBadBattery();
	                    lowBattery = lockInfo.isLowBattery();
	                    if (debuggFlag)
	                    {
	                    	String text = CalendarUtil.getTimeString();
		                    text += ": Lock:  " + "BatteryLevel: " + batteryLevel + "badBattery: " + badBattery + "lowBattery: " + lowBattery + "\n";
		                    writeToFile(text);
	                    }
	                    runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {
	                        	try {
	                        		 if (lockDialog != null) { 
	                        			 lockDialog.dismiss();
	                                // The lock's own flags decide first, and the last reading is
	                                // checked only when both are clear. Example: flags clear and
	                                // reading 6300 give low, because 6300 is not below 6100 but is
	                                // below 6500.
	                                String batteryStatus = BATTERY_OK;
	                                if (!debuggFlag){
		                                if (badBattery) {
		                                    batteryStatus = BATTERY_BAD;
		                                } else if (lowBattery) {
		                                    batteryStatus = BATTERY_LOW;
		                                } else {
		                                    if (lockInfo.lastBatteryStatus() < badLevelValue + 100) {
		                                        batteryStatus = BATTERY_BAD;
		                                    } else if (lockInfo.lastBatteryStatus() < lowLevelValue + 100) {
		                                        batteryStatus = BATTERY_LOW;
		                                    }
		                                }
	                                }
	                                

	                                if (!debuggFlag) {
	                                    // Bad and low batteries each get a warning dialog and a
	                                    // battery line on the consumer, which the log entry below
	                                    // copies.
	                                    if (batteryStatus.equals(BATTERY_BAD)) {
	                                        showDialog(DIALOG_BATTERY_CRITICAL);
	                                        mActiveConsumer.batteryStatus = getString(R.string.battery_status) + ": " + getString(R.string.critical);
	                                    } else if (batteryStatus.equals(BATTERY_LOW)) {
	                                        showDialog(DIALOG_BATTERY_CHANGE);
	                                        mActiveConsumer.batteryStatus = getString(R.string.battery_status) + ": " + getString(R.string.battery_low);

	                                    }
	                                }
	                                // The active consumer is taken out and put back at the same
	                                // index, then the whole list is re-sorted and rebuilt so its
	                                // row reflects the new state.
	                                int index = serviceConsumers.indexOf(mActiveConsumer);
	                                serviceConsumers.remove(mActiveConsumer);

	                                // 1 marks a lock last seen with an OK battery. A failed
	                                // command later reads this stored value back to choose its
	                                // label.
	                                if (batteryStatus.equals(BATTERY_OK)) {
	                                    mActiveConsumer.mainLockValue = 1;
	                                } else {
	                                    mActiveConsumer.mainLockValue = 0;
	                                }

	                                mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();

	                                mActiveConsumer.lockOperation = getString(R.string.lock_success);
	                                PersonInfoStorage pis = new PersonInfoStorage(getApplicationContext());
	                                // Stores the new mainLockValue for the consumer before the log
	                                // entry is added.
	                                pis.setMainLockValue(mActiveConsumer);
	                                addToLastusedlocked(mActiveConsumer);

	                                serviceConsumers.insertElementAt(mActiveConsumer, index);
	                                Collections.sort(serviceConsumers, new SortBasedOnName());
	                                setAdapterToListview(serviceConsumers);
	                                
	   	                          
	
	         
	                        		 }
	                            } catch (Exception e) {
	                            }
	                        }
	                    });

	                }

	                    @Override
	                    public void onFailure(final Lock lockInfo, final int errorCode) {
	                    runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {
	                            if (lockDialog != null) {
	                                try {
	                                    lockDialog.dismiss();
	                                } catch (Exception e) {
	                                }
	                            }


	                            if (!debuggFlag){
	                            try {

	                                    
	                                    // Error code 7 is handled as a battery failure: the
	                                    // consumer is marked critical, stored, logged, re-sorted,
	                                    // and the critical-battery dialog replaces the generic
	                                    // error dialog through the early return.
	                                    if (errorCode == 7) {
	                                        //battery error

	                                        mActiveConsumer.mainLockValue = 0;

	                                        int index = serviceConsumers.indexOf(mActiveConsumer);
	                                        serviceConsumers.remove(mActiveConsumer);
	                                        mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
	                                        mActiveConsumer.lockOperation = getString(R.string.lock_failed);
	                                        mActiveConsumer.batteryStatus = getString(R.string.battery_status) + ": " + getString(R.string.critical);
	                                        PersonInfoStorage pis = new PersonInfoStorage(getApplicationContext());
	                                        pis.setMainLockValue(mActiveConsumer);
	                                        addToLastusedlocked(mActiveConsumer);

	                                        serviceConsumers.insertElementAt(mActiveConsumer, index);
	                                        Collections.sort(serviceConsumers, new SortBasedOnName());
	                                        setAdapterToListview(serviceConsumers);
	                                        showDialog(DIALOG_BATTERY_CRITICAL);
	                                        return;
	                                    }

	                                String batteryStatus = BATTERY_OK;
	                                // Without fresh battery data, the stored mainLockValue picks
	                                // the label: 1 gives OK, anything else gives low.
	                                if (mActiveConsumer.mainLockValue == 1) {
	                                    batteryStatus = BATTERY_OK;
	                                } else {
	                                    batteryStatus = BATTERY_LOW;
	                                }
	                                // Redraws the header for the failed consumer before the list
	                                // is updated.
	                                updateUi(mActiveConsumer, batteryStatus, false);

	                                int index = serviceConsumers.indexOf(mActiveConsumer);
	                                serviceConsumers.remove(mActiveConsumer);
	                                mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
	                                mActiveConsumer.lockOperation =getString(R.string.lock_failed);
	                                PersonInfoStorage pis = new PersonInfoStorage(getApplicationContext());
	                                pis.setMainLockValue(mActiveConsumer);
	                                addToLastusedlocked(mActiveConsumer);
	                                serviceConsumers.insertElementAt(mActiveConsumer, index);
	                                Collections.sort(serviceConsumers, new SortBasedOnName());
	                                setAdapterToListview(serviceConsumers);
	                            } catch (Exception e) {}
	                            	
	                            }
	                            // Reached for every code except 7 while debuggFlag is off. 70
	                            // shows the expired-key dialog for no internet, 71 the expired-key
	                            // dialog, and any other code the communication error.
	                            try {
	                                if (errorCode == 70) {
	                                    showDialog(DIALOG_KEYS_EXPIRED_NO_INTERNET);

	                                } else if (errorCode == 71) {
	                                    showDialog(DIALOG_KEYS_EXPIRED);
	                                } else {
	                                    showDialog(DIALOG_LOCK_COMMUNICATION_ERROR);
	                                }
	                            } catch (Exception e) {}
	                        }
	                    });
	                }
	            });
		 }

	    }
	    
	    /**
	     * Unlocks one lock for mActiveConsumer, which must be set. Device type 3 and ace gates go
	     * to LockChainActivity with OPERATION_LOCK 1; others use Lock.unlock behind a progress
	     * dialog. Battery handling follows lock, and a successful unlock with an OK battery can
	     * also offer a firmware upgrade.
	     */
	    private void unlock(Lock lock) 
	    {
	    	// Log rows for this command show the consumer's name.
	    	mActiveConsumer.lockType = 0;
	    	mLock = lock;
	    	updateUi(mActiveConsumer, BATTERY_BAD, false);
	    	// Both kinds need Bluetooth LE, so without it only the communication-error dialog is
	    	// shown.
	    	if (lock.getDeviceType() == 3 || lock.isAceGate())
 		    {
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
				     {
					 showDialog(DIALOG_BLE_COMMUNICATION_ERROR);
				     }
				else
				{
						EventLog.add(lock.lockAddress);
						Intent intentDoor = new Intent(this, LockChainActivity.class);
				        intentDoor.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, lock.lockAddress);
				        intentDoor.putExtra(LockChainActivity.OPERATION_LOCK, 1);
				        intentDoor.putExtra("Lock", lock);
				        startActivityForResult(intentDoor, LOCK_SELECTION);
				}
		    }
		    else
		    {
			 final ProgressDialog unlockDialog = ProgressDialog.show(this, "", getText(R.string.ALERT_UNLOCKING), true);
		     lock.unlock(session().getUserName(), session().getSttLoginHelper(), session().checkInternetConnection(), session(),
		                new LockCommandCallback() {
		                    @Override
		                    public void onSuccess(final Lock lockInfo) { 
		                    if (mVibrator != null) {
		                        mVibrator.vibrate(600);
		                    }

		                    boolean badBattery, lowBattery;
		                    badBattery = lockInfo.isBadBattery();
		                    lowBattery = lockInfo.isLowBattery();
		                    runOnUiThread(new Runnable() {
		                        @Override
		                        public void run() {
		                        	try {
		                        		if (unlockDialog != null) {
		                        			unlockDialog.dismiss();
		                                String batteryStatus = BATTERY_OK;
		                                if (!debuggFlag)
		                                {
			                                if (badBattery) {
			                                    batteryStatus = BATTERY_BAD;
			                                } else if (lowBattery) {
			                                    batteryStatus = BATTERY_LOW;
			                                } else {
			                                    if (lockInfo.lastBatteryStatus() < badLevelValue + 100) {
			                                        batteryStatus = BATTERY_BAD;
			                                    } else if (lockInfo.lastBatteryStatus() < lowLevelValue + 100) {
			                                        batteryStatus = BATTERY_LOW;
			                                    }
			                                }
		                                }
		                                
		                                  // With debuggFlag set, batteryStatus stays OK, so these
		                                  // dialogs are skipped without a separate check.
		                                  if (batteryStatus.equals(BATTERY_BAD)) {
			                                    showDialog(DIALOG_BATTERY_CRITICAL);
			                                    mActiveConsumer.batteryStatus = getString(R.string.battery_status) + ": " + getString(R.string.critical);
			
			                                } else if (batteryStatus.equals(BATTERY_LOW)) {
			                                    showDialog(DIALOG_BATTERY_CHANGE);
			                                    mActiveConsumer.batteryStatus = getString(R.string.battery_status) + ": " + getString(R.string.battery_low);
			                                }
		                                  else if (mLock.isUpgradeRecommended() )
		                                  {
		                                	  mLock = lockInfo;
		                                	  if (isActivityVisible)
		                                		  showDialog(DIALOG_UPGRADE_LOCK);
		                                	  
		                                  }

		                                mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
		                                mActiveConsumer.lockOperation = getString(R.string.unlock_success);
	
		                                int index = serviceConsumers.indexOf(mActiveConsumer);
		                                serviceConsumers.remove(mActiveConsumer);
		
		                                // As for lock, 1 records an OK battery for the next failed
		                                // command.
		                                if (batteryStatus.equals(BATTERY_OK)) {
		                                    mActiveConsumer.mainLockValue = 1;
		                                } else {
		                                    mActiveConsumer.mainLockValue = 0;
		                                }
		
		                                PersonInfoStorage pis = new PersonInfoStorage(getApplicationContext());
		                                pis.setMainLockValue(mActiveConsumer);
		                                addToLastusedlocked(mActiveConsumer);
		
		                                serviceConsumers.insertElementAt(mActiveConsumer, index);
		                                Collections.sort(serviceConsumers, new SortBasedOnName());
		                                setAdapterToListview(serviceConsumers);
		                            }
		                        } catch (Exception e) {
		                        }
		                        }
		                    });

		                }

		                    @Override
		                    public void onFailure(final Lock lockInfo, final int errorCode) {
		                    
		                    runOnUiThread(new Runnable() {
		                        @Override
		                        public void run() {
		                            if (unlockDialog != null) {
		                                try {
		                                    unlockDialog.dismiss();
		                                } catch (Exception e) {
		                                }
		                            }

		                            if (!debuggFlag){
			                            try {
			                                // Error code 7 takes the battery-failure path and
			                                // returns early, so only the critical-battery dialog
			                                // appears.
			                                if (errorCode == 7) {
			                                    mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
			                                    mActiveConsumer.lockOperation = getString(R.string.unlock_failed);
			                                    mActiveConsumer.batteryStatus = getString(R.string.battery_status) + ": " + getString(R.string.critical);

			                                    mActiveConsumer.mainLockValue = 0;

			                                    int index = serviceConsumers.indexOf(mActiveConsumer);
			                                    serviceConsumers.remove(mActiveConsumer);
			                                    PersonInfoStorage pis = new PersonInfoStorage(getApplicationContext());
			                                    pis.setMainLockValue(mActiveConsumer);
			                                    addToLastusedlocked(mActiveConsumer);

			                                    serviceConsumers.insertElementAt(mActiveConsumer, index);
			                                    Collections.sort(serviceConsumers, new SortBasedOnName());
			                                    setAdapterToListview(serviceConsumers);
			                                    showDialog(DIALOG_BATTERY_CRITICAL);
			                                    return;
			                                }
			                                String batteryStatus = BATTERY_OK;
	
			                                // Stored mainLockValue picks the label: 1 gives OK,
			                                // anything else gives low.
			                                if (mActiveConsumer.mainLockValue == 1) {
			                                    batteryStatus = BATTERY_OK;
			                                } else {
			                                    batteryStatus = BATTERY_LOW;
			                                }

			                                mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
			                                mActiveConsumer.lockOperation = getString(R.string.unlock_failed);
			                                updateUi(mActiveConsumer, batteryStatus, false);
		
			                                int index = serviceConsumers.indexOf(mActiveConsumer);
			                                serviceConsumers.remove(mActiveConsumer);
			                                PersonInfoStorage pis = new PersonInfoStorage(getApplicationContext());
			                                pis.setMainLockValue(mActiveConsumer);
			                                addToLastusedlocked(mActiveConsumer);
			                                serviceConsumers.insertElementAt(mActiveConsumer, index);
			                                Collections.sort(serviceConsumers, new SortBasedOnName());
			                                setAdapterToListview(serviceConsumers);
			                            } catch (Exception e) {
			                            }
		                            	
		                            }
		                            // Dialog choice by code: 70 shows the expired-key dialog for
		                            // no internet, 71 the expired-key dialog, anything else the
		                            // communication error.
		                            try {
		                                if (errorCode == 70) {
		                                    showDialog(DIALOG_KEYS_EXPIRED_NO_INTERNET);
		                                } else if (errorCode == 71) {
		                                    showDialog(DIALOG_KEYS_EXPIRED);
		                                } else {
		                                    showDialog(DIALOG_LOCK_COMMUNICATION_ERROR);
		                                }
		                            } catch (Exception e) {
		                            }
		                        }
		                    });
		                }
		            });
		    }
	    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog;

        switch (id) {
        case DIALOG_BT_OK:
            builder.setMessage(getText(R.string.activate_bluetooth))
                    .setCancelable(false)
                    .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Asks the system to show its prompt for switching Bluetooth on.
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		            		startActivity(enableBtIntent);
                        }});
                    dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
            break;
        case DIALOG_DOWNLOAD_PROGRESS:
            // Progress bar for the app download. DownloadFileAsync.onProgressUpdate sets its
            // percent and onPostExecute dismisses it.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getText(R.string.download_ongoing));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
            dialog = mProgressDialog;
            break;
        case DIALOG_CONTACT_STT:
            builder.setMessage(getText(R.string.contact_stt_support))
                    .setCancelable(false)
                    .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                        }
                    });

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            break;
        case DIALOG_LOGOUT_QUESTION:
            builder.setTitle(getText(R.string.log_out))
                    .setMessage(getText(R.string.about_to_logout))
                    .setCancelable(false)
                    .setPositiveButton(getText(R.string.button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Logout runs as an AsyncTask, so the cleanup stays off the UI thread.
                            new LogoutAsync().execute();
                        }
                    }).setNegativeButton(getText(R.string.button_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                        }
                    });

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            break;
        case DIALOG_UPPGRADE_VERSION:
            builder.setMessage(getText(R.string.new_application))
                    .setCancelable(false)
                    .setPositiveButton(getText(R.string.button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Both answers clear the pending upgrade, so the prompt in onCreate
                            // does not return until logoutTask sets it again. Yes also starts the
                            // download.
                            session().storeUpgradeAction(false);
                            startDownload();
                        }
                    }).setNegativeButton(getText(R.string.button_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            session().storeUpgradeAction(false);

                        }
                    });

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            break;
        case DIALOG_BATTERY_CHANGE:
            builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.battery_low_level))
                    .setCancelable(false)
                    .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            dialog = builder.create();
            break;
        case DIALOG_BATTERY_CRITICAL:
            builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.battery_critical))
                    .setCancelable(false)
                    .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            dialog = builder.create();
            break;
        // Separate id for the dead-battery case from handleBatteryStatus, with the same text as
        // the critical warning.
        case DIALOG_BATTERY_DEAD:
            builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.battery_critical))
                    .setCancelable(false)
                    .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            dialog = builder.create();
            break;
        case DIALOG_KEYS_EXPIRED:
            builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.key_expired))
                    .setCancelable(false)
                    .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            dialog = builder.create();
            break;
        case DIALOG_LOCK_COMMUNICATION_ERROR:
            builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.ALERT_NO_LOCKS_FOUND))
                    .setMessage(getText(R.string.search_lock__error))
                    .setCancelable(false)
                    .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            dialog = builder.create();
            break;
        case DIALOG_KEYS_EXPIRED_NO_INTERNET:
            builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.key_expired_no_intenet))
                    .setCancelable(false)
                    .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            dialog = builder.create();
            break;
        case DIALOG_UPGRADE_LOCK:
            builder.setMessage(getText(R.string.alert_upgrade_lock_question))
                    .setCancelable(false)
                    .setPositiveButton(getText(R.string.button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	// Upgrades whatever mLock holds when yes is pressed, which is the lock
                        	// of the most recent command.
                        	if (mLock != null){
                        		upgradeToRecomendedVersion(mLock);
                        	}
                            dialog.cancel();
                        }
                    }).setNegativeButton(getText(R.string.button_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                        }
                    });

            dialog = builder.create();
            break;
        case DIALOG_LOGOUT:
            // Progress dialog without a cancel path, kept in mLogoutDialog so LogoutAsync can
            // dismiss it.
            mLogoutDialog = new ProgressDialog(this);
            mLogoutDialog.setTitle("");
            mLogoutDialog.setMessage(getText(R.string.label_logout));
            mLogoutDialog.setCanceledOnTouchOutside(false);
            mLogoutDialog.setCancelable(false);
            dialog = mLogoutDialog;
            break;
        
        case DIALOG_BLE_COMMUNICATION_ERROR:
        	builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.ALERT_NO_LOCKS_FOUND))
            .setMessage(getText(R.string.search_lock__error))
            .setCancelable(false)
            .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            dialog = builder.create();
            break;
        case DIALOG_BLE_LOCK_ERROR:
        	builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.ble_lock_error))
            .setCancelable(false)
            .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            dialog = builder.create();
            break;
        case DIALOG__SECURITY_DOOR_NOTIFICATION:
        	builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.security_door_notification))
            .setCancelable(false)
            .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            dialog = builder.create();
            break;
            case DIALOG_BLE_DOOR_OPEN_NOTIFICATION:
        	builder.setIcon(android.R.drawable.stat_sys_warning).setTitle(getText(R.string.warning)).setMessage(getText(R.string.error_door_open_notification))
            .setCancelable(false)
            .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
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
    
    /**
     * Loads every stored person. On any exception it returns whatever the vector held at that
     * point, starting from an empty one, and the cursor is closed in every case.
     */
    private Vector<ServiceConsumer>loadServiceConsumers()
    {
        Vector<ServiceConsumer>scVector = new Vector<ServiceConsumer>();
        PersonInfoStorage pis = new PersonInfoStorage(this);
        Cursor c = null;
        try {
            c = pis.getAllPersonInfo();
            // The person count is logged before the cursor is read.
            EventLog.add("Found " + c.getCount() + " persons");
            scVector  = pis.getUsers(c);
        } catch (Exception e) {
        	
            EventLog.add("loadServiceConsumers:" + e.getMessage());
        } finally {
        	if (c != null)
        	{
        		c.close();
        	}
        }
        return scVector;
    }
    
    /**
     * Walks every stored lock, looks up its owner by server person id and adds each owner once.
     * contains relies on ServiceConsumer.equals, so two owners are merged only when equals treats
     * them as the same. An exception ends the walk, and the owners found so far are returned.
     */
    private Vector<ServiceConsumer>loadServiceConsumersWithLocks()
    {
        Vector< ServiceConsumer> scVector = new Vector<ServiceConsumer>();
        LockInfoStorage ls = new LockInfoStorage(this);
        PersonInfoStorage pis = new PersonInfoStorage(this);
        Cursor c = ls.getLockInfoAllLocks();
        try {
            EventLog.add("Found " + c.getCount() + " locks");
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    String serverID = LockInfoStorage.getCursorString(c, LockInfoTable.SERVER_PERSON_ID);
                    Cursor c2 = pis.getPersonInfoCursorByServerId(serverID);
                    ServiceConsumer sc = PersonInfoStorage.getPersonInfoFromCursor(c2);
                    // Each per-lock person cursor is closed right after it is read, so only the
                    // outer cursor stays open during the walk.
                    c2.close();
                    if (scVector != null) {
                        if (!scVector.contains(sc)) {
                        	scVector.add(sc);
                        }
                    }

                } while (c.moveToNext());
            }
        } catch (Exception e) {
            EventLog.add("loadServiceConsumersWithLocks:" + e.getMessage());
        } finally {
        	if (c != null)
        	{
        		c.close();
        	}
        }
        return scVector;
    }
    
    
    /**
     * Opens a gate lock. Device type 9 is routed through unlock and therefore through its battery
     * and LE handling. Other gates use Lock.unlock with the connectivity argument fixed to true
     * and no battery handling; success and failure both add a log entry, and success can offer a
     * firmware upgrade.
     */
    private void openGateLock(final LockInfo lockInfo) {

    	if (lockInfo.deviceType == 9)
    	{
    		unlock(new Lock(lockInfo));
    	}
    	else
    	{
	        final ProgressDialog unlockDialog = ProgressDialog.show(this, "", getText(R.string.ALERT_UNLOCKING), true);
	        final Lock lock = new Lock(lockInfo);
	        lock.unlock(session().getUserName(), session().getSttLoginHelper(), true, session(), 
	        		new LockCommandCallback() 
	        				{
		                    @Override
		                    public void onSuccess(final Lock lockInfo) {
		                        if (mVibrator != null) {
		                            mVibrator.vibrate(600);
		                        }
	
		                        runOnUiThread(new Runnable() {
		                            @Override
		                            public void run() {
		                                mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
		                                mActiveConsumer.lockOperation = getString(R.string.unlock_success);
		                                addToLastusedlocked(mActiveConsumer);
		                                // The progress dialog is dismissed only if it is still
		                                // showing.
		                                if (unlockDialog.isShowing()) {
		                                    try {
		                                        unlockDialog.dismiss();
		                                    } catch (Exception e) {
		                                    }
		                                }
		                                if (lock.isUpgradeRecommended() )
		                                {
		                              	  mLock = lockInfo;
		                              	if (isActivityVisible)
		                                  showDialog(DIALOG_UPGRADE_LOCK);
		                                }
		                            }
		                        });
	
		                    }
	
		                    @Override
		                    public void onFailure(final Lock lockInfo, final int errorCode)
		                    {
		                    	// Stores the failed lock so a later upgrade offer refers to it.
		                    	mLock = lockInfo;
		                        runOnUiThread(new Runnable() {
		                            @Override
		                            public void run() {
		                                mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
		                                mActiveConsumer.lockOperation = getString(R.string.unlock_failed);
		                             
		                                addToLastusedlocked(mActiveConsumer);
		                                if (unlockDialog.isShowing()) {
		                                    try {
		                                        unlockDialog.dismiss();
		                                        // The failure alert appears only when the progress
		                                        // dialog was still showing, because it sits inside
		                                        // that check.
		                                        showLockFailedDialog();
		                                    } catch (Exception e) {
		                                    }
		                                }
		                            }
	
		                            private void showLockFailedDialog() {
		                            		// Plain alert whose OK button only closes it.
		                            		final AlertDialog  alertDialog = new AlertDialog.Builder(LockHomeActivity.this).create();
		                                    alertDialog.setTitle(getText(R.string.warning));
		                     	            alertDialog.setMessage(getText(R.string.lock_communication_error));
		                     	            alertDialog.setButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
		                     	                public void onClick(DialogInterface dialog, int which) {
		                     	 
		                     	            }
		                     	            });
		                     	 
		                     	            alertDialog.show();
		                            }
		                        });

		                    }
	        				});
    	}
    }
    /**
     * Upgrades a lock's firmware. Device type 3 goes to FirmwareUpgradeActivity and returns as
     * UPGRADE_SELECTION. Other locks are upgraded here in two phases: a horizontal bar out of 1000
     * while data is transferred, then a second dialog until onSuccess or onFirmwareUpgradeFailure,
     * each ending with an alert.
     */
    private void upgradeToRecomendedVersion(Lock lockInfo) 
    {
    	if (lockInfo.getDeviceType() == 3)
		{
        Intent intentUp = new Intent(this, FirmwareUpgradeActivity.class);
        intentUp.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, lockInfo.lockAddress);
        intentUp.putExtra("Lock", lockInfo);
        startActivityForResult(intentUp, UPGRADE_SELECTION);
		}
        else
        {
        final ProgressDialog firmwareUpgradeDialog = new ProgressDialog(this);
        final  AlertDialog  firmwareUpgradeAlertDialog = new AlertDialog.Builder(this).create();
        final ProgressDialog firmwareUpgradeDialogSecondPhase = new ProgressDialog(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                firmwareUpgradeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                firmwareUpgradeDialog.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
                firmwareUpgradeDialog.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_MESSAGE));
                firmwareUpgradeDialog.setCancelable(false);
                // Progress is reported in thousandths, so a maximum of 1000 lets the callback
                // value be set as is. For example, 250 shows a quarter of the bar.
                firmwareUpgradeDialog.setMax(1000);
                if (isActivityVisible) {
                    if (wakelock == null) {
                        // The wake lock keeps the screen on and turns it on during the upgrade. It
                        // is taken only while the screen is visible and not already held, and
                        // onPause releases it.
                        wakelock = powermanager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "LockHomeActivity");
                        wakelock.acquire();
                    }
                    firmwareUpgradeDialog.show();
                }
            }
        });
        lockInfo.upgradeToRecommendedFirmware(session(), SttLockConnector.getInstance(), new LockUpgradeCallback() {
            // Shared empty array, so logEntries is never null and popLogEntries can always hand
            // back an array.
            final LogEntry[] EMPTY_LOG_ENTRY_ARRAY = new LogEntry[]{};
            private LogEntry[] logEntries = EMPTY_LOG_ENTRY_ARRAY;

            @Override
            public void onFirmwareUpgradeSuccess(FirmwareVersion version) {
            	// After a successful transfer, the installed version is read from the lock,
            	// stored, and the active consumer's locks are reloaded so the stored data matches.
            	lockInfo.setInstalledVersions2();
            	EventLog.add( "MENU_UNLOCK: GUI: upgradeToRecommendedFirmware: onFirmwareUpgradeSuccess: " + "lockInfo.getInstalledVersion(): " + lockInfo.getInstalledVersion());
                LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
                lis.updateInstalledVersion(lockInfo.lockAddress, lockInfo.getInstalledVersion());
                Cursor c = lis.getLockInfoByServerPersonId(mActiveConsumer.serverId);
                if (c != null){
                    mActiveConsumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(c);
                    if (c != null) {
                        c.close();
                    }
                }
                EventLog.add( "MENU_UNLOCK: GUI: upgradeToRecommendedFirmware: onFirmwareUpgradeSuccess");
                // Reports success with the firmware version and any kept log entries.
                sendFirmwareUpgradeReport(version, new Lock(lockInfo), true);
            }

            @Override
            public void onProgressChanged(int progressInPermille) {
                EventLog.add( "MENU_UNLOCK: upgradeToRecommendedFirmware: onProgressChanged: " + progressInPermille);
                firmwareUpgradeDialog.setProgress(progressInPermille);
                // At 1000 the transfer is complete: the bar closes and the second-phase dialog
                // opens while the lock finishes.
                if (progressInPermille >= 1000) {
                    try {
                        firmwareUpgradeDialog.dismiss();
                    } catch (Exception e) {
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                firmwareUpgradeDialogSecondPhase.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
                                firmwareUpgradeDialogSecondPhase.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_MESSAGE_2));
                                firmwareUpgradeDialogSecondPhase.setCancelable(false);
                                firmwareUpgradeDialogSecondPhase.show();
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }

            @Override
            public void onFirmwareUpgradeFailure(final FirmwareVersion version, final int code) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            firmwareUpgradeDialog.dismiss();
                        } catch (Exception e) {
                        }
                        // A failed upgrade is recorded in the recent-operations log on the UI
                        // thread.
                        mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
                        mActiveConsumer.lockOperation = getString(R.string.upgrade_failed);
                        
                        addToLastusedlocked(mActiveConsumer);
                        
                    }
                });
                // Reports the failure with any kept log entries, then closes the second phase and
                // shows the error alert.
                sendFirmwareUpgradeReport(version, lockInfo, false);
                EventLog.add("ERROR with errorCode: " + code);
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {

                            firmwareUpgradeDialogSecondPhase.dismiss();
                            firmwareUpgradeAlertDialog.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
                            firmwareUpgradeAlertDialog.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_ERROR));
                            firmwareUpgradeAlertDialog.setButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            });
                            firmwareUpgradeAlertDialog.show();
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final Lock lockInfo) 
            {
            	EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onSuccess: " + lockInfo.lockAddress);
                runOnUiThread(new Runnable() {
                    public void run() {
                    // The lock returned by the upgrade becomes mLock and the success is logged
                    // before the success alert appears.
                    mLock = lockInfo;
                    
                    mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
                    mActiveConsumer.lockOperation = getString(R.string.upgrade_success);
                    addToLastusedlocked(mActiveConsumer);
                    
                        try {
                            firmwareUpgradeDialogSecondPhase.dismiss();
                            firmwareUpgradeAlertDialog.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
                            firmwareUpgradeAlertDialog.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_SUCCESS));
                            firmwareUpgradeAlertDialog.setButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    return;
                                }
                            });
                            firmwareUpgradeAlertDialog.show();
                        } catch (Exception e) {
                        }
                    }
                });
            }


            @Override
            public void onLogReceived(LogEntry[] logEntries) {
            	EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: onLogReceived"); 
                // Logs received during the upgrade are kept until the next report.
                this.logEntries = logEntries;// keep the logs
            }

            // Returns the kept log entries and resets the store to empty, so each batch of logs is
            // sent with at most one report.
            public LogEntry[] popLogEntries() {
                LogEntry[] logEntries = this.logEntries;
                this.logEntries = EMPTY_LOG_ENTRY_ARRAY;
                return logEntries;
            }

            // Sends the report through the session's facade with the personnel id, using up any
            // kept log entries.
            public void sendFirmwareUpgradeReport(FirmwareVersion version, Lock device, boolean upgradeSucceeded) {
            	EventLog.add("MENU_UNLOCK: upgradeToRecommendedFirmware: sendFirmwareUpgradeReport: " + version);
                session().getDm80Facade().send(
                        new FirmwareUpgradeReport(version, device, upgradeSucceeded, popLogEntries(), session().getPersonnelId()));
            }
        });
        }
    }


    /**
     * Handles a Bluetooth address found during discovery. Addresses starting with one of two fixed
     * prefixes are looked up in lock storage; for each stored lock with that address, the owner is
     * loaded, the lock attached to it, and the pair added as a candidate. Lookup errors are logged
     * and that lock is skipped.
     */
    private void getDeviceOwner(String address,Context context) {
        if (address.startsWith("00:02:5B") || address.startsWith("18:E2:88")) {
            EventLog.add("Found lock: " + address);
            Vector<LockInfo> lockInfoVector = null;
            try{
                EventLog.add("Trying to find lock in db");
                LockInfoStorage lis = new LockInfoStorage(context);
                lockInfoVector = LockInfoStorage.getVectorLockInfoFromCursor(lis.getLockInfoByAddress(address));
            }catch (Exception e){
                EventLog.add("Error while trying to retrieve lock: "+e.getMessage());
                EventLog.add("Stacktrace: "+e.getStackTrace());
            }
            if(lockInfoVector!=null) {
                for (int p = 0; p < lockInfoVector.size(); p++) {
                    ServiceConsumer sc = null;
                    try {
                        sc = lockInfoVector.elementAt(p).getPerson(context);
                    } catch (Exception e) {
                        EventLog.add("Error while trying to retrieve Consumer for Lock: " + e.getMessage());
                        EventLog.add("Stacktrace: " + e.getStackTrace());
                    }
                    if (sc != null) {
                        sc.addLock(lockInfoVector.elementAt(p));
                        addDeviceToUI(sc, lockInfoVector.elementAt(p));
                    } else {
                        EventLog.add("No consumer for this lock found");
                    }
                }
            }
        }
    }

    /**
     * Adds a candidate unless lockConsumers already holds one with the same lock address; for
     * example, a lock reported twice gives one entry. Gate locks are never added while mOperation
     * is LOCK_OPERATION.
     */
    private void addDeviceToUI(ServiceConsumer sc,LockInfo info) {
    	boolean found = false;
    	if (!Gate.isGate(info))
        {
    		for (LockUserInfo lockUserInfo : lockConsumers) {
                if (lockUserInfo.lockInfo.address.equals(info.address)) {
                    found = true;
                }
            }
        }
    	else
    	{
    		if (mOperation != LOCK_OPERATION)
    		{
        		for (LockUserInfo lockUserInfo : lockConsumers) {
                    if (lockUserInfo.lockInfo.address.equals(info.address)) {
                        found = true;
                    }
                }
    		}
    		else
    			found = true;
    	}
       
        if (!found)
        {
        	LockUserInfo infos = new LockUserInfo(sc, info);
        	lockConsumers.add(infos);
        }
    }

    /**
     * Receives Bluetooth discovery broadcasts. Each found device is matched to stored locks
     * through getDeviceOwner. When discovery finishes, several candidates open ListDialog, one
     * runs the pending operation directly and none shows the communication error.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothDeviceInfo info = new BluetoothDeviceInfo();
                if (device != null) {
                    info.setAddress(device.getAddress());
                    getDeviceOwner (device.getAddress(), context);
                } else {
                    EventLog.add("The device found is null");
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The receiver unregisters itself first, so later discovery broadcasts are not
                // handled again.
                unregisterReceiver(LockHomeActivity.this.mReceiver);
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    if (lockConsumers.size() > 1)
                    {
                        ListDialog listDialog = new ListDialog(context, lockConsumers, new onReadyListner(), false);
                        listDialog.show();
                    }
                    else if (lockConsumers.size() == 1)
                    {
                    	Lock lock = new Lock(lockConsumers.firstElement().lockInfo);
                        // mActiveConsumer is set before lock, unlock or openGateLock runs, because
                        // all of them read it.
                        mActiveConsumer = lockConsumers.firstElement().consumer;
                    	if (mOperation == UNLOCK_OPERATION)
                    	{
                    		if (Gate.isGate(lockConsumers.firstElement().lockInfo))
                    		{
                                mActiveConsumer.lockType = 2;
                    			openGateLock(lockConsumers.firstElement().lockInfo);
                    			// Gate mode is forced on the header, with an empty label that
                    			// hides the name and shows the address.
                    			updateUi(lockConsumers.firstElement().consumer, "", true);
                    		}
                    		else
                    			unlock(lock);
                    	}
                    	else if (mOperation == LOCK_OPERATION)
                    	{
                    		lock(lock);
                    	}
                    } else if (lockConsumers.size() == 0) {
                        showDialog(DIALOG_LOCK_COMMUNICATION_ERROR);
                    }
                } catch (Exception e) {
                }
            }
        }
    };
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        isActivityVisible = true;
        
        switch (resultCode) {
        case Activity.RESULT_OK:
            if (requestCode == StartSearch) 
            {
            	if (data != null)
            	{
            		Bundle bundel = data.getExtras();
            		if (bundel != null)
            		{
            			// The search returns the chosen lock and its owner. The owner becomes
            			// active with freshly stored locks, and mOperation picks the command: gate
            			// locks under unlock go through openGateLock and switch the header to gate
            			// mode.
            			LockUserInfo userinfo = (LockUserInfo) bundel.get("myLockUserInfo");
            			mActiveConsumer  = userinfo.consumer;
            			Cursor cursor = lis.getLockInfoByServerPersonId(mActiveConsumer.serverId);
                        if (cursor != null) {
                        	mActiveConsumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(cursor);
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
            			if (mOperation == UNLOCK_OPERATION)
                    	{
                            if (Gate.isGate(userinfo.lockInfo))
                    		{
                                mActiveConsumer.lockType = 2;
                    			openGateLock(userinfo.lockInfo);
                    			updateUi(userinfo.consumer, "", true);
                    		}
                    		else
            					unlock(new Lock(userinfo.lockInfo));
                    	}
                    	else if (mOperation == LOCK_OPERATION)
                    	{
                    		lock(new Lock(userinfo.lockInfo));
                    	}
            		}
            	}
                
            }
            else if (requestCode == LOCK_SELECTION)
            {
            	if (data != null)
            	{
    				// An OK LockChainActivity result carries battery values, the operation number
    				// and the lock.
    				BleConfigurationValues values = (BleConfigurationValues) data.getSerializableExtra(LockChainActivity.BATTERY_OBJECT);
    				if (values != null) {
                        EventLog.add(values.toString());
                    }
    				int lockoperation = data.getIntExtra(LockChainActivity.OPERATION_LOCK, 0);
    				Lock lock = (Lock) data.getSerializableExtra("Lock");
    				// A lock without an address triggers a reload of the active consumer's locks
    				// from storage.
    				if (mLock != null && mLock.lockAddress == null)
    				{
    					Cursor cursor = lis.getLockInfoByServerPersonId(mActiveConsumer.serverId);
                        if (cursor != null) {
                        	mActiveConsumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(cursor);
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
    				}
    				
    				if (lock != null)
    				{
    					mLock = lock;
    					String lockADdress = lock.lockAddress;
    					// An OK result is passed on with success 0 and status 1, so only the
    					// lock's own status values can raise a dialog.
    					handleBatteryStatus(lock, values, lockADdress, lockoperation,0, 1);
    				}
            	}
            }
            else if (requestCode == UPGRADE_SELECTION)
            {
            	// The success alert is shown first. When data came back, the new installed version
            	// is stored, the active consumer's locks are reloaded and a success report is
            	// sent.
            	final AlertDialog  firmwareUpgradeAlertDialog = new AlertDialog.Builder(this).create();
                firmwareUpgradeAlertDialog.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
                firmwareUpgradeAlertDialog.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_SUCCESS));
                firmwareUpgradeAlertDialog.setButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                firmwareUpgradeAlertDialog.show();
                if (data != null){
                	Lock lockInfo = (Lock) data.getSerializableExtra("Lock");
                	lockInfo.setInstalledVersions2();
                    LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
                    lis.updateInstalledVersion(lockInfo.lockAddress, lockInfo.getInstalledVersion());
                    Cursor c = lis.getLockInfoByServerPersonId(mActiveConsumer.serverId);
                    if (c != null){
                        mActiveConsumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(c);
                        if (c != null) {
                            c.close();
                        }
                    }
                	FirmwareVersion firmwareversion = (FirmwareVersion) data.getSerializableExtra("Firmewareversion");
                	Utility.sendFirmwareUpgradeReport(firmwareversion, lockInfo, true, session());
                }
            }
            else if (requestCode == LOCK_ADMIN)
            {
            	 if (data != null) {
            		 // NO_OPERATION set to true means nothing changed in lock admin, and every
            		 // flag below is ignored.
            		 boolean nonoperation = data.getBooleanExtra(NO_OPERATION, false);
            		 if (!nonoperation) {
            			 mRefreshView = data.getBooleanExtra(LOCK_KEY_UPDATED, false);
		                 boolean batteryChange = data.getBooleanExtra(BATTERY_CHANGE, false);
		                 if (batteryChange && mActiveConsumer != null) {
		                     mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
		                     mActiveConsumer.lockOperation = getString(R.string.battery_change_ack);
		                     addToLastusedlocked(mActiveConsumer);
		                 }
		                 boolean lockRemoval = data.getBooleanExtra(LockHomeActivity.LOCK_REMOVAL, false);
		                 if (lockRemoval) {
		                     if (mActiveConsumer != null) {
		                         mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
		                         mActiveConsumer.lockOperation = getString(R.string.lock_removal_ack);
		                         addToLastusedlocked(mActiveConsumer);
		                     }
		                     // A lock removal forces a list reload on the next onResume, clears
		                     // the header and shows the consumer list tab.
		                     mReload = true;
		                     removeUser();
		                     mTabHost.setCurrentTab(1);
		                 }
            		 }

                 }
            }
            break;
        case Activity.RESULT_CANCELED:
        
            if (requestCode == LOCK_SELECTION)
            {
            	if (data != null)
            	{
    				BleConfigurationValues values = (BleConfigurationValues) data.getSerializableExtra(LockChainActivity.BATTERY_OBJECT);
    				// A cancelled LockChainActivity result passes success 1 and its "ResultCode"
    				// extra, or -1 when absent, as status to handleBatteryStatus.
    				int status = data.getIntExtra("ResultCode", -1);
    				if (values != null) {
    					EventLog.add(values.toString());
                    }
    				int lockoperation = data.getIntExtra(LockChainActivity.OPERATION_LOCK, 0);
    				Lock lock = (Lock) data.getSerializableExtra("Lock");
    				if (lock != null)
    				{
    					String lockADdress = lock.lockAddress;
    					handleBatteryStatus(lock, values, lockADdress, lockoperation, 1, status);
    				}
            	}
            }
            else if (requestCode == UPGRADE_SELECTION)
            {
            	if (data != null)
            	{
            		Lock lockInfo = (Lock) data.getSerializableExtra("Lock");
            		FirmwareVersion firmwareversion = (FirmwareVersion) data.getSerializableExtra("Firmewareversion");
            		// A cancelled upgrade sends a failure report before the error alert.
            		Utility.sendFirmwareUpgradeReport(firmwareversion, lockInfo, false, session());
            		final AlertDialog  firmwareUpgradeAlertDialog = new AlertDialog.Builder(this).create();
                    firmwareUpgradeAlertDialog.setTitle(getText(R.string.ALERT_FIRMWAREUPGRADE_HEADER));
                    firmwareUpgradeAlertDialog.setMessage(getText(R.string.ALERT_FIRMWAREUPGRADE_ERROR));
                    firmwareUpgradeAlertDialog.setButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    firmwareUpgradeAlertDialog.show();
            	}
            }
            break;
        case Activity.RESULT_FIRST_USER:
            break;
        }
    }
    
    private void writeToFile (String str)
    {
    	 try {
           
            File root = Environment.getExternalStorageDirectory();
            if (root.canWrite()){
                File gpxfile = new File(root, "LockTestFile.txt");
                FileOutputStream fileOutput = new FileOutputStream(gpxfile, true);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutput);
                outputStreamWriter.write(str);
               
                outputStreamWriter.close(); 
            }
          
        } catch (IOException e) {
        }
    }
    
    private void updateUi(final ServiceConsumer sc, String batteryStatus, boolean gate)
	{
		//refresh current user
        Cursor c = lis.getLockInfoByServerPersonId(mActiveConsumer.serverId);
        if (c != null) {
            mActiveConsumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(c);
            sc.locks = mActiveConsumer.locks;
            if (c != null) {
                c.close();
            }
            
        }
		mNameTextView.setText(sc.getName());
        mNameTextView.setVisibility(View.VISIBLE);
        mAdressTextView.setText(sc.address);
        mAdressTextView.setVisibility(View.VISIBLE);
        
        mRemoveIcon.setVisibility(View.VISIBLE);
        mSettingsButton.setVisibility(View.VISIBLE);

        if (batteryStatus.equals("")) {
            mNameTextView.setText(sc.address);
            mNameTextView.setVisibility(View.INVISIBLE);
            mAdressTextView.setText(sc.address);
            mAdressTextView.setVisibility(View.VISIBLE);
        }
    	// Gate mode hides the lock and unlock buttons and turns the center button into a gate
    	// opener.
    	if (gate)
        {
        	mLockButton.setVisibility(View.INVISIBLE);
        	mUnlockButton.setVisibility(View.INVISIBLE);
        	mCenterButton.setVisibility(View.VISIBLE);
        	mCenterButton.setTag(ENTERANCE_TAG);
        	mCenterButton.setBackgroundResource(R.drawable.open_gate_lock);
        	mGateUnLockButton.setVisibility(View.INVISIBLE);
        	dividerView.setVisibility(View.VISIBLE);
        	
        }
        else
        {
        
        
        // Keyed locks pick the layout. Both kinds show the lock, unlock and gate buttons; only
        // gates turn the center button into a gate opener; only main locks show the lock button
        // with a center unlock. With neither, the buttons stay as they were.
        boolean gateLock = false;
        boolean mainLock = false;
		//check locks, i.e. gate or not
		gateLock = getGateLock(sc);
		mainLock = getMainLock(sc);
		//check if gate is found
		
		if (gateLock && mainLock)
		{
			mGateUnLockButton.setVisibility(View.VISIBLE);
        	mGateUnLockButton.setTag(ENTERANCE_TAG);
			
			mLockButton.setVisibility(View.VISIBLE);
        	mUnlockButton.setVisibility(View.VISIBLE);
        	
        	mCenterButton.setVisibility(View.INVISIBLE);
        	mUnlockButton.setTag(MAIN_TAG);
        	mLockButton.setTag(MAIN_TAG);
        	dividerView.setVisibility(View.VISIBLE);
		}
		else if (gateLock)
		{
			mLockButton.setVisibility(View.INVISIBLE);
        	mUnlockButton.setVisibility(View.INVISIBLE);
        	mCenterButton.setVisibility(View.VISIBLE);
        	mCenterButton.setTag(ENTERANCE_TAG);
        	mCenterButton.setBackgroundResource(R.drawable.open_gate_lock);
        	mGateUnLockButton.setVisibility(View.INVISIBLE);
        	dividerView.setVisibility(View.VISIBLE);
		}
		else  if (mainLock)
		{
			mLockButton.setVisibility(View.VISIBLE);
			mLockButton.setTag(MAIN_TAG);
        	mUnlockButton.setVisibility(View.INVISIBLE);
        	mCenterButton.setVisibility(View.VISIBLE);
        	mCenterButton.setTag(MAIN_TAG);
        	mCenterButton.setBackgroundResource(R.drawable.open_lock);
        	mGateUnLockButton.setVisibility(View.INVISIBLE);
        	dividerView.setVisibility(View.VISIBLE);
		}
		
        }

	}
    
    /**
     * Copies the consumer's current operation, time and battery text into a new entry, puts it
     * first, rebuilds the adapter from the list and stores the entry on a worker thread. The entry
     * keeps the consumer object itself, so its row name follows that object's later lockType and
     * name.
     */
    private void addToLastusedlocked(ServiceConsumer serviceconumer) {
        final LoggConsumer loggConsumer = new LoggConsumer();
        loggConsumer.consumer = serviceconumer;
        loggConsumer.operation = serviceconumer.lockOperation;
        loggConsumer.operationTime = serviceconumer.operationTime;
        loggConsumer.batteryStatus = serviceconumer.batteryStatus;
        // The list is refilled entry by entry after clearing, so the adapter shows the new entry
        // at the top.
        if (lastUsedServiceConsumers != null) {
            lastUsedServiceConsumers.add(0, loggConsumer);
            lastLockArrayAdapter.clear();
            for (LoggConsumer ls : lastUsedServiceConsumers) {
                lastLockArrayAdapter.add(ls);
            }
            lastLockArrayAdapter.notifyDataSetChanged();
            // Storage runs on its own thread so the UI thread is not held up by the write.
            new Thread(new Runnable() {
                public void run() {
                LastusedLockUserMessage message = new LastusedLockUserMessage();
                message.consumer = loggConsumer;
                message.setWhenPutIntoQueueTime();
                storage.store(message, session().getUserName());
   
            }}).start();
        }
    }
    
   
	/**
	 * Adapter over itemsSection. Section rows show a letter, while consumer rows show name,
	 * address and zip code with city, and can expand to show ssn, route description and phone. The
	 * holders are fields shared by all rows, so each refers to the row bound last.
	 */
	private class LockArrayAdapter extends ArrayAdapter<Item> {
        private  Vector<Item> items;
        private LayoutInflater vi;
        ViewHolderName holderName;
        ViewHolderSectionName holderSection;
        private Item objItem = null;

        public LockArrayAdapter(Context context, int textViewResourceId, Vector<Item> itemsSectio) {
            super(context, textViewResourceId, itemsSectio);
            this.items = itemsSectio;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            objItem = items.get(position);
            if (objItem.isSectionItem()) {
                final ItemsSections objSectionItem = (ItemsSections) objItem;
                // A recycled view is reused only when its tag equals the holder stored last in
                // holderSection; any other view is inflated anew.
                if (convertView != null && convertView.getTag().equals(holderSection)) {
                    holderSection = (ViewHolderSectionName) convertView.getTag();
                } else {
                    convertView = vi.inflate(R.layout.alphabet_separator, null);
                    holderSection = new ViewHolderSectionName();
                    convertView.setTag(holderSection);
                }
                holderSection.section = (TextView) convertView.findViewById(R.id.alphabet_letter);
                holderSection.section.setText(String.valueOf(objSectionItem.getSectionLetter()));

            } else {


                final  ServiceConsumer serviceConsumer = (ServiceConsumer) objItem;
                // Same reuse rule for consumer rows, compared with the last holderName.
                if (convertView != null && convertView.getTag().equals(holderName)) {
                    holderName = (ViewHolderName) convertView.getTag();

                } else {
                    convertView = vi.inflate(R.layout.list_lock_item, null);
                    holderName = new ViewHolderName();

                    holderName.name = (TextView) convertView.findViewById(R.id.name);
                    holderName.address = (TextView) convertView.findViewById(R.id.adress);
                    holderName.divider = convertView.findViewById(R.id.divider_lock);
                    holderName.personnumber = (TextView) convertView.findViewById(R.id.personnumber);
                    holderName.personnumberlabel = (TextView) convertView.findViewById(R.id.personnumberlabel);
                    holderName.roaddesc = (TextView) convertView.findViewById(R.id.roaddesc);
                    holderName.roaddesclabel = (TextView) convertView.findViewById(R.id.roaddesclabel);
                    holderName.arrowdown = (ImageView) convertView.findViewById(R.id.arraowdown);
                    holderName.phonenumberlabel = (TextView) convertView.findViewById(R.id.phonenumberlabel);
                    holderName.phonenumber = (TextView) convertView.findViewById(R.id.phonenumber);
                    holderName.batteryStatus = (TextView) convertView.findViewById(R.id.batterystatus);

                    convertView.setTag(holderName);
                }
                // The arrow image follows the holder's expanded flag, so a reused view keeps its
                // expanded look.
                if(!holderName.expanded)
                {
                	 holderName.arrowdown.setBackgroundResource(R.drawable.expand3);
                } else {
                    holderName.arrowdown.setBackgroundResource(R.drawable.arrowdown2);
                }
                holderName.arrowdown.setTag(Integer.valueOf(position));

                if (holderName.name != null) {
                    holderName.name.setText(serviceConsumer.getName());
                }
                if (holderName.address != null) {
                    holderName.address.setText(serviceConsumer.address);
                }

                if (holderName.batteryStatus != null) {

                    // Zip code and city are shown only when both are non-empty, in the view named
                    // batterystatus.
                    if (!TextUtils.isEmpty(serviceConsumer.zipCode) && !TextUtils.isEmpty(serviceConsumer.city)) {
                        holderName.batteryStatus.setText(serviceConsumer.zipCode + " " + serviceConsumer.city);
                    }
                }

                // The last consumer in a section hides its divider, as marked by
                // setAdapterToListview.
                if (serviceConsumer.isLastItemInSection()) {
                    holderName.divider.setVisibility(View.INVISIBLE);
                } else {
                    holderName.divider.setVisibility(View.VISIBLE);
                }


                // Tapping a row makes that consumer active and reloads its locks. With no lock
                // cursor, or a single lock without a key, the consumer goes straight to lock admin
                // and the header is reset. Otherwise the header buttons follow the keyed gate and
                // main locks and tab 0 opens.
                convertView.setOnClickListener(new View.OnClickListener()

                {
                    @Override
                    public void onClick(View v)

                    {
                        if (serviceConsumer != null) {
                            mActiveConsumer = serviceConsumer;
                            Cursor c = lis.getLockInfoByServerPersonId(mActiveConsumer.serverId);
                            if (c == null)
                            {
                            	// No lock cursor: lock admin opens with no lock, and the selection
                            	// is cleared.
                            	LockUserInfo info = new LockUserInfo(mActiveConsumer, null);
                                openLockAdminVisit(info);
                                removeUser();
                                mTabHost.setCurrentTab(0);
                                return;
                            }
                            mActiveConsumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(c);
                            if (c != null) {
                                c.close();
                            }
                            if (mActiveConsumer.locks != null && mActiveConsumer.locks.size() == 1)
                            {
                            	// a single lock without a key is opened in lock admin
                            	for (LockInfo info : mActiveConsumer.locks) {
									if (TextUtils.isEmpty(info.key)){
										LockUserInfo li = new LockUserInfo(mActiveConsumer, info);
										openLockAdminVisit(li);
										removeUser();
										mTabHost.setCurrentTab(0);
										return;
									}
								}
                            	
                            	
                            }
                            boolean gateLock = false;
                            boolean mainLock = false;
                            gateLock = getGateLock(serviceConsumer);
                            mainLock = getMainLock(serviceConsumer);
                            //check if gate is found
                            
                            if (gateLock && mainLock)
                            {
                            	mGateUnLockButton.setVisibility(View.VISIBLE);
                            	
                            	mLockButton.setVisibility(View.VISIBLE);
                            	mUnlockButton.setVisibility(View.VISIBLE);
                            	mCenterButton.setVisibility(View.INVISIBLE);
                            	mUnlockButton.setTag(MAIN_TAG);
                            	mLockButton.setTag(MAIN_TAG);
                            	dividerView.setVisibility(View.VISIBLE);
                            }
                            else if (gateLock)
                            {
                            	mLockButton.setVisibility(View.INVISIBLE);
                            	mUnlockButton.setVisibility(View.INVISIBLE);
                            	mCenterButton.setVisibility(View.VISIBLE);
                            	mCenterButton.setTag(ENTERANCE_TAG);
                            	mCenterButton.setBackgroundResource(R.drawable.open_gate_lock);
                            	mGateUnLockButton.setVisibility(View.INVISIBLE);
                            	dividerView.setVisibility(View.VISIBLE);
                            }
                            else  if (mainLock)
                            {
                            	mLockButton.setVisibility(View.VISIBLE);
                    			mLockButton.setTag(MAIN_TAG);
                            	mUnlockButton.setVisibility(View.INVISIBLE);
                            	mCenterButton.setVisibility(View.VISIBLE);
                            	mCenterButton.setTag(MAIN_TAG);
                            	mCenterButton.setBackgroundResource(R.drawable.open_lock);
                            	mGateUnLockButton.setVisibility(View.INVISIBLE);
                            	dividerView.setVisibility(View.VISIBLE);
                    		}
                            
                            
                        }
                        // Name, address, remove and settings controls are shown for the tapped
                        // consumer.
                        mNameTextView.setText(serviceConsumer.getName());
                        mAdressTextView.setText(serviceConsumer.address);
                        mNameTextView.setVisibility(View.VISIBLE);
                        mRemoveIcon.setVisibility(View.VISIBLE);
                        mAdressTextView.setVisibility(View.VISIBLE);
                        mSettingsButton.setVisibility(View.VISIBLE);
                        mTabHost.setCurrentTab(0);
                        
                    }
                });



                // The row view is captured so the arrow handler can read its own holder later.
                final  View view1 = convertView;
                holderName.arrowdown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder is read back from the row's tag, because the shared
                        // holderName field may point to another row by the time the arrow is
                        // tapped.
                        holderName = (ViewHolderName) view1.getTag();
                        if (!holderName.expanded) {

                            holderName.arrowdown.setBackgroundResource(R.drawable.arrowdown2);
                            holderName.expanded = true;

                            // Expanding shows ssn, route description and phone. Empty route or
                            // phone values show the "not available" text instead.
                            holderName.personnumber.setText(serviceConsumer.ssn);
                            holderName.personnumber.setVisibility(View.VISIBLE);
                            holderName.personnumberlabel.setVisibility(View.VISIBLE);
                            if (TextUtils.isEmpty(serviceConsumer.routeDescription)) {
                                holderName.roaddesc.setText(getString(R.string.value_not_available));
                            } else {
                                holderName.roaddesc.setText(serviceConsumer.routeDescription);
                            }
                            holderName.roaddesc.setVisibility(View.VISIBLE);
                            holderName.roaddesclabel.setVisibility(View.VISIBLE);
                            holderName.phonenumberlabel.setVisibility(View.VISIBLE);
                            if (TextUtils.isEmpty(serviceConsumer.phoneNo)) {
                                holderName.phonenumber.setText(getString(R.string.value_not_available));
                            } else {
                                holderName.phonenumber.setText(serviceConsumer.phoneNo);
                            }

                            holderName.phonenumber.setVisibility(View.VISIBLE);
                            holderName.phonenumber.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent callIntent = new Intent("android.intent.action.DIAL");
                                    // Opens the dialer with the shown number without placing the
                                    // call. Uri.encode escapes characters such as '#' or spaces.
                                    callIntent.setData(Uri.parse("tel:" + Uri.encode(((TextView) v).getText().toString())));
                                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(callIntent);
                                }
                            });
                            holderName.arrowdown.setVisibility(View.VISIBLE);
                        } else {

                            // Collapsing hides the detail fields again but keeps the arrow
                            // visible.
                            holderName.expanded = false;
                            holderName.arrowdown.setBackgroundResource(R.drawable.expand3);

                            holderName.personnumber.setVisibility(View.GONE);
                            holderName.personnumberlabel.setVisibility(View.GONE);
                            holderName.roaddesc.setVisibility(View.GONE);
                            holderName.roaddesclabel.setVisibility(View.GONE);
                            holderName.phonenumberlabel.setVisibility(View.GONE);
                            holderName.phonenumber.setVisibility(View.GONE);
                            holderName.arrowdown.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }

            return convertView;
        }
    }
    
    
    /**
     * Adapter for recent-operations entries. Each row shows the consumer, the operation text with
     * its time, and any battery text in red.
     */
    private class LastlockArrayAdapter extends ArrayAdapter<LoggConsumer> {
        private Vector<LoggConsumer> items;
        private LayoutInflater vi;
        ViewHolderName holderName;
        private LoggConsumer objItem = null;

        public LastlockArrayAdapter(final Context context, int textViewResourceId, Vector<LoggConsumer> itemsSection) {
            super(context, textViewResourceId, itemsSection);
            this.items = itemsSection;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            objItem = items.get(position);
            final ServiceConsumer serviceConsumer = objItem.consumer;
            final String operation = (objItem.operation);
            final String operationTime = objItem.operationTime;
            final String batteryStatus = objItem.batteryStatus;
            // Reuses a view only when its tag equals the holder bound last.
            if (convertView != null && convertView.getTag().equals(holderName)) {
                holderName = (ViewHolderName) convertView.getTag();
            } else {
                convertView = vi.inflate(R.layout.logglistitem, null);
                holderName = new ViewHolderName();
                holderName.name = (TextView) convertView.findViewById(R.id.name);
                holderName.operation = (TextView) convertView.findViewById(R.id.operation);
                holderName.operationTime = (TextView) convertView.findViewById(R.id.operationTime);
                holderName.batteryStatus = (TextView) convertView.findViewById(R.id.batterystatus);
                convertView.setTag(holderName);
            }

            if (holderName.name != null) {
            	// For lockType 2 the address is shown instead of the consumer's name.
            	if (serviceConsumer.lockType == 2)
                {
            		holderName.name.setText(serviceConsumer.address);
                }
                else
                {
                    holderName.name.setText(serviceConsumer.getName());
                }
               
            }
            
           

            // Entries without an operation text hide both the operation and its time.
            if (TextUtils.isEmpty(operation)) {
                holderName.operation.setVisibility(View.GONE);
                holderName.operationTime.setVisibility(View.GONE);
            } else {
                // Red when the operation text contains the localized FAILED label, black
                // otherwise.
                if (operation.contains(FAILED)) {
                    holderName.operation.setTextColor(Color.RED);
                } else {
                    holderName.operation.setTextColor(Color.BLACK);
                }
                holderName.operation.setText(operation);
                holderName.operation.setVisibility(View.VISIBLE);
                holderName.operationTime.setText(operationTime);
                holderName.operationTime.setVisibility(View.VISIBLE);
            }

            // Battery text is shown only when it is non-empty, always in red.
            if (TextUtils.isEmpty(batteryStatus)) {
                holderName.batteryStatus.setVisibility(View.GONE);
            } else {
                holderName.batteryStatus.setText(batteryStatus);
                holderName.batteryStatus.setVisibility(View.VISIBLE);
                holderName.batteryStatus.setTextColor(Color.RED);
            }
            return convertView;
        }
    }
    

    /**
     * Holder for a section row's letter.
     */
    public static class ViewHolderSectionName {
        public TextView section;
    }

    /**
     * Holder for consumer and log rows. expanded records whether a consumer row's detail fields
     * are shown and survives reuse of the view.
     */
    public static class ViewHolderName {
        public TextView name;
        public TextView address;
        public boolean expanded = false;
        public View divider;
        public TextView personnumber;
        public TextView personnumberlabel;
        public TextView roaddesc;
        public TextView roaddesclabel;
        public ImageView arrowdown;
        public TextView phonenumber;
        public TextView phonenumberlabel;
        public TextView operation, operationTime;
        public ImageButton arrowUp;
        public TextView batteryStatus;
    }


	/**
	 * Handles a pick from the discovery ListDialog with the same routing as a search result: locks
	 * are reloaded, then mOperation picks lock, unlock or gate opening.
	 */
	private class onReadyListner implements  ListDialog.ReadyListener{

		@Override
		public void ready(LockUserInfo consumer) {
			mActiveConsumer = consumer.consumer;
			Cursor c = lis.getLockInfoByServerPersonId(mActiveConsumer.serverId);
            if (c != null) {
            	mActiveConsumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(c);
                if (c != null) {
                    c.close();
                }
                
            }
			if (mOperation == UNLOCK_OPERATION)
        	{
                if (Gate.isGate(consumer.lockInfo))
        		{
                    mActiveConsumer.lockType = 2;
        			openGateLock(consumer.lockInfo);
        			updateUi(consumer.consumer, "", true);
        		}
        		else
					unlock(new Lock(consumer.lockInfo));
        	}
        	else if (mOperation == LOCK_OPERATION)
        	{
        		lock(new Lock(consumer.lockInfo));
        	}
			
		}
		
	}
	
	
	/**
	 * Handles a pick from the settings list: the owner becomes active with freshly stored locks,
	 * and lock admin opens for the picked entry, including the install placeholder.
	 */
	private class onSettingsReadyListner implements  ListDialog.ReadyListener{

		@Override
		public void ready(LockUserInfo lockInfo) {
			mActiveConsumer = lockInfo.consumer;
			Cursor c = lis.getLockInfoByServerPersonId(mActiveConsumer.serverId);
            if (c != null) {
            	mActiveConsumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(c);
                if (c != null) {
                    c.close();
                }
                
            }
			openLockAdminVisit(lockInfo);
			
		}
		
	}
	
	/**
	 * Handles a pick from LockListDialog. mOperation, set by the button that opened the dialog,
	 * decides between lock, unlock and gate opening. UNLOCK_GATE_OPERATION also marks the consumer
	 * with lockType 2 before the gate opens.
	 */
	private class onLockReadyListner implements  LockListDialog.LockReadyListener{

		@Override
		public void ready(LockUserInfo lockInfo) {
			mActiveConsumer = lockInfo.consumer;
			if (mOperation == UNLOCK_OPERATION)
        	{
				unlock(new Lock(lockInfo.lockInfo));
        	}
        	else if (mOperation == LOCK_OPERATION)
        	{
        		lock(new Lock(lockInfo.lockInfo));
        	}
			else if (mOperation == UNLOCK_GATE_OPERATION)
	    	{
				mActiveConsumer.lockType = 2;
				openGateLock(lockInfo.lockInfo);
	    	}
		}
		
	}
	
	
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, getText(R.string.menu_about))
                .setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(Menu.NONE, MENU_SEND_LOG, Menu.NONE, getText(R.string.menu_send_log))
                .setIcon(android.R.drawable.ic_menu_send);

        return true;
    }

 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        case MENU_ABOUT:
            Intent aboutActivity = new Intent(this, AboutActivity.class);
            aboutActivity.putExtra("LockApp", true);
            startActivity(aboutActivity);
            break;
        case MENU_SEND_LOG:
        	// A screenshot of the current screen is saved before the mail screen opens.
        	takePict();
        	Intent intent = new Intent(this, MailActivity.class);
            startActivity(intent);
            
            break;


        default:
            result = false;
        }

        return result;
    }
    
    private void takePict()
    {
    	String mPath = getFilesDir().toString() + "/picture.jpg";

        //create bitmap screen capture
        View v1 = getWindow().getDecorView();
        v1.setDrawingCacheEnabled(true);
        // The bitmap is copied from the drawing cache before the cache is switched off again.
        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);

          File imageFile = new File(mPath);

          OutputStream fout = null;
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
     * Runs on LogoutAsync's worker thread. It starts the server logout, whose callbacks only log,
     * marks an app upgrade as pending again and cancels the online intent. It then deletes
     * non-protected locks and persons plus old visits and notes, records logoutTime, and clears
     * visit, alarm and settings files. Any exception ends the cleanup silently.
     */
    private void logoutTask(){
        session().logoutUser(new Session.LogoutCallback() {
            @Override
            public void onSuccess() {
            	EventLog.add( "Removing data");

            }

            @Override
            public void onFailure(int statuscode, String text) {

            }
        });
        // Makes the next onCreate check the required app version again.
        session().storeUpgradeAction(true);
        session().cancelOnlineIntent();
        try {

            LockInfoStorage lis = new LockInfoStorage(LockHomeActivity.this);
            lis.deleteAllLockInfoExceptProtected();
            PersonInfoStorage pis = new PersonInfoStorage(LockHomeActivity.this);
            pis.deleteAllPersonInfoExceptProtected();
            VisitStorage vs = new VisitStorage(LockHomeActivity.this);
            // Cutoff is now minus timeToStoreFinishedVisits seconds, which the multiplication by
            // 1000 turns into milliseconds. For example, a setting of 3600 puts the cutoff one
            // hour back.
            Date compareToDate = new Date(System.currentTimeMillis() - session().getSettings().timeToStoreFinishedVisits * 1000);

            lis.deleteAllLockInfoExceptProtected();
            pis.deleteAllPersonInfoExceptProtected();
            vs.deleteAllInactiveVisit();
            vs.deleteOldEntries(compareToDate);
            vs.deleteAllInactiveVisit();
            pis.deleteAllEnteriesSetToDeleted(compareToDate);

            NoteInfoStorage nfs = new NoteInfoStorage(LockHomeActivity.this);
            nfs.deleteOldEntries(compareToDate);

            EventLog.add( "Removing data ended");

            lis.dumpDataBase();

            SharedPreferences.Editor editor = mPrefs.edit();
            // Logout time is stored in the default preferences in milliseconds.
            editor.putLong("logoutTime", Calendar.getInstance().getTimeInMillis());
            editor.commit();

            RequiredVisitDataStorage.cleanRequiredVisitAllFiles();
            session().getVisitHandler().deletAllReqData();
            session().getAlarmController().deletAlarmReasonListFile();
            SettingsStorage.get().delete();
        }
        catch (Exception e){
        }
    }

    /**
     * Sends the log by mail on a worker thread behind a progress dialog. The dialog is dismissed
     * only if the screen is still visible.
     */
    public void sendLogAsMail(final LockHomeActivity activity) {
        final ProgressDialog dialog = ProgressDialog.show(activity, "", getText(R.string.ALERT_SENDING_DATA), true);
        Thread t = new Thread() {
            @Override
            public void run() {
                LogHandler.sendLogAsMail(activity);
                if (isActivityVisible) {
                    dialog.dismiss();
                }
            }
        };
        t.start();
    }
    
    /**
     * Logout used before installing a downloaded update. It shows a progress dialog, cancels the
     * online intent, runs the same data cleanup as logoutTask on a new thread, and starts the
     * server logout.
     */
    public void logout(final LockHomeActivity activity) {

        final ProgressDialog dialog = ProgressDialog.show(LockHomeActivity.this, "", getString(R.string.label_logout), true);
        session().cancelOnlineIntent();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    LockInfoStorage lis = new LockInfoStorage(LockHomeActivity.this);
                    lis.deleteAllLockInfoExceptProtected();
                    PersonInfoStorage pis = new PersonInfoStorage(LockHomeActivity.this);
                    pis.deleteAllPersonInfoExceptProtected();
                    VisitStorage vs = new VisitStorage(LockHomeActivity.this);
                    Date compareToDate = new Date(System.currentTimeMillis() - session().getSettings().timeToStoreFinishedVisits * 1000);


                    lis.deleteAllLockInfoExceptProtected();
                    pis.deleteAllPersonInfoExceptProtected();
                    vs.deleteAllInactiveVisit();
                    vs.deleteOldEntries(compareToDate);
                    vs.deleteAllInactiveVisit();
                    pis.deleteAllEnteriesSetToDeleted(compareToDate);

                    NoteInfoStorage nfs = new NoteInfoStorage(LockHomeActivity.this);
                    nfs.deleteOldEntries(compareToDate);

                    EventLog.add( "Removing data ended");

                    lis.dumpDataBase();

                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putLong("logoutTime", Calendar.getInstance().getTimeInMillis());
                    editor.commit();

                    RequiredVisitDataStorage.cleanRequiredVisitAllFiles();
                    session().getVisitHandler().deletAllReqData();
                    session().getAlarmController().deletAlarmReasonListFile();
                    SettingsStorage.get().delete();

                } catch (Exception e) {
                	
                }

            }
        }).start();

        session().logoutUser(new Session.LogoutCallback() {
            @Override
            public void onSuccess() {
            	EventLog.add( "Removing data");

            }

            @Override
            public void onFailure(int statuscode, String text) {

            }
        });


        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ex) {
            }
        }
        
    }
    
    
    /**
     * Logout from the menu flow: shows DIALOG_LOGOUT, runs logoutTask in the background, then
     * opens LoginActivity in a new task and finishes this activity.
     */
    private class LogoutAsync extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            showDialog(DIALOG_LOGOUT);

        }

        @Override
        protected Integer doInBackground(final Void... params) {

            logoutTask();

            return 1;
        }

        @Override
        protected void onPostExecute(final Integer param) {
        	mLogoutDialog.dismiss();
            startActivity(new Intent(LockHomeActivity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();

        }
    }
	
    /**
     * The apk name is appended as is, so requiredAppUrl has to end exactly where the file name
     * starts, for example with a slash.
     */
    private void startDownload() {
        String url = session().getSettings().requiredAppUrl.concat(mApkname);
        new DownloadFileAsync().execute(url);
    }

    /**
     * Downloads the new app into an appdownload folder on external storage, reporting percent
     * progress. On success it logs out and hands the file to the package installer.
     */
    private class DownloadFileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                // Total size from the server, used as the divisor for the percent.
                int lenghtOfFile = conexion.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream());
                String PATH = Environment.getExternalStorageDirectory() + "/appdownload/";
                File file = new File(PATH);
                // The folder is created, or emptied when it exists, so only the new apk is left in
                // it.
                if (!file.exists()) {
                    file.mkdirs();
                } else {
                    deleteAllfiles();
                }
                File outputFile = new File(file, mApkname);
                OutputStream output = new FileOutputStream(outputFile);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percent of bytes read so far. For example, 262144 of 1048576 bytes gives 25.
                    int percent = (int) ((total * 100) / lenghtOfFile);
                    publishProgress("" + percent);
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
            	EventLog.add("exception when download: " + e.getMessage());
            	deleteAllfiles();
                runOnUiThread(new Runnable() {
                    public void run() {
                        showDialog(DIALOG_CONTACT_STT);
                    }
                });

            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            // Progress values arrive as strings and are parsed back into the bar's percent.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            // After the download, the installer opens only if a file with the apk name exists.
            // logout runs first so local data is cleared before the update.
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            if (fileExists(mApkname)) {
                String fileName = Environment.getExternalStorageDirectory() + "/appdownload/" + mApkname;
                logout(LockHomeActivity.this);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
                startActivity(install);
            }
        }

        /**
         * True only when the appdownload folder has a file whose name equals apkname exactly.
         */
        private boolean fileExists(String apkname) {
            File root = Environment.getExternalStorageDirectory();
            String ort = root.getPath() + "/appdownload/";
            File mappen = new File(ort);
            File[] files = mappen.listFiles();
            if (files != null) {
                String a = "";
                for (int i = 0; i < files.length; i++) {
                    a = files[i].getName();
                    if (a.equals(apkname)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Deletes each entry in the appdownload folder. A missing or empty folder leaves nothing
         * to do.
         */
        private void deleteAllfiles() {
            File root = Environment.getExternalStorageDirectory();
            String ort = root.getPath() + "/appdownload/";
            File mappen = new File(ort);
            File[] files = mappen.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }
    
    /**
     * Shared handling of a LockChainActivity result. lockoperation 1 is unlock and 2 is lock, as
     * sent by unlock and lock; success 0 is an OK result and 1 a cancelled one; status is 1 for OK
     * results or the returned ResultCode. It vibrates on success, reads battery flags, reports to
     * the server, picks a dialog, then passes to the unlock or lock handler.
     */
    private void handleBatteryStatus(Lock lock, BleConfigurationValues values, String lockADdress, int lockoperation, int success, int status) 
	{
    	boolean badBattery, lowBattery;
         // Reported operation type: 0 for unlock, 1 for lock.
         int operationType = 1;
         if (lockoperation == 1)
        	operationType = 0;
         
         if (success == 0)
      	 {
    	   // Vibration matches the classic path: one 600 ms pulse after an unlock, the pattern
    	   // after a lock.
    	   if (lockoperation == 1)
    	   {
    		    if (mVibrator != null) {
    		        mVibrator.vibrate(600);
    		    }
      	   }
      	   else
      	   {
      		    if (mVibrator != null) {
      		        mVibrator.vibrate(LockInfo.VIBRATE_PATTERN, -1);
      		    }
      	   }
      	 }
    	    badBattery = false;
    	    lowBattery = false;
               if (values != null)
               {
	    		   // battery_state 1 or 2 counts as low and 3 as bad; any other value keeps the
	    		   // battery OK.
	    		   if (values.battery_state ==  1 || values.battery_state == 2)
	    		   {
	    			   lowBattery = true;
	    		   }
	    		   else if (values.battery_state == 3)
	    		   {
	    			   badBattery = true;
	    		   }
                   // The server report is sent only when battery values came back.
                   lock.sendLockMessage(values, operationType, success, session());
               }

               String batteryStatus = BATTERY_OK;
               if (!debuggFlag)
	   			try {
	   		         if (badBattery) {
	   		             batteryStatus = BATTERY_BAD;
	   		         } else if (lowBattery) {
	   		             batteryStatus = BATTERY_LOW;
	   		         } else {

	   		             // With the battery fine, status 0 or 2 shows the expired-key dialog and
	   		             // returns before any history update. Otherwise values.status picks the
	   		             // dialog: 0x06 dead battery, 8 security door, 0x0B door open, other
	   		             // positive codes lock error, -1 communication error, and 0 or other
	   		             // negatives none. A null values throws here, the catch skips the dialog,
	   		             // and the handling below still runs.
	   		             if (status == 0 || status == 2) {
	   		                 showDialog(DIALOG_KEYS_EXPIRED);
	   		                 return;
	   		             } else {
	   		                 if (values.status == 0x06) {
	   		                     showDialog(DIALOG_BATTERY_DEAD);
	   		                 }
	   		                 else if (values.status == 8)
	                        {
	   		                	showDialog(DIALOG__SECURITY_DOOR_NOTIFICATION);
	                        }
	   		                 else if (values.status == 0x0B)
		                     {
		   		                showDialog(DIALOG_BLE_DOOR_OPEN_NOTIFICATION);
		                     }
	   		                 else if (values.status > 0) {
	   		                     showDialog(DIALOG_BLE_LOCK_ERROR);
	   		                 } else if (values.status == -1) {
	   		                     showDialog(DIALOG_BLE_COMMUNICATION_ERROR);
	   		                 }
	   		             }
	   		         }
	   			} catch (Exception e) {
			    }
	   		      
	   		     
		// Operations other than 1 and 2 change nothing in the consumer list.
		if (lockoperation == 1)
    	{
			handleUnlockOperation(values, success, batteryStatus);
    	}
    	 else if (lockoperation == 2)
    	{
    		 handleLockOperation(values, success, batteryStatus);
        }
	}
	
    /**
     * Applies a lock result from LockChainActivity. Success shows battery warnings, records
     * lock_success with the battery state, stores it and re-sorts the list. Failure with
     * values.status 6 marks the battery critical and shows that dialog, while any other failure
     * records lock_failed with a label from the stored mainLockValue.
     */
    private void handleLockOperation(BleConfigurationValues values, int success, String batteryStatus)
    {
    	 if (success == 0)
         {
        	if (mActiveConsumer != null)
        	{
	   			if (!debuggFlag) {
	                   if (batteryStatus.equals(BATTERY_BAD)) {
	                       showDialog(DIALOG_BATTERY_CRITICAL);
	                       mActiveConsumer.batteryStatus = getString(R.string.battery_status) + ": " + getString(R.string.critical);

	                   } else if (batteryStatus.equals(BATTERY_LOW)) {
	                       showDialog(DIALOG_BATTERY_CHANGE);
	                       mActiveConsumer.batteryStatus = getString(R.string.battery_status) + ": " + getString(R.string.battery_low);
	                   }
	
	               }
                int index = serviceConsumers.indexOf(mActiveConsumer);
                serviceConsumers.remove(mActiveConsumer);

                // 1 marks an OK battery for the next failed command, as on the classic path.
                if (batteryStatus.equals(BATTERY_OK)) {
                    mActiveConsumer.mainLockValue = 1;
                } else {
                    mActiveConsumer.mainLockValue = 0;
                }
     
                mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();

                mActiveConsumer.lockOperation = getString(R.string.lock_success);
                PersonInfoStorage pis = new PersonInfoStorage(getApplicationContext());
                pis.setMainLockValue(mActiveConsumer);
                addToLastusedlocked(mActiveConsumer);

                serviceConsumers.insertElementAt(mActiveConsumer, index);
                Collections.sort(serviceConsumers, new SortBasedOnName());
                setAdapterToListview(serviceConsumers);
        	}
                
         }
         else
         {
	   		// Status 6 on a failed lock is treated as a critical battery, like error code 7 on the
	   		// classic path.
	   		if (values != null && values.status == 6)
	        {
        		mActiveConsumer.mainLockValue = 0;

	            int index = serviceConsumers.indexOf(mActiveConsumer);
	            serviceConsumers.remove(mActiveConsumer);
	            mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
            	mActiveConsumer.lockOperation = getString(R.string.lock_failed);
	            mActiveConsumer.batteryStatus = getString(R.string.battery_status) + ": " + getString(R.string.critical);
	            PersonInfoStorage pis = new PersonInfoStorage(getApplicationContext());
	            pis.setMainLockValue(mActiveConsumer);
	            addToLastusedlocked(mActiveConsumer);

	            serviceConsumers.insertElementAt(mActiveConsumer, index);
	            Collections.sort(serviceConsumers, new SortBasedOnName());
	            setAdapterToListview(serviceConsumers);
	            showDialog(DIALOG_BATTERY_CRITICAL);
	        }
	   		else
        	{
	        	 String batteryStatus1 = BATTERY_OK;
	             // Stored mainLockValue picks the label: 1 gives OK, anything else gives low.
	             if (mActiveConsumer.mainLockValue == 1) {
	                 batteryStatus1 = BATTERY_OK;
	             } else {
	                 batteryStatus1 = BATTERY_LOW;
	             }
	             updateUi(mActiveConsumer, batteryStatus1, false);

	             int index = serviceConsumers.indexOf(mActiveConsumer);
	             serviceConsumers.remove(mActiveConsumer);
	             mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
	             mActiveConsumer.lockOperation =getString(R.string.lock_failed);
	             
	             PersonInfoStorage pis = new PersonInfoStorage(getApplicationContext());
	             pis.setMainLockValue(mActiveConsumer);
	             addToLastusedlocked(mActiveConsumer);

	             serviceConsumers.insertElementAt(mActiveConsumer, index);
	             Collections.sort(serviceConsumers, new SortBasedOnName());
	             setAdapterToListview(serviceConsumers);
	            
        	}
        }
    }
    
    
    /**
     * Applies an unlock result from LockChainActivity. It mirrors handleLockOperation, and a
     * successful unlock with an OK battery additionally offers a firmware upgrade for mLock while
     * the screen is visible.
     */
    private void handleUnlockOperation(BleConfigurationValues values, int success, String batteryStatus)
    {
    	 if (success == 0)
         {
   		    if (mActiveConsumer != null)
           {
   			    if (!debuggFlag) {
	                   if (batteryStatus.equals(BATTERY_BAD)) {
	                       showDialog(DIALOG_BATTERY_CRITICAL);
	                       mActiveConsumer.batteryStatus = getString(R.string.battery_status) + ": " + getString(R.string.critical);

	                   } else if (batteryStatus.equals(BATTERY_LOW)) {
	                       showDialog(DIALOG_BATTERY_CHANGE);
	                       mActiveConsumer.batteryStatus = getString(R.string.battery_status) + ": " + getString(R.string.battery_low);

	                   } else {
	
	                       // mLock is the lock returned by LockChainActivity on an OK result, so
	                       // the offer refers to that lock.
	                       if (mLock.isUpgradeRecommended()) {
	                           
                               if (isActivityVisible)
	                    	   showDialog(DIALOG_UPGRADE_LOCK);
                              
	
	                       }
	                   }
                   }

                   mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
                   mActiveConsumer.lockOperation = getString(R.string.unlock_success);

                   int index = serviceConsumers.indexOf(mActiveConsumer);
                   serviceConsumers.remove(mActiveConsumer);

                   if (batteryStatus.equals(BATTERY_OK)) {
                       mActiveConsumer.mainLockValue = 1;
                   } else {
                       mActiveConsumer.mainLockValue = 0;
                   }

                   PersonInfoStorage pis = new PersonInfoStorage(getApplicationContext());
                   pis.setMainLockValue(mActiveConsumer);
                   addToLastusedlocked(mActiveConsumer);

                   serviceConsumers.insertElementAt(mActiveConsumer, index);
                   Collections.sort(serviceConsumers, new SortBasedOnName());
                   setAdapterToListview(serviceConsumers);
           }
                
         }
         else
         {
   			// Status 6 on a failed unlock takes the critical-battery path and returns.
   			if (values != null && values.status == 6)
	        {
	            mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
	            mActiveConsumer.lockOperation = getString(R.string.unlock_failed);
	            mActiveConsumer.batteryStatus = getString(R.string.battery_status) + ": " + getString(R.string.critical);

	            mActiveConsumer.mainLockValue = 0;

	            int index = serviceConsumers.indexOf(mActiveConsumer);
	            serviceConsumers.remove(mActiveConsumer);
	            PersonInfoStorage pis = new PersonInfoStorage(getApplicationContext());
	            pis.setMainLockValue(mActiveConsumer);
	            addToLastusedlocked(mActiveConsumer);

	            serviceConsumers.insertElementAt(mActiveConsumer, index);
	            Collections.sort(serviceConsumers, new SortBasedOnName());
	            setAdapterToListview(serviceConsumers);
	            showDialog(DIALOG_BATTERY_CRITICAL);
	            return;
	        }
   			else
   			{
   				// Stored mainLockValue picks the label: 1 gives OK, anything else gives low.
   				String batteryStatus1 = BATTERY_OK;

	            if (mActiveConsumer.mainLockValue == 1) {
	                batteryStatus1 = BATTERY_OK;
	            } else {
	                batteryStatus1 = BATTERY_LOW;
	            }

	            mActiveConsumer.operationTime = CalendarUtil.getDateAndTimeString();
	            mActiveConsumer.lockOperation = getString(R.string.unlock_failed);
	            updateUi(mActiveConsumer, batteryStatus1, false);

	            int index = serviceConsumers.indexOf(mActiveConsumer);
	            serviceConsumers.remove(mActiveConsumer);
	            PersonInfoStorage pis = new PersonInfoStorage(getApplicationContext());
	            pis.setMainLockValue(mActiveConsumer);
	            addToLastusedlocked(mActiveConsumer);
	            serviceConsumers.insertElementAt(mActiveConsumer, index);
	            Collections.sort(serviceConsumers, new SortBasedOnName());
	            setAdapterToListview(serviceConsumers);
   			}
        }
    }

    
    /**
     * Opens LockAdminVisitActivity for one consumer through a new Visit made active on the
     * session. The Visit gets a copy of the identity fields and, when a real lock was picked, only
     * that lock; a null lock or the install placeholder leaves locks unset. The result returns as
     * LOCK_ADMIN, and failures are only logged.
     */
    private void openLockAdminVisit(LockUserInfo li)
    {
        // The placeholder is recognised by its description text alone, compared with the same
        // localized string used when it was created.
        if (li.lockInfo != null && li.lockInfo.description.equals(getString(R.string.install_new_lock))) {
        	li.lockInfo = null;
        }

        Visit vi = new Visit();
        vi.consumer = new ServiceConsumer();
        vi.consumer.address = li.consumer.address;
        vi.consumer.city = li.consumer.city;
        vi.consumer.firstName = li.consumer.firstName;
        vi.consumer.lastName = li.consumer.lastName;
        vi.consumer.serverId = li.consumer.serverId;
        vi.consumer.ssn = li.consumer.ssn;
        	try {
				if (li.lockInfo != null) {
				    Vector<LockInfo> locks = new Vector<LockInfo>();
				    locks.add(li.lockInfo);
				    vi.consumer.locks = locks;
				}
				session().setActiveVisit(vi);
				Intent intent = new Intent(this, LockAdminVisitActivity.class);
				intent.putExtra(LOCK_HOME_ACTIVTY, true);
				startActivityForResult(intent, LOCK_ADMIN);
			} catch (Exception e) {
				 EventLog.add("ConsumerActionActivity:openLockAdminVisit:" + e.getMessage() + "\n\r" + e.getStackTrace());
			}
    }
    
    /**
     * Clears the selection and returns the header to search mode. The lock and center buttons
     * carry SEARCH_TAG, and the name, address, remove, settings, gate and unlock controls are
     * hidden.
     */
    private void removeUser() {
        mActiveConsumer = null;
        mNameTextView.setVisibility(View.INVISIBLE);
        mRemoveIcon.setVisibility(View.INVISIBLE);
        mAdressTextView.setVisibility(View.INVISIBLE);
        mGateUnLockButton.setVisibility(View.INVISIBLE);
        mSettingsButton.setVisibility(View.INVISIBLE);
        mLockButton.setVisibility(View.VISIBLE);
        mUnlockButton.setVisibility(View.INVISIBLE);
        mLockButton.setTag(SEARCH_TAG);
        mCenterButton.setVisibility(View.VISIBLE);
        mCenterButton.setTag(SEARCH_TAG);
        mCenterButton.setBackgroundResource(R.drawable.open_lock);
        dividerView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Redraws the header after a key update in lock admin, using the same layout rules as updateUi
     * and freshly stored locks. The name, address, remove and settings controls are made visible
     * even when mActiveConsumer is null.
     */
    private void refreshView() {
    	boolean gateLock = false;
        boolean mainLock = false;
		
        if (mActiveConsumer != null)
        {
        	Cursor c = lis.getLockInfoByServerPersonId(mActiveConsumer.serverId);
        	if (c != null) {
				mActiveConsumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(c);
                if (c != null) {
                    c.close();
                }
        	}
        	gateLock = getGateLock(mActiveConsumer);
        	mainLock = getMainLock(mActiveConsumer);
        	if (gateLock && mainLock)
        	{
        		mGateUnLockButton.setVisibility(View.VISIBLE);
        		mLockButton.setVisibility(View.VISIBLE);
            	mUnlockButton.setVisibility(View.VISIBLE);
            	mCenterButton.setVisibility(View.INVISIBLE);
            	mUnlockButton.setTag(MAIN_TAG);
            	mLockButton.setTag(MAIN_TAG);
            	dividerView.setVisibility(View.VISIBLE);
        	}
        	else if (gateLock)
        	{
        		mLockButton.setVisibility(View.INVISIBLE);
            	mUnlockButton.setVisibility(View.INVISIBLE);
            	mCenterButton.setVisibility(View.VISIBLE);
            	mCenterButton.setTag(ENTERANCE_TAG);
            	mCenterButton.setBackgroundResource(R.drawable.open_gate_lock);
            	mGateUnLockButton.setVisibility(View.INVISIBLE);
            	dividerView.setVisibility(View.VISIBLE);
        	}
        	else if (mainLock)
            {
        		mLockButton.setVisibility(View.VISIBLE);
    			mLockButton.setTag(MAIN_TAG);
            	mUnlockButton.setVisibility(View.INVISIBLE);
            	mCenterButton.setVisibility(View.VISIBLE);
            	mCenterButton.setTag(MAIN_TAG);
            	mCenterButton.setBackgroundResource(R.drawable.open_lock);
            	mGateUnLockButton.setVisibility(View.INVISIBLE);
            	dividerView.setVisibility(View.VISIBLE);
    		}
        	mNameTextView.setText(mActiveConsumer.getName());
            mAdressTextView.setText(mActiveConsumer.address);
        }
        mNameTextView.setVisibility(View.VISIBLE);
        mRemoveIcon.setVisibility(View.VISIBLE);
        mAdressTextView.setVisibility(View.VISIBLE);
        mSettingsButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Orders consumers by last name, ignoring case; for example "ek" comes before "Ost". A null
     * consumer or null last name on either side compares as equal.
     */
    private class SortBasedOnName implements Comparator<ServiceConsumer> {
        @Override
        public int compare(ServiceConsumer lhs, ServiceConsumer rhs) {
            if (lhs != null && rhs != null && lhs.lastName != null && rhs.lastName != null) {
                return lhs.lastName.compareToIgnoreCase(rhs.lastName);
            }
            return 0;
        }
    }


}
