/*
 * Picks the team for a logged-in user and loads the data the session needs, then returns a result
 * to the caller. If the activity is started with a "TeamId" extra, it stays hidden and goes
 * straight to requestRequiredData. Otherwise onStart fills the list from the session's team list,
 * and tapping a row starts the same request. requestRequiredData saves the id in shared
 * preferences, prunes old local storage, arms a timeout when one has been set up, and asks the
 * visit handler for data. Its callback rebuilds ongoing and finished visits, and in alarm mode the
 * alarms, from the local databases, then finishes with RESULT_OK or RESULT_CANCELED.
 */
package se.evvitor.sttmobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.alarm.AlarmMonitor;
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.data.SessionSettings;
import se.evvitor.sttmobile.data.Team;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.AlarmInfoStorage;
import se.evvitor.sttmobile.storage.CommonVisitStorage;
import se.evvitor.sttmobile.storage.LastusedLockUsers;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.evvitor.sttmobile.storage.NoteInfoStorage;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.storage.VisitStorage;
import se.evvitor.sttmobile.storage.schema.VisitInfoTable;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.TitleBarHelper;
import se.evvitor.sttmobile.visit.CommonVisit;
import se.evvitor.sttmobile.visit.Visit;

/**
 * This activity is reponsible for presenting either on off the following alternatives:
 * 1. A list of all teams for an employee.
 * 2. A dialog showing a progress bar when loading data.
 * 3. Nothing at all. It will immediately find the correct team and move on.
 * @see LoginActivity
 *
 */
public class TeamSelectionActivity extends TunstallListActivityWithoutPin {

    /**
     * Shared-preference keys under which requestRequiredData stores the two halves of the chosen
     * team id.
     */
    public static final String PREF_TEAM_ID__SECOND_PART = "teamIdsecond";
	public static final String PREF_TEAM_ID_FIRST_PART = "teamIdfirst";
    /**
     * Progress dialog shown while data loads; it is created only when isActivityVisible is true at
     * request time, so it can still be null.
     */
    ProgressDialog dialog = null;

    /**
     * Static, so the timeout handler and task outlive a single instance; they are created in
     * onCreate only on the list path and cleared when a request completes.
     */
    private static Handler timeHandler;
    private static Runnable updateTimeTask;
    /**
     * Static flag read through isLoading(); it is set true on resume and when a request starts,
     * and reset to false only in the request callbacks.
     */
    private static boolean isLoading = false;

    @Override
    public void onPause() {
        super.onPause();
        EventLog.add("TeamSelectionActivity Notvisible");
        // Foreground NFC dispatch is turned off while the activity is not in front and turned back
        // on in onResume.
        nfc.disableForeground();
        isActivityVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventLog.add("TeamSelectionActivity Visible");
        isActivityVisible = true;
        // Without a logged-in session, hand over to LoginActivity and close this one; otherwise
        // mark loading as in progress and accept NFC tags.
        if (!session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            isLoading = true;
            nfc.enableForeground();
        }
    }

