/*
 * Shows the home list: in alarm mode the monitored alarms, otherwise the ongoing and planned
 * personnel activities in separate sections. The list is rebuilt from the session's visit handler
 * and alarm monitor on every onResume. A quick-action popup opened from the title-bar image leads
 * to search, history, planning update, log sending, customisation and logout. A list tap stores
 * the chosen alarm or visit in the session before starting its detail screen. onResume hands
 * mIncomingMessenger to the session so MessengerHandler can reveal the new-message banner, and
 * onPause withdraws it. DownloadFileAsync writes an upgrade package to external storage and passes
 * it to the installer, while LogoutAsync runs logoutTask off the main thread and returns to
 * LoginActivity.
 */
package se.evvitor.sttmobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.data.CoWorker;
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.log.LogHandler;
import se.evvitor.sttmobile.storage.CommonVisitStorage;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.evvitor.sttmobile.storage.NoteInfoStorage;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.storage.RequiredVisitDataStorage;
import se.evvitor.sttmobile.storage.RfidMessageStatus;
import se.evvitor.sttmobile.storage.SettingsStorage;
import se.evvitor.sttmobile.storage.VisitStorage;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.SeparatedListAdapter;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.visit.CommonVisit;
import se.evvitor.sttmobile.visit.Visit;

/**
 * This is the main screen (list) presenting the planning, or the monitored
 * alarms depending on application mode. Gives access to planning manipulation.
 */
public class HomeActivity extends SttMobileListActivity implements QuickAction.OnActionItemClickListener {

    /**
     * Message.what value that MessengerHandler answers by making the new-message banner visible;
     * it is public so senders outside this class can use it.
     */
    public static final int NEW_TES_MESSAGE = 2;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; they only need to be distinct
     * from each other, not from the message or action ids below.
     */
    private static final int DIALOG_UPPGRADE_VERSION = 3;
    private static final int DIALOG_BT_OK = 2;
    private static final int DIALOG_DOWNLOAD_PROGRESS = 4;
    private static final int DIALOG_CONTACT_STT = 5;
    private static final int DIALOG_NOT_SUPPORTED = 6;
    private static final int DIALOG_LOGOUT_QUESTION = 7;
    private static final int DIALOG_WARNING_ALARMMODE = 8;
    private static final int DIALOG_WARNING_ALARMMODELOCK = 9;
    private static final int DIALOG_FORCE_UPPGRADE_VERSION = 10;
    private static final int DIALOG_MISSING_DATA_CONNECTION = 11;
    private static final int DIALOG_LOGOUT = 12;
    /**
     * Request code used when the planning-update action opens OptionsTeamSelection with
     * startActivityForResult.
     */
    public static final int SELECT_GROUP = 1;

    /**
     * Extra key set to true on the intent that opens the lock finder from the quick-action popup.
     */
    public static final String START_SEARCH = "start_search";

    /**
     * Ids given to the ActionItem objects in onCreate and dispatched in onItemClick(QuickAction,
     * int, int); each must be unique so the switch there picks one branch.
     */
    private static final int ID_LOGOUT = 1;
    private static final int ID_SEARCH_USERS = 2;
    private static final int ID_SEARCH_LOCKS = 3;
    private static final int ID_SEARCH_TAGS = 4;
    private static final int ID_HISTORY = 5;
    private static final int ID_UPDATE_PLANNING = 6;
    private static final int ID_SEND_LOG = 7;
    private static final int ID_ADD_COMMON_VISIT = 8;
    private static final int ID_CHANGE_ALARM_SIGNAL = 9;
    private static final int ID_ADAPT_UI = 10;
    private static final int ID_TIME_STAMP = 11;
    private static final int ID_NEW_MESSAGE = 12;

    // Menu ids
    static final int MENU_LOGOUT = 0;
    static final int MENU_SEARCH_TAGS = 1;
    static final int MENU_HISTORY = 2;
    static final int MENU_SEARCH = 3;
    static final int MENU_SEARCH_LOCK = 4;
    static final int MENU_SEND_LOG = 5;
    static final int MENU_UPDATE = 9;
    static final int MENU_CHANGE_ALARM_SIGNAL = 8;

    public static final int RESULT_CHANGE_SIGNAL = 100;

    /**
     * Extra key put as true on the intent to OptionsTeamSelection when planning is updated from
     * here.
     */
    public static final String OPTION_START = "OPTIONSTART";

    public CoWorker CoWorker;
    SharedPreferences mPrefs;
    Button refreshButton;
    /**
     * Taken when the activity is constructed; BluetoothAdapter.getDefaultAdapter returns null on a
     * device without Bluetooth, which is why the lock and tag search cases check it for null and
     * then do nothing.
     */
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Filled again by onResume each time the list is rebuilt; isOngoingActivities uses its own
     * locals of the same names and leaves these fields alone.
     */
    Vector<PersonnelActivity> startedVisits = null;
    Vector<Alarm> alarmInfoList = null;
    private ImageView mInfoImage;
    private LinearLayout messagenotifcationLayout;
    private NfcIntentHandler nfc;
    /**
     * Keeps the alarm-mode warning dialogs to one showing per login; it is saved across recreation
     * under "alarmWarning" and reset to false when logout starts.
     */
    private boolean hasAlarmWarningBeenVisible = false;
    /**
     * Created by onCreateDialog for DIALOG_LOGOUT and shown and dismissed through LogoutAsync.
     */
    private ProgressDialog mLogoutDialog = null;

    /**
     * Reverses what onResume turned on: NFC foreground dispatch stops and the session's messenger
     * is cleared, so new-message notices are not routed to a paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        nfc.disableForeground();
        EventLog.add("HomeActivity NotVisible");
        session().setMessenger(null);
    }

    /**
     * Handles intents delivered to an already running instance. An ACTION_VIEW whose data ends in
     * the path segment "-1" is ignored; otherwise the same data URI goes to AlarmLockActivity in
     * pure alarm mode (alarm mode on, action mode off) or to ConsumerActionActivity. Unlike the
     * same routing in onCreate, the home screen stays open.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Nothing needs to be done.
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getData().getLastPathSegment().equals("-1")) {
                return;
            }
            if ((session().getSettings().isAlarmMode()) && (!session().getSettings().isActionMode())) {
                Intent alarmLockintent = new Intent(this, AlarmLockActivity.class);
                alarmLockintent.setAction(Intent.ACTION_VIEW);
                alarmLockintent.setData(intent.getData());
                startActivity(alarmLockintent);
            } else {
                Intent visitIntent = new Intent(this, ConsumerActionActivity.class);
                visitIntent.setAction(Intent.ACTION_VIEW);
                visitIntent.setData(intent.getData());
                startActivity(visitIntent);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Persisting the flag stops a recreated activity, for example after rotation, from showing
        // the alarm-mode warning a second time.
        outState.putBoolean("alarmWarning", hasAlarmWarningBeenVisible);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        hasAlarmWarningBeenVisible = state.getBoolean("alarmWarning");
    }

    /**
     * Rebuilds the whole list adapter on every resume, so visits started, finished or changed on
     * other screens show up when the user comes back. The order is: logout check, messenger and
     * banner, NFC, settings and upgrade check, scheduled updates, then the mode-dependent list
     * sections.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A logout already in progress closes this screen instead of presenting stale data.
        if(session().isLoggingOut()) {
            finish();
        }

        // From here until onPause the session can deliver NEW_TES_MESSAGE to MessengerHandler.
        session().setMessenger(mIncomingMessenger);

        EventLog.add("HomeActivity Visible");
        // The banner mirrors the session flag; it is cleared by tapping the banner or the
        // my-messages action.
        if (session().isNewMessage()) {
            messagenotifcationLayout.setVisibility(View.VISIBLE);
        } else {
            messagenotifcationLayout.setVisibility(View.GONE);
        }

        session().setTagViewActive(false);
        nfc.enableForeground();

        // The application mode is read from the "logginfile" preferences in private mode and
        // copied into the settings on each resume, falling back to an empty string when the key is
        // missing.
        SharedPreferences settings = getSharedPreferences("logginfile", 0);

        if ((session() != null) && (session().getSettings() != null)) {
            session().getSettings().applicationMode = settings.getString("applicationmode", "");

            // An upgrade is considered when the settings force automatic updates or the session's
            // upgrade action is set. It is only offered when a required version exists and
            // compareVersions returns 1 for it; the forced dialog has only OK, the other offers
            // yes and no. Both set mApkname, which startDownload needs.
            boolean shouldUpgrade = session().getSettings().autoUpdateApp || session().getUpgradeAction();

            if (shouldUpgrade && session().getSettings().requiredAppVersion != null) {
                newVersion = session().getSettings().requiredAppVersion;
                if (mVersionLoader.compareVersions(newVersion) == 1) {
                    mApkname = mVersionLoader.getApkName(newVersion);

                    if (session().getSettings().autoUpdateApp) {
                        showDialog(DIALOG_FORCE_UPPGRADE_VERSION);
                    } else {
                        showDialog(DIALOG_UPPGRADE_VERSION);
                    }
                }
            }

            // Both updates are scheduled rather than run here, so the list below is built from the
            // data held at this moment.
            TitleBarHelper.scheduleUpdate(this, session());
            session().getVisitHandler().schedulePersonInfoUpdate();

            SeparatedListAdapter adapter = new SeparatedListAdapter(this);
            TextView tv = (TextView) findViewById(R.id.activity_title_text);

            // Lock admin mode shows only the title and an empty adapter and returns before any
            // alarm or visit section is built.
            if (session().getSettings().isLockAdminMode()) {
                tv.setText(R.string.title_lock_admin);

                session().setTagViewActive(false);

                nfc.enableForeground();

                setListAdapter(adapter);

                return;
            }

            if ((session().getSettings().isActionMode()) || !session().getSettings().isAlarmMode()) {
                tv.setText(R.string.title_home);
            } else {
                tv.setText(R.string.title_monitored_alarms);
            }

            // The alarm section is added only when at least one monitored alarm exists; it is the
            // first section so alarms sit above the visits in combined mode.
            if (session().getSettings().isAlarmMode()) {
                alarmInfoList = session().getAlarmMonitor().getMonitoredAlarms(this);
                EventLog.add("Monitored Alarm size = " + alarmInfoList.size());
                if (alarmInfoList.size() > 0) {
                    adapter.addSection(getString(R.string.title_monitored_alarms), new AlarmAdapter(this, R.layout.activity_list_item, alarmInfoList),
                        R.drawable.section_background_1);
                }
            }

            // Pure alarm mode lists only alarms and stops here. With lock support on it also shows
            // the lock warning once, if team validation has not been done and the warning has not
            // yet been seen.
            if ((session().getSettings().isAlarmMode()) && (!session().getSettings().isActionMode())) {
                setListAdapter(adapter);

                if ((session().getSettings().isAlarmMode()) && (session().getSettings().lockSupportEnabled)
                    && ((session().isTeamValidateDone == false) && !hasAlarmWarningBeenVisible)) {

                    showDialog(DIALOG_WARNING_ALARMMODELOCK);
                    hasAlarmWarningBeenVisible = true;
                }

                return;
            }

            // An empty planning triggers a reload of the required data and of ongoing and finished
            // visits from storage, and the list is fetched a second time after loadReqData.
            Vector<PersonnelActivity> plannedActivities = session().getVisitHandler().getPlannedActivities();

            if (plannedActivities.size() <= 0) {
                session().setTimeChanged(false);
                session().getVisitHandler().loadReqData();
                plannedActivities.clear();
                plannedActivities = session().getVisitHandler().getPlannedActivities();

                session().loadOngoingVisits();
                session().loadFinishedVisits();
            }

            if (plannedActivities.size() > 0) {
                startedVisits = new Vector<PersonnelActivity>();
                Vector<PersonnelActivity> remainingActivities = new Vector<PersonnelActivity>();
                // Sorts the planning into sections. A Visit with an endTime is reported and stored
                // with status 3, then removed from the planning; a started Visit goes to the
                // ongoing section; any other Visit is planned. Other personnel activities stay
                // only while their expected end time lies ahead: one ending at 10:00 is dropped
                // when the clock reads 10:05.
                for (PersonnelActivity pa : plannedActivities) {
                    if (pa instanceof Visit) {
                        if (((Visit) pa).endTime != null) {
                            session().getVisitHandler().reportVisit((Visit) pa, 3);
                            ((Visit) pa).status = 3;
                            session().getVisitHandler().storeFinishedVisit((Visit) pa);
                            session().getVisitHandler().removeFromPlannedActivities((Visit) pa);
                        } else if (((Visit) pa).isStarted()) {
                            startedVisits.addElement(pa);
                        } else {
                            remainingActivities.addElement(pa);
                        }
                    } else {
                        if (pa.getExpectedEndTime() > CalendarUtil.getTime().getTime()) {
                            remainingActivities.addElement(pa);
                        }
                    }
                }

                // With no started visit the session's time-changed flag is cleared, the same as
                // after a reload above.
                if (startedVisits.size() > 0) {
                    EventLog.add("Started Visits size = " + startedVisits.size());
                    adapter.addSection(getString(R.string.ongoing_visit), new VisitAdapter<PersonnelActivity>(this, R.layout.activity_list_item,
                        startedVisits), R.drawable.section_background_3);
                } else {
                    session().setTimeChanged(false);
                }

                if (remainingActivities.size() > 0) {
                    EventLog.add("remaining Visits size = " + remainingActivities.size());
                    adapter.addSection(getString(R.string.planned_visit), new VisitAdapter<PersonnelActivity>(this, R.layout.activity_list_item,
                        remainingActivities), R.drawable.section_background_2);
                }
            }

            // The adapter is set even when both sections are empty, which leaves the list blank.
            setListAdapter(adapter);

            // Outside lock admin mode no visit remains selected once the user is back on the list,
            // so a detail screen opened later gets its visit from a fresh tap.
            if (!session().getSettings().isLockAdminMode()) {
                session().setActiveVisit(null);
            }
            session().setTagViewActive(false);

            nfc.enableForeground();

            // Combined action and alarm mode shows its own warning, under the same once-per-login
            // and team-validation conditions as the lock warning in pure alarm mode.
            if ((session().getSettings().isActionMode()) && (session().getSettings().isAlarmMode())
                && ((session().isTeamValidateDone == false) && !hasAlarmWarningBeenVisible)) {

                showDialog(DIALOG_WARNING_ALARMMODE);
                hasAlarmWarningBeenVisible = true;
            }
        }

        // For an RFID installer a pending status message is shown in a dialog that only its OK
        // button closes; an empty or null message shows nothing.
        if (session().isRfidInstaller()) {
            String message = RfidMessageStatus.GetRFIDStatusMessage();
            if (!TextUtils.isEmpty(message)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.register_rfid_string));

                builder.setMessage(message).setCancelable(false).setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

        }

    }

    /**
     * Builds the screen once: version loader, title bar, NFC handler, the quick-action popup and
     * the list click handling, then acts on a search or view intent that launched the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because onResume calls compareVersions and getApkName on it.
        mVersionLoader = new VersionLoader(HomeActivity.this);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        TitleBarHelper.registerContentAndCustomTitle(R.layout.list, this, session());

        QuickAction quickAction = new QuickAction(this, QuickAction.VERTICAL);
        // Created here; onResume and onPause enable and disable its foreground dispatch.
        nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_NFC_TAG_VIEWER);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mInfoImage = (ImageView) findViewById(R.id.logout_image);

        // The title-bar image is reused as the button that opens the quick-action popup.
        mInfoImage.setImageResource(R.drawable.add_visit_selcetor);

        messagenotifcationLayout = (LinearLayout) findViewById(R.id.messagenotifcation);
        // Tapping the banner clears the session's new-message flag before opening the message
        // list, so the banner is hidden on the next resume.
        messagenotifcationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session().setNewMessage(false);
                startActivity(new Intent(HomeActivity.this, TesMessageListActivity.class));
            }
        });

        // The existing layout parameters are copied and then pinned to the right edge with
        // 12-pixel top and right margins.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mInfoImage.getLayoutParams());
        lp.setMargins(0, 12, 12, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mInfoImage.setLayoutParams(lp);
        mInfoImage.setVisibility(View.VISIBLE);

        // Unless useNotesMode is 3, the banner is hidden now and a my-messages entry is added
        // first, putting it at the top of the popup. onResume still sets the banner's visibility
        // from the session's new-message flag.
        if (session().getSettings().useNotesMode != 3) {
            messagenotifcationLayout.setVisibility(View.GONE);
            ActionItem mymessage = new ActionItem(ID_NEW_MESSAGE, getString(R.string.my_messages), getResources().getDrawable(R.drawable.ic_menu_send));
            quickAction.addActionItem(mymessage);

        }
        // All items are built in advance, but only those passed to addActionItem below appear, in
        // the order they are added.
        ActionItem addCommonVisit = new ActionItem(ID_ADD_COMMON_VISIT, getResources().getString(R.string.create_multi_visit), getResources().getDrawable(
            R.drawable.ic_menu_add));
        ActionItem timeStamp = new ActionItem(ID_TIME_STAMP, getResources().getString(R.string.timestamp), getResources().getDrawable(
            R.drawable.ic_menu_recent_history));
        ActionItem searchUsers = new ActionItem(ID_SEARCH_USERS, getResources().getString(R.string.search_hint), getResources().getDrawable(
            R.drawable.ic_menu_search));
        ActionItem searchLocks = new ActionItem(ID_SEARCH_LOCKS, getResources().getString(R.string.search_lock), getResources().getDrawable(
            R.drawable.ic_menu_search));
        ActionItem searchTags = new ActionItem(ID_SEARCH_TAGS, getResources().getString(R.string.search_tags), getResources().getDrawable(
            R.drawable.ic_menu_search));
        ActionItem updatePlanning = new ActionItem(ID_UPDATE_PLANNING, getResources().getString(R.string.update_plan), getResources().getDrawable(
            R.drawable.ic_menu_refresh));
        ActionItem history = new ActionItem(ID_HISTORY, getResources().getString(R.string.history), getResources().getDrawable(
            R.drawable.ic_menu_recent_history));
        ActionItem sendLog = new ActionItem(ID_SEND_LOG, getResources().getString(R.string.menu_send_log), getResources().getDrawable(
            R.drawable.ic_menu_send));
        ActionItem changeAlarmSignal = new ActionItem(ID_CHANGE_ALARM_SIGNAL, getResources().getString(R.string.menu_larm_signal), getResources().getDrawable(
            R.drawable.ic_menu_more));
        ActionItem adaptUI = new ActionItem(ID_ADAPT_UI, getResources().getString(R.string.customise),
            getResources().getDrawable(R.drawable.ic_menu_preferences));
        ActionItem logout = new ActionItem(ID_LOGOUT, getResources().getString(R.string.log_out), getResources().getDrawable(
            R.drawable.ic_menu_close_clear_cancel));

        // The shared-visit entry appears only when the settings enable shared visits.
        if (session().getSettings().enableSharedVist) {
            quickAction.addActionItem(addCommonVisit);
        }
        quickAction.addActionItem(timeStamp);
        quickAction.addActionItem(searchUsers);

        quickAction.addActionItem(searchLocks);
        quickAction.addActionItem(searchTags);
        quickAction.addActionItem(updatePlanning);
        quickAction.addActionItem(history);
        // The alarm-signal entry needs both alarm mode and the changeAlarmSignal setting.
        if ((session().getSettings().isAlarmMode()) && (session().getSettings().changeAlarmSignal)) {
            quickAction.addActionItem(changeAlarmSignal);
        }
        quickAction.addActionItem(sendLog);
        quickAction.addActionItem(adaptUI);
        quickAction.addActionItem(logout);

        quickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);

        // Selections come back to this activity's onItemClick(QuickAction, int, int).
        quickAction.setOnActionItemClickListener(this);

        mInfoImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                quickAction.show(v);

            }
        });

        // Dividers are turned off, with zero height as well, so section rows lie flush against
        // each other.
        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        // Tapped rows are told apart by the tag their adapter's getView stored, so a row whose tag
        // is neither an Alarm nor a visit does nothing.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Object o = view.getTag();

                // For an alarm, the consumer's locks are loaded from LockInfoStorage only if they
                // were never loaded, the alarm becomes the session's active alarm and
                // AlarmActivity opens, all while a loading dialog is showing. Any exception is
                // written to the event log.
                if (o instanceof Alarm) {
                    EventLog.add("HomeActivity click on Alarm");
                    ProgressDialog loadingDialog = ProgressDialog.show(HomeActivity.this, "", getText(R.string.ALERT_LOADING_DATA), true);
                    try {
                        if (((Alarm) o).consumer.locks == null) {
                            LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
                            Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(((Alarm) o).consumer.serverId);
                            ((Alarm) o).consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
                            if (lockInfoCursor != null) {
                                lockInfoCursor.close();
                            }
                        }

                        Intent intent = new Intent(HomeActivity.this, AlarmActivity.class);
                        session().setActiveAlarm((Alarm) o);
                        startActivity(intent);

                        loadingDialog.dismiss();

                    } catch (Exception e) {
                        EventLog.add("HomeActivity:onItemClick:" + e.getMessage() + "\n\r" + e.getStackTrace());
                    }

                } else if (o instanceof CommonVisit) {

                    ((CommonVisit) o).autoStart = false;
                    ((CommonVisit) o).presenceVerificationMethod = "None";
                    // A shared visit opened by hand gets autoStart off and verification method
                    // "None", then becomes the session's active shared visit for
                    // CommonVisitActivity.
                    Intent intent = new Intent(HomeActivity.this, CommonVisitActivity.class);
                    session().setCommonActiveVisit((CommonVisit) o);
                    startActivity(intent);
                } else if (o instanceof Visit) {

                    // Info visits are display-only rows and open nothing.
                    if (((Visit) o).isInfo) {
                        return;
                    }
                    EventLog.add("HomeActivity click on Visit");
                    ProgressDialog loadingDialog = ProgressDialog.show(HomeActivity.this, "", getText(R.string.ALERT_LOADING_DATA), true);
                    try {
                        // A visit with a consumer always has its locks reloaded, replaced only
                        // when the storage returns a cursor, and opens VisitActivity with
                        // autoStart off and no presence verification. A visit without a consumer
                        // is a personal activity and opens PersonalActivity.
                        if ((((Visit) o).consumer) != null) {
                            LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
                            Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(((Visit) o).consumer.serverId);
                            if (lockInfoCursor != null) {
                                ((Visit) o).consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
                                if (lockInfoCursor != null) {
                                    lockInfoCursor.close();
                                }
                            }

                            ((Visit) o).autoStart = false;
                            ((Visit) o).presenceVerificationMethod = "None";
                            Intent intent = new Intent(HomeActivity.this, VisitActivity.class);
                            session().setActiveVisit((Visit) o);
                            startActivity(intent);

                        } else {
                            session().setActiveVisit((Visit) o);
                            Intent intent1 = new Intent(HomeActivity.this, PersonalActivity.class);
                            startActivity(intent1);

                        }
                        loadingDialog.dismiss();

                    } catch (Exception e) {
                        EventLog.add("HomeActivity:onItemClick:" + e.getMessage() + "\n\r" + e.getStackTrace());
                    }

                }
            }

        });

        // Handle search intents here...
        Intent intent = getIntent();
        // A search intent only echoes the query in a toast; searching itself starts from the
        // popup's onSearchRequested.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Toast.makeText(this, query, Toast.LENGTH_LONG).show();
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Same routing as onNewIntent, with the "-1" segment ignored, but the home screen
            // finishes after starting the target, so it does not remain beneath it in the back
            // stack.
            if (intent.getData().getLastPathSegment().equals("-1")) {
                return;
            }
            if ((session().getSettings().isAlarmMode()) && (!session().getSettings().isActionMode())) {
                Intent alarmLockintent = new Intent(this, AlarmLockActivity.class);
                alarmLockintent.setAction(Intent.ACTION_VIEW);
                alarmLockintent.setData(intent.getData());
                startActivity(alarmLockintent);
                this.finish();
            } else {
                Intent visitIntent = new Intent(this, ConsumerActionActivity.class);
                visitIntent.setAction(Intent.ACTION_VIEW);
                visitIntent.setData(intent.getData());
                startActivity(visitIntent);
                this.finish();
            }

        }

    }

    /**
     * When lock support is on, a background thread switches Bluetooth off, waits 3000 ms and
     * switches it on again; any exception, including a missing adapter, is swallowed. The thread
     * runs independently of the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        // Switch Bluetooth off and on if we have support for Locks.
        new Thread(new Runnable() {
            public void run() {
                if (session().getSettings().lockSupportEnabled) {
                    try {
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        adapter.disable();
                        Thread.sleep(3000);
                        adapter.enable();
                    } catch (Exception e) {
                    }
                }
            }
        }).start();

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Builds each dialog for its id. The framework keeps a created dialog per id until
     * removeDialog, so content fixed at creation, such as mLogoutMessage, stays until the dialog
     * is removed and rebuilt.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {

        case DIALOG_UPPGRADE_VERSION:

            // Both answers store the upgrade action as false, so a non-forced offer is not
            // repeated on the next resume; only yes starts the download.
            builder.setMessage(getText(R.string.new_application)).setCancelable(false).setPositiveButton(getText(R.string.button_yes),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        session().storeUpgradeAction(false);
                        startDownload();
                    }
                });

            builder.setNegativeButton(getText(R.string.button_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    session().storeUpgradeAction(false);
                }
            });

            result = builder.create();
            result.setCanceledOnTouchOutside(false);

            break;

        case DIALOG_BT_OK:

            // OK asks the system to enable Bluetooth; nothing here checks whether the user agreed.
            builder.setMessage(getText(R.string.activate_bluetooth)).setCancelable(false).setPositiveButton(getText(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        (HomeActivity.this).startActivity(enableBtIntent);
                    }
                });

            result = builder.create();
            result.setCanceledOnTouchOutside(false);
            break;

        case DIALOG_DOWNLOAD_PROGRESS:

            // Kept in mProgressDialog so onProgressUpdate can set the percentage on it; the
            // horizontal style shows the 0 to 100 value published by the download.
            mProgressDialog = new ProgressDialog(this);

            mProgressDialog.setMessage(getText(R.string.download_ongoing));

            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();

            result = mProgressDialog;
            break;

        case DIALOG_CONTACT_STT:

            // Shown from DownloadFileAsync when the download fails.
            builder.setMessage(getText(R.string.contact_stt_support)).setCancelable(false).setPositiveButton(getText(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

            result = builder.create();
            result.setCanceledOnTouchOutside(false);

            break;

        case DIALOG_NOT_SUPPORTED:

            builder.setMessage(getText(R.string.FUNCTIONALITY_NOT_SUPPORTED)).setCancelable(false).setPositiveButton(getText(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

            result = builder.create();
            result.setCanceledOnTouchOutside(false);

            break;

        case DIALOG_LOGOUT_QUESTION:

            // The message is composed in the logout action just before showDialog. Yes takes the
            // same steps as a logout with nothing ongoing; No removes the dialog, so the next
            // question is rebuilt with the then-current message.
            builder.setMessage(mLogoutMessage).setCancelable(false).setPositiveButton(getText(R.string.button_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        hasAlarmWarningBeenVisible = false;
                        session().getVisitHandler().stopSendingMessages();
                        new LogoutAsync().execute();
                    }
                }).setNegativeButton(getText(R.string.button_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        removeDialog(DIALOG_LOGOUT_QUESTION);
                    }
                });

            result = builder.create();
            result.setCanceledOnTouchOutside(false);

            break;

        // Warning for combined action and alarm mode, closed only with OK.
        case DIALOG_WARNING_ALARMMODE:

            builder.setTitle(getText(R.string.warning));
            builder.setIcon(android.R.drawable.stat_sys_warning);

            builder.setMessage(getText(R.string.warning_alarmmode)).setCancelable(false).setPositiveButton(getText(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

            result = builder.create();
            result.setCanceledOnTouchOutside(false);

            break;

        // Warning for pure alarm mode with lock support, closed only with OK.
        case DIALOG_WARNING_ALARMMODELOCK:

            builder.setTitle(getText(R.string.warning));
            builder.setIcon(android.R.drawable.stat_sys_warning);

            builder.setMessage(getText(R.string.warning_alarmmode_lock)).setCancelable(false).setPositiveButton(getText(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

            result = builder.create();
            result.setCanceledOnTouchOutside(false);
            break;

        case DIALOG_FORCE_UPPGRADE_VERSION:

            // Forced upgrade: the only button starts the download after clearing the stored
            // upgrade action.
            builder.setMessage(getText(R.string.force_install_application)).setCancelable(false).setPositiveButton(getText(R.string.button_ok),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        session().storeUpgradeAction(false);
                        startDownload();

                    }
                });

            result = builder.create();
            result.setCanceledOnTouchOutside(false);
            break;

        case DIALOG_MISSING_DATA_CONNECTION:
            // Shown when planning update is chosen without an internet connection.
            builder.setMessage(getText(R.string.ALERT_MISSING_DATA_CONNECTION)).setCancelable(false)
                .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            result = builder.create();
            break;

        case DIALOG_LOGOUT:
            // Non-cancelable progress dialog held for the whole of logoutTask; LogoutAsync shows
            // and dismisses it.
            mLogoutDialog = new ProgressDialog(this);
            mLogoutDialog.setTitle("");
            mLogoutDialog.setMessage(getText(R.string.label_logout));
            mLogoutDialog.setCanceledOnTouchOutside(false);
            mLogoutDialog.setCancelable(false);
            result = mLogoutDialog;
            break;

        default:
            // An unknown id yields no dialog.
            result = null;
        }

        return result;
    }

    /**
     * Shows a sending dialog on the calling thread, then sends the log through LogHandler on a new
     * thread and dismisses the dialog there if it is still showing.
     */
    public void sendLogAsMail(final HomeActivity activity) {
        final ProgressDialog dialog = ProgressDialog.show(activity, "", getText(R.string.ALERT_SENDING_DATA), true);
        Thread logSenderThread = new Thread() {

            @Override
            public void run() {
                LogHandler.sendLogAsMail(activity);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

            }
        };
        logSenderThread.start();
    }