    /**
     * Controls whether the progress dialog is created and whether the timeout and failure paths
     * touch it; the hidden path sets it true before requesting, so the dialog is shown there too.
     */
    boolean isActivityVisible = false;
    private NfcIntentHandler nfc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The NFC handler is created before the early return so onPause and onResume can use it on
        // both paths.
        nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_NFC_TAG_VIEWER);

        // A "TeamId" extra means the team is already known: the window is hidden and the request
        // starts at once, skipping the list layout and the timeout setup.
        if (getIntent().getExtras() != null) {
            String teamId = getIntent().getExtras().getString("TeamId");
            if (teamId != null) {
                setVisible(false);
                isActivityVisible = true;
                requestRequiredData(teamId);
                return;
            }
        }
        setVisible(true);
        // Stays RESULT_CANCELED unless the data request succeeds.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.dialog_listview);
        TitleBarHelper.updateTitle(this);

        ListView lv = getListView();
        lv.setTextFilterEnabled(true);

        // The timeout task calls endActivity, which closes the screen only if the loading dialog
        // is still up.
        timeHandler = new Handler();
        updateTimeTask = new Runnable() {
            public void run() {
                endActivity();
            }
        };

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row's TextView carries its Team as the tag, set in TeamAdapter.getView.
                Team t = (Team) ((TextView) view).getTag();
                String teamId = t.id;
                requestRequiredData(teamId);
            }
        });
    }

    /**
     * Posts to the UI thread because it is triggered from the handler task. It finishes with
     * RESULT_CANCELED only while the activity is visible and the dialog is showing, so a load that
     * has already completed is left alone.
     */
    private void endActivity() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityVisible && dialog.isShowing()) {
                    dialog.dismiss();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });
    }

    /**
     * Adapter for the list of teams
     *
     */
    private class TeamAdapter extends ArrayAdapter<Team> {

        /**
         * The same vector passed to the super constructor, kept so rows can be looked up by
         * position.
         */
        private Vector<Team> items;

        public TeamAdapter(Context context, int textViewResourceId, Vector<Team> teams) {
            super(context, textViewResourceId, teams);
            items = teams;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when one is given; otherwise it inflates
            // simple_list_item, which is then cast directly to TextView.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.simple_list_item, null);
            }
            Team o = items.get(position);
            if (o != null) {
                TextView tt = (TextView) v;
                if (tt != null) {
                    tt.setText(o.name);
                    tt.setTag(o);
                }
            }
            return v;
        }
    }

    /**
     * Appends visits with status 1 from VisitStorage and CommonVisitStorage to the visit handler's
     * planned activities, without clearing it first, and marks each one as started. Regular visits
     * get a ServiceConsumer from PersonInfoStorage, or one built from the visit's own fields when
     * no stored person matches. An exception is logged and ends the pass over that cursor, but the
     * common-visit pass still runs.
     */
    public void loadOngoingVisits() {

        EventLog.add("loadOngoingVisits: Restoring visits from internal db");

        Vector<PersonnelActivity> plannedActivities = session().getVisitHandler().getPlannedActivities();

        VisitStorage vs = new VisitStorage(getApplicationContext());

        vs.dumpDataBase();

        // Status 1 selects the visits that are restored as ongoing.
        String[] status = {"1"};
        Cursor c = vs.getVisitsWithStatus(status);

        try {
            EventLog.add("Found " + c.getCount() + " visits to be restored");
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    Visit v = vs.getVisitFromCursor(c);
                    if (v != null) {
                        if (v.status == 1) {
                            v.started = true;
                        }
                        // PERSON_ID is parsed as an int; -1 means no person is linked, so the
                        // visit is added without any consumer lookup.
                        int recurrenceIdentifier = Integer.parseInt(VisitStorage.getCursorString(c, VisitInfoTable.PERSON_ID));
                        if (recurrenceIdentifier == -1) {
                            if (v.status == 1) {
                                plannedActivities.add(v);
                            }
                        }else{
                            String ssn = VisitStorage.getCursorString(c, VisitInfoTable.PERSON_SSN);
                            String person_id = VisitStorage.getCursorString(c, VisitInfoTable.PERSON_ID);
                            PersonInfoStorage pis = new PersonInfoStorage(ApplicationState.getContext());
                            Cursor c2 = pis.getPersonInfoCursorByIds(ssn, person_id);
                            // If the lookup finds no person, the consumer is rebuilt from the copy
                            // of the person data stored with the visit.
                            ServiceConsumer sc = PersonInfoStorage.getPersonInfoFromCursor(c2);
                            c2.close();
                            if (sc == null) {
                                //Use the storage from the visit
                                sc = new ServiceConsumer();
                                sc.address = v.address;
                                sc.serverId = "" + v.person_server_id;
                                sc.ssn = v.person_ssn;
                                sc.alarmCode = v.alarmCode;
                                sc.city = v.city;
                                sc.doorCode = v.doorCode;
                                sc.firstName = v.firstName;
                                sc.lastName = v.lastName;
                                sc.importantNotes = v.importantNotes;

                                sc.phoneNo = v.phoneNo;
                                sc.keyInfo = v.keyInfo;
                            }
                            v.consumer = sc;
                            if (v.status == 1) {
                                plannedActivities.add(v);
                            }
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            EventLog.add("getVisitsWithStatus:" + e.getMessage());
            EventLog.add("log" + e.getStackTrace());

        } finally {
            if (c != null) {
                c.close();
            }
        }

		/*
         * Load commonvisits
		 */
        CommonVisitStorage storage = new CommonVisitStorage(getApplicationContext());
        // Common visits have no person lookup; only those with status 1 are added, each marked
        // started.
        Cursor cursor = storage.getVisitsWithStatus(status);
        try {
            EventLog.add("Found " + cursor.getCount() + " CommonVisit to be restored");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    CommonVisit v = storage.getSimpleVisitFromCursor(cursor);
                    if (v != null && v.status == 1) {
                        v.started = true;
                        plannedActivities.add(v);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            EventLog.add("getVisitsWithStatus:" + e.getMessage());
            EventLog.add("log" + e.getStackTrace());

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Rebuilds the handler's stored visits from records with status 3. The vector is cleared
     * first, then filled from VisitStorage and CommonVisitStorage, using the same consumer lookup
     * and fallback as loadOngoingVisits; unlike that method, nothing is marked started.
     */
    public void loadFinishedVisits() {

        EventLog.add("loadFinishedVisits: Restoring visits from internal db");

        Vector<Visit> storedVisits = session().getVisitHandler().getStoredVisits();
        storedVisits.clear();

        VisitStorage vs = new VisitStorage(getApplicationContext());

        vs.dumpDataBase();

        String[] status = {"3"};
        Cursor c = vs.getFinishedVisits(status);

        try {
            EventLog.add("Found " + c.getCount() + " visits to be restored");
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    Visit v = vs.getVisitFromCursor(c);
                    if (v != null) {

                        // A person id of -1 skips the consumer lookup; any other id resolves the
                        // consumer as in loadOngoingVisits.
                        int recurrenceIdentifier = Integer.parseInt(VisitStorage.getCursorString(c, VisitInfoTable.PERSON_ID));
                        if (recurrenceIdentifier == -1) {
                            if (v.status == 3) {
                                storedVisits.add(v);
                            }
                        }else{
                            String ssn = VisitStorage.getCursorString(c, VisitInfoTable.PERSON_SSN);
                            String person_id = VisitStorage.getCursorString(c, VisitInfoTable.PERSON_ID);
                            PersonInfoStorage pis = new PersonInfoStorage(ApplicationState.getContext());
                            Cursor c2 = pis.getPersonInfoCursorByIds(ssn, person_id);
                            ServiceConsumer sc = PersonInfoStorage.getPersonInfoFromCursor(c2);
                            c2.close();
                            if (sc == null) {
                                //Use the storage from the visit
                                sc = new ServiceConsumer();
                                sc.address = v.address;
                                sc.serverId = "" + v.person_server_id;
                                sc.ssn = v.person_ssn;
                                sc.alarmCode = v.alarmCode;
                                sc.city = v.city;
                                sc.doorCode = v.doorCode;
                                sc.firstName = v.firstName;
                                sc.lastName = v.lastName;
                                sc.importantNotes = v.importantNotes;

                                sc.phoneNo = v.phoneNo;
                                sc.keyInfo = v.keyInfo;
                            }
                            v.consumer = sc;
                            if (v.status == 3) {
                                storedVisits.add(v);
                            }
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            EventLog.add("getVisitsWithStatus:" + e.getMessage());
            EventLog.add("log" + e.getStackTrace());

        } finally {
            if (c != null) {
                c.close();
            }
        }

		/*
         * Load commonvisits
		 */
        CommonVisitStorage storage = new CommonVisitStorage(getApplicationContext());
        Cursor cursor = storage.getVisitsWithStatus(status);
        try {
            EventLog.add("Found " + cursor.getCount() + " CommonVisit to be restored");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    CommonVisit v = storage.getSimpleVisitFromCursor(cursor);
                    if (v != null && v.status == 3) {
                        storedVisits.add(v);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            EventLog.add("getVisitsWithStatus:" + e.getMessage());
            EventLog.add("log" + e.getStackTrace());

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes stored alarms older than the finished-visit retention window and reloads the
     * Completed ones into the monitor's finished list, which is cleared first. It then asks the
     * monitor to watch each alarm returned by its own loadMonitoredAlarms.
     */
    public void loadOngoingAlarms() {
        EventLog.add("loadOngoingAlarms: Restoring alarms from internal db");

        AlarmInfoStorage alarmStorage = new AlarmInfoStorage(ApplicationState.getContext());

        // timeToStoreFinishedVisits is multiplied by 1000 to get milliseconds, so a value of 3600
        // puts the cutoff one hour before now.
        long oldTime = System.currentTimeMillis() - (session().getSettings().timeToStoreFinishedVisits * 1000);
        Date oldDate = new Date(oldTime);

        try {
            alarmStorage.deleteOldEntries(oldDate);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Only alarms with status Completed are restored from this cursor; monitored alarms come
        // from the monitor afterwards.
        Cursor c = alarmStorage.getAlarmsCursor(new String[]{"Completed"});

        Vector<Alarm> finishedAlarms = session().getAlarmMonitor().getFinishedAlarms();
        finishedAlarms.clear();

        try {
            EventLog.add("Found " + c.getCount() + " alarms to be restored");
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    Alarm alarm = alarmStorage.getSimpleAlarmFromCursor(c);
                    if (alarm != null) {
                        finishedAlarms.add(alarm);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            EventLog.add("getAlarmsWithStatus:" + e.getMessage());
            EventLog.add(e.getStackTrace() + "");

        } finally {
            c.close();
        }

        AlarmMonitor monitor = session().getAlarmMonitor();
        Vector<Alarm> moitoredAlarms = monitor.loadMonitoredAlarms();
        for (Alarm alarm: moitoredAlarms) {
            monitor.monitor(alarm);
        }
    }

    /**
     * Shared entry point for the list click and the hidden path; both call it on the UI thread,
     * which ProgressDialog.show needs. It saves the id, prunes local storage, then hands off to
     * the visit handler, whose callback finishes this activity.
     */
    public void requestRequiredData(String teamId)
    {
        SharedPreferences settings = this.getSharedPreferences("logginfile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // The id is split at half its length and each half is trimmed before saving: "12345" gives
        // "12" and "345", so an odd length puts the extra character in the second half.
        String firstPart = teamId.substring(0, teamId.length() / 2);
        String secondPart = teamId.substring(teamId.length() / 2, teamId.length());
        editor.putString(PREF_TEAM_ID_FIRST_PART, firstPart.trim());
        editor.putString(PREF_TEAM_ID__SECOND_PART, secondPart.trim());
        // commit writes synchronously, so both halves are saved before the request starts.
        editor.commit();

        //start timer
        if (timeHandler != null && updateTimeTask != null) {
            // 480000 ms is eight minutes; if the request has not completed by then, endActivity
            // closes the screen.
            timeHandler.postDelayed(updateTimeTask, 480000);
        }
        if (isActivityVisible) {
            dialog = ProgressDialog.show(this, "", getText(R.string.ALERT_LOADING_DATA), true);
        }
        isLoading = true;
        try {
            LockInfoStorage lis = new LockInfoStorage(this);
            VisitStorage vs = new VisitStorage(this);
            PersonInfoStorage pis = new PersonInfoStorage(this);
            CommonVisitStorage cvs = new CommonVisitStorage(this);
            // Pruning cutoff: now minus the finished-visit retention, converted from seconds to
            // milliseconds as in loadOngoingAlarms.
            long oldTime = System.currentTimeMillis() - (session().getSettings().timeToStoreFinishedVisits * 1000);
            Date compareToDate = new Date(oldTime);
            // Cleanup runs before the request, so the restore steps read only entries that survive
            // it; any exception here is swallowed and the request still goes ahead.
            lis.deleteAllLockInfoExceptProtected();
            pis.deleteAllPersonInfoExceptProtected();
            pis.deleteAllEnteriesSetToDeleted(compareToDate);
            vs.deleteOldEntries(compareToDate);
            cvs.deleteOldEntries(compareToDate);
            NoteInfoStorage nfs = new NoteInfoStorage(this);
            nfs.deleteOldEntries(compareToDate);
            LastusedLockUsers storage = new LastusedLockUsers();
            storage.deleteAllConsumer(compareToDate, session().getUserName());


        } catch (Exception e) {

        }
        // Both outcomes post their UI work with runOnUiThread, so they work whichever thread the
        // callback arrives on.
        session().getVisitHandler().requestRequiredData(teamId, new Session.RequiredDataCallback() {

            @Override
            public void onRequiredDataReceived() {
                // Both outcomes first copy the keep-alive timeout from the session settings into
                // the shared default.
                SessionSettings.DEFAULT_DISCONNECT_TIMEOUT = session().getSettings().keepAliveTimeout;
                // Restore order is ongoing visits, then finished visits, then alarms only in alarm
                // mode; all of it runs before the UI-thread step closes the activity.
                loadOngoingVisits();
                loadFinishedVisits();
                if(session().getSettings().isAlarmMode()){
                    loadOngoingAlarms();
                }
                TeamSelectionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancels the pending timeout and drops the static handler and task, so
                        // endActivity cannot fire after this result.
                        if (timeHandler != null) {
                            if (updateTimeTask != null) {
                                timeHandler.removeCallbacks(updateTimeTask);
                                updateTimeTask = null;
                            }
                            timeHandler = null;
                        }

                        try {
                            // The dialog exists only if the activity was visible when loading
                            // started; errors from dismissing it are ignored.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } catch (Exception e) {
                        }

                        isLoading = false;
                        // RESULT_OK tells the caller the team data has been loaded.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(int reason, String msg) {
                SessionSettings.DEFAULT_DISCONNECT_TIMEOUT = session().getSettings().keepAliveTimeout;
                EventLog.add("Fail:" + msg + " reson: " + reason);

                TeamSelectionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (timeHandler != null) {
                            if (updateTimeTask != null) {
                                timeHandler.removeCallbacks(updateTimeTask);
                                updateTimeTask = null;

                            }
                            timeHandler = null;
                        }
                        // Dismissed only under the same condition that controlled its creation in
                        // requestRequiredData.
                        if (isActivityVisible) {
                            dialog.dismiss();
                        }

                        isLoading = false;
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a team id extra, show the list of teams.
        if (getIntent().getExtras() == null || getIntent().getExtras().getString("TeamId") == null) {
            // Rebuilt on every start from the session's current team list, so the list reflects it
            // whenever the activity comes to the front.
            setListAdapter(new TeamAdapter(TeamSelectionActivity.this, R.layout.simple_list_item, session().getTeamList()));
        }
    }

    /**
     * Exposes the static loading flag to code outside this activity.
     */
    public static boolean isLoading() {
        return isLoading;
    }
    
    /**
     * A long press of the menu key is reported as handled; every other key keeps the result from
     * the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.isLongPress()) {
                ret = true;
            }
        }
        return ret;
    }
}