    /**
     * Runs logout in three steps: onPreExecute shows the logout dialog on the main thread,
     * doInBackground runs logoutTask off it, and onPostExecute dismisses the dialog, starts
     * LoginActivity in a new task and finishes this screen.
     */
    private class LogoutAsync extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_LOGOUT);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            logoutTask();

            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            HomeActivity.this.dismissDialog(DIALOG_LOGOUT);
            HomeActivity.this.startActivity(new Intent(HomeActivity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            HomeActivity.this.finish();
        }

    }

    /**
     * Logout used before installing a downloaded package. The online intent is cancelled; one
     * thread stores the logout time and deletes required-visit files, the alarm reason file,
     * required data and settings; and on a successful logoutUser another thread deletes cached
     * locks, persons and old visits. Exceptions in both threads are swallowed.
     */
    private void logout() {

        session().cancelOnlineIntent();

        // Store logout time and delete cached data
        new Thread(new Runnable() {
            public void run() {
                try {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putLong("logoutTime", Calendar.getInstance().getTimeInMillis());
                    editor.commit();
                    RequiredVisitDataStorage.cleanRequiredVisitAllFiles();
                    session().getAlarmController().deletAlarmReasonListFile();
                    session().getVisitHandler().deletAllReqData();
                    SettingsStorage.get().delete();

                } catch (Exception e) {
                }
            }
        }).start();
        session().logoutUser(new Session.LogoutCallback() {

            @Override
            public void onSuccess() {
                EventLog.add("Removing data");
                new Thread(new Runnable() {
                    public void run() {
                        // Remove unprotected locks and person info, and old visits
                        try {
                            LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
                            VisitStorage vs = new VisitStorage(getApplicationContext());
                            CommonVisitStorage cvs = new CommonVisitStorage(getApplicationContext());
                            PersonInfoStorage pis = new PersonInfoStorage(getApplicationContext());

                            // Get date to compare with to delete old finished
                            // visits
                            Date compareToDate = new Date(System.currentTimeMillis() - (session().getSettings().timeToStoreFinishedVisits * 1000));

                            // Locks and person info are deleted except protected entries, then
                            // visits, shared visits and deleted-marked persons older than the
                            // cutoff, and finally inactive visits.
                            lis.deleteAllLockInfoExceptProtected();
                            pis.deleteAllPersonInfoExceptProtected();
                            vs.deleteOldEntries(compareToDate);
                            cvs.deleteOldEntries(compareToDate);
                            pis.deleteAllEnteriesSetToDeleted(compareToDate);
                            vs.deleteAllInactiveVisit();

                            EventLog.add("Removing data ended");

                        } catch (Exception e) {
                        }

                    }
                }).start();
                showLogin();

            }

            @Override
            public void onFailure(int reason, String msg) {
                showLogin();

            }

            private void showLogin() {
            }

        });
    }

    /**
     * concat adds no separator, so requiredAppUrl must already end with one; mApkname must have
     * been set by onResume's version check.
     */
    private void startDownload() {
        String url = session().getSettings().requiredAppUrl.concat(mApkname);
        new DownloadFileAsync().execute(url);
    }

    /**
     * Downloads the package at the given URL into the appdownload folder on external storage,
     * reporting percentages to the progress dialog, and on success hands the file to the system
     * installer.
     */
    private class DownloadFileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;

            try {

                // connect() is used only to read the content length; the body is read through a
                // separate openStream() call on the same URL.
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                // this will be useful so that you can show a tipical 0-100% progress
                // bar
                int lenghtOfFile = conexion.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream());

                // The folder is created when missing and emptied when present, so after a good
                // download it holds only the new package, which fileExists then finds by name.
                String PATH = Environment.getExternalStorageDirectory() + "/appdownload/";
                File file = new File(PATH);
                if (!file.exists()) {
                    file.mkdirs();
                } else {
                    deleteAllfiles();
                }

                File outputFile = new File(file, mApkname);

                OutputStream output = new FileOutputStream(outputFile);

                // Copies in 1024-byte chunks and publishes the running percentage as
                // total*100/length. For a 512000-byte file, 256000 bytes read gives 50; total is a
                // long, so the multiplication does not overflow for large files.
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // On failure the partial files are deleted, so onPostExecute finds no package and
                // installs nothing. The contact-support dialog must be shown through runOnUiThread
                // because doInBackground runs off the main thread.
                EventLog.add("exception when download: " + e.getMessage());
                deleteAllfiles();
                HomeActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showDialog(DIALOG_CONTACT_STT);
                    }
                });

            }
            return null;
        }

        /**
         * The percentage arrives as a string from publishProgress and is parsed back to an int for
         * the dialog.
         */
        protected void onProgressUpdate(String... progress) {
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * Runs on the main thread after the download. Only when the package file exists does it
         * log out and start an ACTION_VIEW with the Android package MIME type in a new task, which
         * opens the installer.
         */
        @Override
        protected void onPostExecute(String unused) {
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            if (fileExists(mApkname)) {
                logout();
                String fileName = Environment.getExternalStorageDirectory() + "/appdownload/" + mApkname;

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");

                HomeActivity.this.startActivity(intent);
            }
        }

        /**
         * Looks for an entry named apkName in the download folder; a missing folder gives a null
         * listing and therefore false.
         */
        private boolean fileExists(String apkName) {

            File root = Environment.getExternalStorageDirectory();
            String path = root.getPath() + "/appdownload/";
            File fileFolder = new File(path);
            File[] fileList = fileFolder.listFiles();

            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    String sv = fileList[i].getName();
                    if (sv.equals(apkName)) {
                        return true;
                    }
                }
                return false;

            } else {
                return false;
            }

        }

        /**
         * Deletes every entry in the download folder and ignores each delete result; a missing or
         * empty folder is left as it is.
         */
        private void deleteAllfiles() {
            File root = Environment.getExternalStorageDirectory();
            String path = root.getPath() + "/appdownload/";
            File fileFolder = new File(path);
            File[] fileList = fileFolder.listFiles();

            if ((fileList != null) && (fileList.length > 0)) {
                for (int i = 0; i < fileList.length; i++) {
                    fileList[i].delete();
                }
            }
        }
    }

    /**
     * Static with a weak reference so that the messenger held by the session does not keep a
     * destroyed activity alive; messages arriving after the activity is collected are dropped.
     */
    public static class MessengerHandler extends Handler {
        private final WeakReference<HomeActivity> mActivity;

        public MessengerHandler(HomeActivity alarmListFragment) {
            mActivity = new WeakReference<HomeActivity>(alarmListFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                case NEW_TES_MESSAGE:
                    // Runs on the thread that owns the handler; it is created during field
                    // initialisation on the main thread, so the view can be touched directly.
                    activity.messagenotifcationLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Created once per activity instance and registered with the session in onResume.
     */
    private final Messenger mIncomingMessenger = new Messenger(new MessengerHandler(this));

    /**
     * Logout question text, set in the logout action and read when DIALOG_LOGOUT_QUESTION is
     * created.
     */
    private String mLogoutMessage;

    private ProgressDialog mProgressDialog;

    private VersionLoader mVersionLoader;

    private String newVersion;

    private String oldversionName;

    /**
     * Package file name from the version loader, set in onResume and used for the download URL,
     * the output file and the existence check.
     */
    private String mApkname;

    /**
     * Row adapter for ongoing and planned activities. It inflates the three-row picture layout,
     * not the resource id passed to the constructor, reuses convertView when given, and tags each
     * row with its activity for the list's click handler.
     */
    private class VisitAdapter<T extends PersonnelActivity> extends ArrayAdapter<T> {

        private Vector<T> items;

        public VisitAdapter(Context context, int textViewResourceId, Vector<T> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.activity_list_item_3_rows_picture, null);
            }
            PersonnelActivity o = items.get(position);
            if (o != null) {
                v.setTag(o);
                TextView tl = (TextView) v.findViewById(R.id.toplefttext);
                TextView tr = (TextView) v.findViewById(R.id.toprighttext);
                TextView ml = (TextView) v.findViewById(R.id.middlelefttext);
                TextView mr = (TextView) v.findViewById(R.id.middlerighttext);
                TextView bl = (TextView) v.findViewById(R.id.bottomlefttext);
                TextView br = (TextView) v.findViewById(R.id.bottomrighttext);

                // Top-left shows the start time. With REMOVE_TIME_FROM_PLANNED_VISIT only started
                // visits show it. Otherwise an unstarted activity with a positive expected
                // duration, when the expectedEndTime setting is on, gets a trailing dash, and
                // middle-left then shows the end: for example "08:00-" above "08:45".
                if (tl != null) {
                    if (Session.REMOVE_TIME_FROM_PLANNED_VISIT) {
                        if (o instanceof Visit) {
                            if (((Visit) o).isStarted()) {
                                tl.setText(CalendarUtil.getFormatTime(o.getStartTime()));
                            } else {
                                tl.setText("");
                            }
                        } else {
                            tl.setText("");
                        }
                    } else {
                        if ((session().getSettings().expectedEndTime) && (o.expectedDuration > 0) && (o.started == false)) {
                            tl.setText(CalendarUtil.getFormatTime(o.getStartTime()) + "-");
                        } else {
                            tl.setText(CalendarUtil.getFormatTime(o.getStartTime()));
                        }
                    }
                }

                // Top-right shows the name, and the icons beside it are set explicitly on every
                // branch because recycled rows may still show icons from an earlier activity.
                if (tr != null) {
                    ImageView iv = (ImageView) v.findViewById(R.id.double_link);
                    ImageView lockImage = (ImageView) v.findViewById(R.id.home_lock);
                    ImageView travelModeImage = (ImageView) v.findViewById(R.id.travel);
                    ImageView notesImage = (ImageView) v.findViewById(R.id.imageView1);

                    if (o instanceof Visit) {
                        if (((Visit) o).consumer != null) {
                            if (o instanceof CommonVisit) {
                                tr.setText(((CommonVisit) o).getName());
                            } else {
                                Visit visit = (Visit) o;
                                // An inactive consumer's name gets the inactive label appended and
                                // is drawn grey and italic.
                                if ((visit.consumer != null) && (visit.consumer.isInactive)) {
                                    tr.setText(visit.getPersonName() + " (" + getText(R.string.user_inactive) + ")");
                                    tr.setTextColor(Color.GRAY);
                                    tr.setTypeface(null, Typeface.ITALIC);
                                } else {
                                    tr.setText(visit.getPersonName());
                                }
                            }
                            // The co-worker link icon needs both CoWorkerExist and CoWorkerTime to
                            // be non-empty.
                            if (((Visit) o).CoWorkerExist.length() > 0) {
                                if (((Visit) o).CoWorkerTime.length() > 0) {
                                    iv.setVisibility(View.VISIBLE);
                                } else {
                                    iv.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                iv.setVisibility(View.INVISIBLE);
                            }

                            String travelMode = ((Visit) o).travelMode;

                            // Travel mode "B" shows the bicycle, "C" the car and "W" the walking
                            // icon; any other value, or none, hides the icon.
                            if (travelMode != null && travelMode.length() > 0) {
                                if (travelMode.equals("B")) {
                                    travelModeImage.setImageResource(R.drawable.bicycle);
                                    travelModeImage.setVisibility(View.VISIBLE);
                                } else if (travelMode.equals("C")) {
                                    travelModeImage.setImageResource(R.drawable.car);
                                    travelModeImage.setVisibility(View.VISIBLE);
                                } else if (travelMode.equals("W")) {
                                    travelModeImage.setImageResource(R.drawable.walk);
                                    travelModeImage.setVisibility(View.VISIBLE);
                                } else {
                                    travelModeImage.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                travelModeImage.setVisibility(View.INVISIBLE);
                            }

                            if (((Visit) o).consumer != null) {

                                // The notes icon shows only when useNotesMode is 2 and the
                                // consumer has notes.
                                if ((session().getSettings().useNotesMode == 2)
                                    && ((Visit) o).consumer.hasNotes) {
                                    notesImage.setVisibility(View.VISIBLE);
                                } else {
                                    notesImage.setVisibility(View.INVISIBLE);
                                }

                                // A main lock with value 0 gets the lock32test image, any other
                                // value the lock22 image; no main lock hides the icon.
                                if (((Visit) o).consumer.mainLock) {
                                    if (((Visit) o).consumer.mainLockValue == 0) {
                                        lockImage.setImageResource(R.drawable.lock32test);
                                        lockImage.setVisibility(View.VISIBLE);
                                    } else {
                                        lockImage.setImageResource(R.drawable.lock22);
                                        lockImage.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    lockImage.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                lockImage.setVisibility(View.INVISIBLE);
                                notesImage.setImageDrawable(null);
                            }
                        } else {
                            // A visit without a consumer, like a non-visit activity below, shows
                            // its plain name with every icon hidden.
                            tr.setText(o.getName());
                            iv.setVisibility(View.INVISIBLE);
                            lockImage.setVisibility(View.INVISIBLE);
                            notesImage.setVisibility(View.INVISIBLE);
                            travelModeImage.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        tr.setText(o.getName());
                        iv.setVisibility(View.INVISIBLE);
                        lockImage.setVisibility(View.INVISIBLE);
                        notesImage.setVisibility(View.INVISIBLE);
                        travelModeImage.setVisibility(View.INVISIBLE);
                    }
                }

                // Middle-left shows the start date only when it is not today, except in
                // expected-end mode, where it holds the expected end time.
                if (ml != null) {
                    if (Session.REMOVE_TIME_FROM_PLANNED_VISIT) {
                        if (o instanceof Visit) {
                            if (((Visit) o).isStarted()) {
                                Date dt = o.getStartTime();
                                if (!CalendarUtil.isToday(dt)) {
                                    ml.setText(CalendarUtil.getFormattedDate(dt, getContext()));
                                } else {
                                    ml.setText("");
                                }
                            } else {
                                ml.setText("");
                            }
                        } else {
                            ml.setText("");
                        }
                    } else {
                        if ((session().getSettings().expectedEndTime) && (o.expectedDuration > 0) && (o.started == false)) {
                            ml.setText(CalendarUtil.getFormatTime(new Date(o.getExpectedEndTime())));
                        } else {
                            Date dt = o.getStartTime();
                            if (!CalendarUtil.isToday(dt)) {
                                ml.setText(CalendarUtil.getFormattedDate(dt, getContext()));
                            } else {
                                ml.setText("");
                            }

                        }
                    }
                }

                // Middle-right holds a second line: a shared visit's description; for a visit
                // without a consumer its description, or the personal-activity label unless it is
                // an info visit; otherwise the visit's name. Visits show the notes icon when
                // specialNotesVisit is non-empty.
                if (mr != null) {
                    ImageView imv = (ImageView) v.findViewById(R.id.notes);
                    if (o instanceof Visit) {
                        if (o instanceof CommonVisit) {
                            if (!TextUtils.isEmpty(o.description)) {
                                mr.setText(o.description);
                            } else {
                                mr.setText("");
                            }

                        } else {
                            Visit v1 = (Visit) o;
                            if (v1.consumer == null) {
                                if ((v1.description != null) && (v1.description.length() > 0)) {
                                    mr.setText(v1.description);
                                } else {
                                    if (!v1.isInfo) {
                                        mr.setText(R.string.personal_activity);
                                    } else {
                                        mr.setText("");
                                    }
                                }
                            } else {
                                mr.setText(((Visit) o).getName());
                            }
                        }

                        if (((Visit) o).specialNotesVisit.length() > 0) {
                            imv.setVisibility(View.VISIBLE);
                        } else {
                            imv.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        mr.setText(o.description);
                        imv.setVisibility(View.INVISIBLE);
                    }
                }

                if (bl != null) {
                    if (Session.REMOVE_TIME_FROM_PLANNED_VISIT) {
                        bl.setText("");
                    } else {
                        // In expected-end mode the start date moves to bottom-left, because
                        // middle-left is taken by the end time; again only when the date is not
                        // today.
                        if ((session().getSettings().expectedEndTime) && (o.expectedDuration > 0) && (o.started == false)) {
                            Date dt = o.getStartTime();
                            if (!CalendarUtil.isToday(dt)) {
                                bl.setText(CalendarUtil.getFormattedDate(dt, null));
                            } else {
                                bl.setText("");
                            }

                        } else {
                            bl.setText("");
                        }
                    }

                }

                if (br != null) {
                    // Bottom-right shows the consumer's key info behind a fixed label when it is
                    // non-empty, and is blank otherwise.
                    if ((o instanceof Visit) && (((Visit) o).consumer != null) && (((Visit) o).consumer.keyInfo != null) && (((Visit) o).consumer.keyInfo.length() > 0)) {
                        br.setText("HTJN: " + ((Visit) o).consumer.keyInfo);
                    } else
                        br.setText("");
                }

            }

            return v;
        }

    }

    /**
     * Row adapter for monitored alarms using activity_list_item. Each row shows the registration
     * time, the date when it is not today, the consumer name or the alarm code, and the
     * description, and is tagged with its Alarm for the click handler.
     */
    private class AlarmAdapter extends ArrayAdapter<Alarm> {

        private Vector<Alarm> items;

        public AlarmAdapter(Context context, int textViewResourceId, Vector<Alarm> items) {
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
            Alarm o = items.get(position);
            if (o != null) {
                v.setTag(o);

                TextView tl = (TextView) v.findViewById(R.id.toplefttext);
                TextView bl = (TextView) v.findViewById(R.id.bottomlefttext);
                TextView tr = (TextView) v.findViewById(R.id.toprighttext);
                TextView br = (TextView) v.findViewById(R.id.bottomrighttext);

                if (tl != null) {
                    tl.setText(CalendarUtil.getFormattedTime(o.getTimeRegistered()));
                }

                if (bl != null) {

                    Date dt = o.getTimeRegistered();

                    if (!CalendarUtil.isToday(dt)) {
                        bl.setText(CalendarUtil.getFormattedDate(dt, getContext()));
                    } else {
                        bl.setText("");
                    }

                }

                if (tr != null) {
                    // A name of one character or less counts as missing: a consumer named "A"
                    // shows the alarm code instead.
                    if ((o.consumer.getName() != null) && (o.consumer.getName().length() > 1)) {
                        tr.setText(o.consumer.getName());
                    } else {
                        tr.setText(o.alarmCode);
                    }
                }

                if (br != null) {
                    br.setText(o.description);
                }

            }

            return v;
        }

    }

    /**
     * Captures the whole window into picture.jpg in the app's files folder, overwriting any
     * earlier capture at JPEG quality 90. The bitmap is copied from the drawing cache before the
     * cache is switched off; write errors are only printed. It runs before MailActivity is opened.
     */
    private void takePict() {
        String mPath = getFilesDir().toString() + "/picture.jpg";
        // create bitmap screen capture
        View v1 = getWindow().getDecorView();
        v1.setDrawingCacheEnabled(true);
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
     * Reports whether logout would interrupt something: true when alarm mode has at least one
     * monitored alarm, or when action mode has at least one started Visit in the planning. The
     * local lists shadow the fields of the same names, so the displayed data is untouched.
     */
    private boolean isOngoingActivities() {
        boolean isActivities = false;
        Vector<PersonnelActivity> plannedActivities;
        Vector<PersonnelActivity> startedVisits = null;
        Vector<Alarm> alarmInfoList = null;
        if (session().getSettings().isAlarmMode()) {
            alarmInfoList = session().getAlarmMonitor().getMonitoredAlarms(this);
        }
        if (session().getSettings().isActionMode()) {
            plannedActivities = session().getVisitHandler().getPlannedActivities();
            if ((plannedActivities != null) && (plannedActivities.size() > 0)) {
                startedVisits = new Vector<PersonnelActivity>();
                for (PersonnelActivity pa : plannedActivities) {
                    if (pa instanceof Visit) {
                        if (((Visit) pa).isStarted()) {
                            startedVisits.addElement(pa);
                        }
                    }
                }
            }
        }
        if (((alarmInfoList != null) && (alarmInfoList.size() > 0)) || ((startedVisits != null) && (startedVisits.size() > 0))) {
            isActivities = true;
        }
        return isActivities;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A long press of the menu key is always reported as handled, whatever the superclass
        // returned.
        boolean handled = super.onKeyDown(keyCode, event);
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
            handled = true;
        }
        return handled;
    }

    private void connecttoDm80() {

        try {
            HashMap<Object, Object> params = new HashMap<Object, Object>();

            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication("root", "PASSWORD_PLACEHOLDER".toCharArray());
                }
            });
            URL url = new URL("http://172.17.14.2:80/test/test.txt");

            URLConnection urlConn = url.openConnection();
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);

            DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());
            dos.writeBytes("this is a test");
            dos.flush();
            dos.close();

        } catch (Exception mue) {
            System.out.println(mue.toString());
        }
    }

    /**
     * Carries out the popup entry chosen by the user; ids not listed here are ignored.
     */
    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        switch (actionId) {

        case ID_ADD_COMMON_VISIT:
            // Starts a new, empty shared visit named with the multi-visit label and makes it the
            // session's active shared visit.
            Intent commonVisitIntent = new Intent(this, CommonVisitActivity.class);
            CommonVisit visit = new CommonVisit();
            visit.name = getString(R.string.multi_visit);
            session().setCommonActiveVisit(visit);
            startActivity(commonVisitIntent);
            break;

        case ID_SEARCH_USERS:
            onSearchRequested();
            break;

        case ID_SEARCH_LOCKS:
            // Lock search requires lock support and an enabled Bluetooth adapter. Devices
            // reporting the Bluetooth LE feature get FindlockAndBleActivity, others
            // FindlockActivity, both told through START_SEARCH to start searching at once; without
            // an adapter nothing happens.
            if (!session().getSettings().lockSupportEnabled) {
                showDialog(DIALOG_NOT_SUPPORTED);
            } else {
                if (mBluetoothAdapter != null) {
                    if (!mBluetoothAdapter.isEnabled()) {
                        showDialog(DIALOG_BT_OK);

                    } else {
                        Intent newIntent;
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                            newIntent = new Intent(this, FindlockAndBleActivity.class);
                        } else {
                            newIntent = new Intent(this, FindlockActivity.class);
                        }
                        newIntent.putExtra(START_SEARCH, true);
                        startActivity(newIntent);
                    }
                }
            }
            break;

        case ID_LOGOUT:
            // In lock admin mode ongoing activities do not count. Time registration counts as
            // ongoing when the "work_status" preference equals "start". With both, the question
            // lists both lines; with one, only that line; with neither, logout starts at once.
            final boolean ongongingVisit;

            if (session().getSettings().isLockAdminMode()) {
                ongongingVisit = false;

            } else {
                ongongingVisit = isOngoingActivities();
            }
            boolean ongoingTimreg = mPrefs.getString("work_status", "").equals("start");

            if (ongongingVisit && ongoingTimreg) {
                mLogoutMessage = getString(R.string.label_you_have) + "\n\n" + getString(R.string.label_ongong_activities) + "\n"
                    + getString(R.string.label_ongong_time_reg) + "\n\n" + getString(R.string.label_still_log_out);
                showDialog(DIALOG_LOGOUT_QUESTION);

            } else if (ongongingVisit) {
                mLogoutMessage = getString(R.string.label_you_have) + "\n\n" + getString(R.string.label_ongong_activities) + "\n\n"
                    + getString(R.string.label_still_log_out);
                showDialog(DIALOG_LOGOUT_QUESTION);

            } else if (ongoingTimreg) {
                mLogoutMessage = getString(R.string.label_you_have) + "\n\n" + getString(R.string.label_ongong_time_reg) + "\n\n"
                    + getString(R.string.label_still_log_out);
                showDialog(DIALOG_LOGOUT_QUESTION);

            } else {

                hasAlarmWarningBeenVisible = false;
                session().getVisitHandler().stopSendingMessages();
                new LogoutAsync().execute();

            }

            break;

        case ID_SEARCH_TAGS:
            // Tag search needs an enabled Bluetooth adapter; otherwise the enable dialog is shown.
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    showDialog(DIALOG_BT_OK);

                } else {
                    Intent i = new Intent(getApplicationContext(), TagSearchActivity.class);
                    startActivity(i);
                }
            }
            break;

        case ID_HISTORY:
            Intent intent = new Intent(this, HistoryActivity.class);
            startActivity(intent);
            break;

        case ID_UPDATE_PLANNING:
            // Planning update opens team selection only with an internet connection; its result
            // comes back under SELECT_GROUP.
            if (!session().checkInternetConnection()) {
                showDialog(DIALOG_MISSING_DATA_CONNECTION);

            } else {
                Intent groupSelectionIntent = new Intent(this, OptionsTeamSelection.class);
                groupSelectionIntent.putExtra(OPTION_START, true);

                this.startActivityForResult(groupSelectionIntent, SELECT_GROUP);

            }
            break;

        case ID_SEND_LOG:
            // Without a connection this entry does nothing; with one, the screen is captured
            // before the mail screen opens.
            if (session().checkInternetConnection()) {
                takePict();
                Intent mailIntent = new Intent(this, MailActivity.class);
                startActivity(mailIntent);
            }
            break;

        case ID_CHANGE_ALARM_SIGNAL:
            Intent larmIntent = new Intent(this, AlarmRingTone.class);
            larmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(larmIntent);

            break;
        case ID_NEW_MESSAGE:
            // Clears the new-message flag and the active message so the list opens fresh, and asks
            // it to reload through the "reload" extra.
            session().setNewMessage(false);
            session().setActiveMessage(null);
            Intent mesgint = new Intent(this, TesMessageListActivity.class);
            mesgint.putExtra("reload", true);
            startActivity(mesgint);
            break;

        case ID_ADAPT_UI:
            Intent intentCustomise = new Intent(this, ApplicationPrefernces.class);
            startActivity(intentCustomise);
            break;

        case ID_TIME_STAMP:
            Intent intentTimeStamp = new Intent(this, TimeStampActivity.class);
            startActivity(intentTimeStamp);
            break;

        default:
            break;
        }
    }

    /**
     * Runs on the LogoutAsync background thread. It marks the upgrade action, cancels the online
     * intent and logs out with callbacks that do nothing, so the deletions below run whatever the
     * logout outcome. Any exception is swallowed so that onPostExecute still reaches the login
     * screen.
     */
    private void logoutTask() {

        session().storeUpgradeAction(true);

        session().cancelOnlineIntent();
        session().logoutUser(new Session.LogoutCallback() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason, String msg) {
            }

        });

        try {
            LockInfoStorage lis = new LockInfoStorage(this);
            lis.deleteAllLockInfoExceptProtected();
            PersonInfoStorage pis = new PersonInfoStorage(this);
            pis.deleteAllPersonInfoExceptProtected();
            VisitStorage vs = new VisitStorage(this);

            CommonVisitStorage cvs = new CommonVisitStorage(this);

            // timeToStoreFinishedVisits is in seconds and converted to milliseconds: a value of
            // 86400 deletes finished entries older than 24 hours. The multiplication happens in
            // the setting's own type before the subtraction.
            Date compareToDate = new Date(System.currentTimeMillis() - (session().getSettings().timeToStoreFinishedVisits * 1000));

            // Order of cleanup: unprotected locks and persons, inactive visits, visits and shared
            // visits and notes older than the cutoff, and persons marked deleted before it. Then
            // the logout time is stored and the required-data files, alarm reason file and
            // settings are removed.
            lis.deleteAllLockInfoExceptProtected();
            pis.deleteAllPersonInfoExceptProtected();
            vs.deleteAllInactiveVisit();
            vs.deleteOldEntries(compareToDate);
            vs.deleteAllInactiveVisit();
            pis.deleteAllEnteriesSetToDeleted(compareToDate);

            cvs.deleteOldEntries(compareToDate);

            NoteInfoStorage nfs = new NoteInfoStorage(this);
            nfs.deleteOldEntries(compareToDate);

            SharedPreferences.Editor editor = mPrefs.edit();

            editor.putLong("logoutTime", Calendar.getInstance().getTimeInMillis());
            editor.commit();
            RequiredVisitDataStorage.cleanRequiredVisitAllFiles();
            session().getVisitHandler().deletAllReqData();
            session().getAlarmController().deletAlarmReasonListFile();
            SettingsStorage.get().delete();
            EventLog.add("Removing data ended");

            lis.dumpDataBase();

        } catch (Exception e) {
        }

    }
}
