/*
 * Handles a scanned NFC tag by matching its RFID address to a service consumer and to monitored
 * alarms. Depending on what matches, it either jumps straight to a visit or alarm screen or lists
 * the choices for the user. onCreate checks the session state and wires the list's click handler.
 * onResume re-checks login and lock state and passes the current intent to resolveIntent, which
 * does the matching; onNewIntent only stores a new intent for that next resume. populateListView
 * builds a sectioned list whose row views carry their Visit or Alarm as the view tag, which the
 * click handler reads back. The session's tag-view-active flag stays set while this screen owns a
 * tag, so a second viewer started meanwhile finishes at once in onCreate.
 */
package se.evvitor.sttmobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.evvitor.sttmobile.storage.VisitStorage;
import se.evvitor.sttmobile.tag.Nfc;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.SeparatedListAdapter;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.visit.Visit;

/**
 * The activity is dismissed by finishing on every path that hands off to another screen or has
 * nothing to show.
 */
public class NfcTagViewer extends SttMobileListActivity {

	static final String TAG = "NfcTagViewer";
	static final int ACTIVITY_TIMEOUT_MS = 1000;

	private NfcIntentHandler nfc;

	/**
	 * True between onResume and onPause. resolveIntent shows its loading dialog only while this is
	 * true, and onResume sets it before calling resolveIntent.
	 */
	private boolean mActivityVisible = false;

	public static final int SELECT_EXCEPTION = 1;
	public static final int SELECT_LOCK = 3;

	public static final String EXTRA_START_VISIT = "StartVisit";
	public static final String EXTRA_END_VISIT = "EndVisit";
	public static final String EXTRA_VISIT_EXCEPTION_GUID = "VisitExceptionGuid";
	private Context context;

	/**
	 * Records that the info text above the list has already been written. populateListView also
	 * treats it as "there is something to show" and resets it on every call.
	 */
	private boolean infoAdded = false;

	@Override
	public void onPause() {
		super.onPause();
		mActivityVisible = false;
		// Paired with enableForeground in onResume, so the handler's foreground mode is switched
		// off and on together with the screen's visibility.
		nfc.disableForeground();
        EventLog.add("NfcTagViewer NotVisible");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing the flag lets a later tag read open a new viewer, since onCreate refuses to
		// start while it is set.
		session().setTagViewActive(false);
        EventLog.add("NfcTagViewer NotVisible");
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivityVisible = true;
        EventLog.add("NfcTagViewer Visible");
		nfc.enableForeground();
		// The checks run in a fixed order: a locked session closes the screen, a logged-out user
		// is sent to LoginActivity, and only otherwise is the intent processed. The intent is
		// re-read on each resume because onNewIntent may have replaced it.
		if (Session.isLocked()) {
			finish();
		} else if (!session().isLoggedIn()) {
			Intent newIntent = new Intent(this, LoginActivity.class);
			startActivity(newIntent);
			finish();
		} else {
			Intent intent = getIntent();
			resolveIntent(intent);
			session().setTagViewActive(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is created before any early finish below, because onResume and onPause call
		// it unconditionally even when onCreate closes the screen.
		nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_NFC_TAG_VIEWER);
		context = this;

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
        boolean ignoreTag=false;
        // The "ignoreTag" extra is optional. When it is absent the tag is handled as usual; when
        // it is true the screen closes without doing anything.
        Object ignoreTagObject=extras.get("ignoreTag");
        if(ignoreTagObject!=null){
            ignoreTag=(Boolean)ignoreTagObject;
        }
        if(ignoreTag){
            EventLog.add("Contains key");
            finish();
        }
        else if (session().isLoggedIn() == false || session().tagViewActive == true || session().getSettings().isLockAdminMode() == true) {
            finish();
        } else if (Session.isLocked()) {
            finish();
        } else {

            // The flag is claimed before the UI is built, so a tag read that arrives during setup
            // cannot open a second viewer.
            session().setTagViewActive(true);

            setContentView(R.layout.dialog_tag);
            TextView tv = (TextView) findViewById(R.id.activity_title_text);
            tv.setText(getText(R.string.tag_found_title));

            ListView lv = getListView();
            lv.setTextFilterEnabled(true);

            lv.setDivider(null);
            lv.setDividerHeight(0);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The adapters store the Visit or Alarm as the row view's tag. Any other
                    // value, including null, makes the click do nothing.
                    Object selectedObject = view.getTag();
                    if (selectedObject instanceof Visit) {
                        final Visit visit = (Visit) selectedObject;
                        // An already started visit is simply resumed as the active visit, with no
                        // auto-start or verification fields set.
                        if (visit.isStarted()) {
                            session().setActiveVisit(visit);
                            Intent newIntent = new Intent(NfcTagViewer.this, VisitActivity.class);

                            startActivity(newIntent);

                            session().setTagViewActive(false);

                            finish();
                        } else if (visit.description == "@@Unplanned") {
                            openUnplannedVisit(visit.consumer);
                        } else {
                            try {
                                // Lock info is loaded only when the consumer has none cached. It
                                // is read by server person id, converted to a vector and stored on
                                // the consumer, and the cursor is closed after conversion. If
                                // loading throws, the visit still opens.
                                if (visit.consumer.locks == null) {
                                    LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
                                    Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(visit.consumer.serverId);
                                    visit.consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
                                    if (lockInfoCursor != null) {
                                        lockInfoCursor.close();
                                    }
                                }
                            } catch (Exception ex) {
                            }
                            // The visit is flagged to auto-start and records RFID as its presence
                            // verification before it becomes the active visit.
                            visit.autoStart = true;
                            visit.presenceVerificationMethod = "RFID";
                            session().setActiveVisit(visit);
                            Intent newIntent = new Intent(NfcTagViewer.this, VisitActivity.class);
                            startActivity(newIntent);
                            session().setTagViewActive(false);

                            // The planned-activities vector is fetched before the handler removes
                            // the visit, and the visit is then appended to that vector.
                            Vector<PersonnelActivity> plannedActivities = session().getVisitHandler().getPlannedActivities();
                            session().getVisitHandler().removeFromPlannedActivities(visit);
                            plannedActivities.add(visit);
                            finish();
                        }
                    } else if (selectedObject instanceof Alarm) {
                        // The indeterminate dialog covers the synchronous lock lookup. It is
                        // dismissed just before finishing, on the path that completes without an
                        // exception.
                        ProgressDialog loadingDialog = ProgressDialog.show(NfcTagViewer.this, "",
                                getText(R.string.ALERT_LOADING_DATA), true);
                        try {
                            if (((Alarm) selectedObject).consumer.locks == null) {
                                LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
                                Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(((Alarm) selectedObject).consumer.serverId);
                                ((Alarm) selectedObject).consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
                                if (lockInfoCursor != null) {
                                    lockInfoCursor.close();
                                }
                            }

                            Intent alarmIntent = new Intent(NfcTagViewer.this, AlarmActivity.class);
                            ((Alarm)selectedObject).presenceVerificationMethod = "RFID";
                            session().setActiveAlarm((Alarm) selectedObject);
                            // AlarmActivity receives the "LoadAvikkelse" extra set to true on
                            // every route into it from this screen.
                            alarmIntent.putExtra("LoadAvikkelse", true);
                            startActivity(alarmIntent);
                            loadingDialog.dismiss();
                            finish();
                        } catch (Exception e) {
                            EventLog.add("HomeActivity:onItemClick:" + e.getMessage() + "\n\r" + e.getStackTrace());
                        }
                    }
                }
            });
        }
    }

    /**
     * Only ACTION_TECH_DISCOVERED is handled; any other action is logged and the screen closes.
     * Matching runs in order: the tag's RFID address, a consumer found through Nfc, monitored
     * alarms whose consumer has the same RFID, and then planned visits when Nfc finds no consumer.
     * The result either launches VisitActivity or AlarmActivity directly or fills the list through
     * populateListView.
     */
    void resolveIntent(Intent intent) {
        // Parse the intent
        String action = intent.getAction();
        ProgressDialog loadingDialog = null;
        // The loading dialog is shown only while the screen is visible. Later branches check
        // whether it exists and is showing before dismissing it.
        if (this.mActivityVisible) {
            loadingDialog = ProgressDialog.show(NfcTagViewer.this, "",
                    getText(R.string.ALERT_LOADING_DATA), true);
        }

        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

            // All RFID comparisons below lowercase both sides, so an address read as "04AB"
            // matches a stored "04ab".
            String rfidAddress = Nfc.getRfidAddress(intent);

            Nfc nfcEx = new Nfc(context, intent);
            ServiceConsumer consumer = nfcEx.GetServiceConsumer();
            Vector<Alarm> matchedAlarms = new Vector<Alarm>();
            // Alarms are matched only when alarm RFID is enabled and the app is in alarm mode;
            // otherwise matchedAlarms stays empty.
            if (session().getSettings().enableAlarmRFID == true && session().getSettings().isAlarmMode() == true) {
                try {
                    Vector<Alarm> alarmInfoList = session().getAlarmMonitor().getMonitoredAlarms(this);
                    if (alarmInfoList != null && alarmInfoList.size() > 0) {
                        for (Alarm alarm : alarmInfoList) {

                            if (alarm.consumer != null) {
                                //check if any other alarms are for this consumer
                                if (alarm.consumer.rfid != null && alarm.consumer.rfid.toLowerCase().equals(rfidAddress.toLowerCase())) {
                                    matchedAlarms.add(alarm);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }

            // The close button is wired on each resolve. It clears the tag-view flag before
            // finishing, so another tag can open the viewer later.
            Button closeButton = (Button) findViewById(R.id.close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session().setTagViewActive(false);
                    finish();
                }
            });


            // When Nfc finds no consumer, the planned visits are searched and the first visit
            // whose consumer's RFID matches supplies the consumer.
            if (consumer == null) {
                try {
                    Vector<PersonnelActivity> plannedActivities = session().getVisitHandler().getPlannedActivities();
                    if (plannedActivities != null && plannedActivities.size() > 0) {
                        for (PersonnelActivity activity : plannedActivities) {
                            if (activity instanceof Visit) {
                                Visit visit = (Visit) activity;
                                //check if a planned visit is for this tag
                                if (visit.consumer != null && visit.consumer.rfid != null && visit.consumer.rfid.toLowerCase().equals(rfidAddress.toLowerCase())) {
                                    consumer = visit.consumer;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }

                // With still no consumer, the not-found message with the address is shown and only
                // the matched alarms are listed. infoAdded is set first, so populateListView keeps
                // the screen open even when there are no alarms to list.
                if (consumer == null) {
                    TextView tv = (TextView) findViewById(R.id.activity_info_text);
                    infoAdded = true;
                    tv.setText(getText(R.string.tag_not_found) + " " + rfidAddress);
                    EventLog.add("Couldn't find a consumer with rfid address: " + rfidAddress);

                    Vector<Visit> empty = new Vector<Visit>();
                    populateListView(empty, matchedAlarms, getString(R.string.what_do_you_want_to_do));
                } else {

                    // Exactly one matching alarm opens AlarmActivity directly with RFID
                    // verification. More than one matching alarm is listed so the user can choose.
                    if (matchedAlarms.size() == 1) {
                        Alarm matchedAlarm = matchedAlarms.firstElement();
                        if (matchedAlarm != null) {
                            ProgressDialog newDialog = ProgressDialog.show(NfcTagViewer.this, "",
                                    getText(R.string.ALERT_LOADING_DATA), true);
                            try {
                                //check if lockinfo is added
                                if (matchedAlarm.consumer.locks == null) {
                                    LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
                                    Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(matchedAlarm.consumer.serverId);
                                    matchedAlarms.firstElement().consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
                                    if (lockInfoCursor != null) {
                                        lockInfoCursor.close();
                                    }
                                }

                                Intent alarmIntent = new Intent(NfcTagViewer.this, AlarmActivity.class);
                                matchedAlarm.presenceVerificationMethod = "RFID";
                                session().setActiveAlarm(matchedAlarm);
                                alarmIntent.putExtra("LoadAvikkelse", true);
                                startActivity(alarmIntent);

                                newDialog.dismiss();
                                finish();
                            } catch (Exception ex) {
                            }
                        }
                    }
                    if (matchedAlarms.size() > 1) {
                        populateListView(null, matchedAlarms, getString(R.string.what_do_you_want_to_do));
                    }
                }
            }


            // For a known consumer, the visits stored locally for that consumer are loaded and
            // checked.
            if (consumer != null) {
                VisitStorage vs = new VisitStorage(context);

                EventLog.add("Found  " + consumer.firstName + " " + consumer.lastName + " RFID:" + rfidAddress);
                Vector<Visit> visits = vs.getVisitsForConsumer(consumer);
                Vector<Visit> startedVisits = new Vector<Visit>();

                for (Visit visit : visits) {
                    if (visit.isStarted() == false) {
                        // performedServices is reset to null on each unstarted visit before it is
                        // listed.
                        visit.performedServices = null;
                    }

                    // The first started visit gets its lock info loaded. If alarm RFID is enabled
                    // and alarms matched, the visit is kept and the loop stops so the user can
                    // choose between ending it and handling an alarm. Otherwise the visit opens
                    // directly and resolveIntent returns.
                    if (visit.isStarted()) {
                        EventLog.add("Found a started visit");
                        visit.autoStart = true;
                        visit.presenceVerificationMethod = "RFID";
                        {
                            if (visit.consumer.locks == null) {
                                LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
                                Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(visit.consumer.serverId);
                                visit.consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
                                if (lockInfoCursor != null) {
                                    lockInfoCursor.close();
                                }
                            }

                            if (session().getSettings().enableAlarmRFID == true) {
                                if (matchedAlarms.size() > 0) {
                                    startedVisits.add(visit);
                                    break;
                                } else {
                                    session().setActiveVisit(visit);
                                    Intent newIntent = new Intent(NfcTagViewer.this, VisitActivity.class);
                                    startActivity(newIntent);
                                    session().setTagViewActive(false);
                                    finish();
                                    return;
                                }
                            } else {
                                session().setActiveVisit(visit);
                                Intent newIntent = new Intent(NfcTagViewer.this, VisitActivity.class);
                                startActivity(newIntent);
                                session().setTagViewActive(false);
                                finish();
                                return;
                            }
                        }
                    }
                }
                // When a started visit competes with matched alarms, all the consumer's visits are
                // listed under the end-visit heading beside the alarms, and processing stops.
                if (session().getSettings().enableAlarmRFID == true && startedVisits.size() > 0) {
                    loadingDialog.dismiss();
                    populateListView(visits, matchedAlarms, getString(R.string.end_visit));
                    return;
                }


                // In action mode a placeholder visit with the marker description is appended.
                // Clicking it leads to openUnplannedVisit.
                if (session().getSettings().isActionMode()) {
                    Visit unplannedVisit = new Visit();
                    unplannedVisit.description = "@@Unplanned";
                    unplannedVisit.consumer = consumer;
                    visits.add(unplannedVisit);
                }

                // Because the action-mode placeholder makes visits non-empty, this direct jump to
                // the single alarm can only happen outside action mode and when the consumer has
                // no stored visits.
                if (visits.size() == 0 && matchedAlarms.size() == 1) {
                    if (matchedAlarms.size() == 1) {
                        Alarm matchedAlarm = matchedAlarms.firstElement();
                        if (matchedAlarm != null) {
                            ProgressDialog newDialog = ProgressDialog.show(NfcTagViewer.this, "",
                                    getText(R.string.ALERT_LOADING_DATA), true);
                            try {
                                //check if lockinfo is added
                                if (matchedAlarm.consumer.locks == null) {
                                    LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
                                    Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(matchedAlarm.consumer.serverId);
                                    matchedAlarms.firstElement().consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
                                    if (lockInfoCursor != null) {
                                        lockInfoCursor.close();
                                    }
                                }

                                Intent alarmIntent = new Intent(NfcTagViewer.this, AlarmActivity.class);
                                matchedAlarm.presenceVerificationMethod = "RFID";
                                session().setActiveAlarm(matchedAlarm);
                                alarmIntent.putExtra("LoadAvikkelse", true);
                                startActivity(alarmIntent);

                                newDialog.dismiss();
                                finish();
                            } catch (Exception ex) {

                            }
                        }
                    }
                }

                // The dialog is dismissed before the list is built, so it does not cover the
                // choices.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Unstarted visits are listed under the start-visit heading. If both the visits
                // and the alarms are empty, populateListView closes the screen.
                populateListView(visits, matchedAlarms, getString(R.string.button_start_visit));

            } else {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        } else {
            // Intents that do not come from a discovered tag are logged and the screen closes.
            Log.e(TAG, "Unknown intent " + intent);
            finish();
            return;
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent is only stored here. The onResume that follows passes it to
        // resolveIntent.
        setIntent(intent);
    }


    /**
     * The alarm section is added before the visit section. The info line names the consumer of the
     * first item in whichever non-empty section comes first, unless a message was already shown.
     * For example, with null visits, an empty alarm vector and no message yet, infoAdded stays
     * false and the screen finishes instead of showing an empty list.
     */
    public void populateListView(Vector<Visit> visits, Vector<Alarm> alarms, String visitdesc) {
        SeparatedListAdapter adapter = new SeparatedListAdapter(this);
        if (alarms != null && alarms.size() > 0) {
            adapter.addSection(getString(R.string.acknowledge_alarm), new AlarmAdapter(context, R.layout.simple_list_item, alarms));
            // The tag-not-found path sets infoAdded beforehand, so its message is not replaced by
            // a consumer name here.
            if (!infoAdded) {
                ServiceConsumer consumer = alarms.get(0).consumer;
                String infoString = getString(R.string.tag_the_tag_for) + " " + consumer.firstName + " " + consumer.lastName + " " + getString(R.string.tag_was_found);
                EventLog.add(infoString);
                TextView tv = (TextView) findViewById(R.id.activity_info_text);
                tv.setText(infoString);
                infoAdded = true;
            }
        }
        if (visits != null && visits.size() > 0) {
            adapter.addSection(visitdesc, new VisitAdapter(context, R.layout.simple_list_item, visits));
            if (!infoAdded) {
                ServiceConsumer consumer = visits.get(0).consumer;
                String infoString = getString(R.string.tag_the_tag_for) + " " + consumer.firstName + " " + consumer.lastName + " " + getString(R.string.tag_was_found);
                EventLog.add(infoString);
                TextView tv = (TextView) findViewById(R.id.activity_info_text);
                tv.setText(infoString);
                infoAdded = true;
            }
        }
        // infoAdded is reset on both branches, so each call starts fresh.
        if (infoAdded) {
            infoAdded = false;
            setListAdapter(adapter);
        } else {
            infoAdded = false;
            finish();
        }
    }


    /**
     * Builds a new visit for the consumer, flagged to auto-start with RFID verification and the
     * localized unplanned-visit title. It loads the consumer's lock info if none is cached, makes
     * the visit active and opens VisitActivity. The tag-view flag is left for onStop to clear.
     */
    protected void openUnplannedVisit(ServiceConsumer consumer) {

        Intent newIntent = new Intent(this, VisitActivity.class);

        Visit visit = new Visit();
        visit.consumer = consumer;
        visit.autoStart = true;
        visit.name = getText(R.string.title_unplanned_visit).toString();
        visit.presenceVerificationMethod = "RFID";
        //check if lockinfo is added
        if (visit.consumer.locks == null) {
            LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
            Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(visit.consumer.serverId);
            visit.consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
            if (lockInfoCursor != null) {
                lockInfoCursor.close();
            }

        }

        session().setActiveVisit(visit);

        startActivity(newIntent);

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A long press of the menu key is reported as handled; every other key keeps the default
        // result.
        boolean result = super.onKeyDown(keyCode, event);
        if (keyCode == android.view.KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            result = true;
        }

        return result;
    }

    /**
     * Rows are the plain TextView from simple_list_item. Each row's tag holds its Visit so the
     * click handler can find it again.
     */
    private static class VisitAdapter<T extends Visit> extends ArrayAdapter<T> {

        /**
         * The same vector passed to the superclass, read by position in getView.
         */
        private Vector<T> items;

        public VisitAdapter(Context context, int textViewResourceId,
                            Vector<T> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.simple_list_item, null);
            }

            Visit visit = items.get(position);
            if (visit != null) {
                // The cast relies on the root of simple_list_item being a TextView.
                TextView tt = (TextView) v;
                if (tt != null) {
                    // The placeholder appended in action mode is recognised by the marker
                    // description and shows the unplanned-visit title instead of a time.
                    if (visit.description == "@@Unplanned") {

                        tt.setText(R.string.title_unplanned_visit);
                        tt.setTag(visit);

                    } else if (visit.status != 3) {
                        // Text is the formatted start time followed by the visit name, and the
                        // visit is attached as the tag for the click handler.
                        tt.setText(CalendarUtil.getFormatTime(visit.getStartTime()) + " " + visit.name);
                        tt.setTag(visit);
                    }
                }
            }
            return v;
        }
    }

    /**
     * Renders the matched alarms as single-text rows, tagging each with its Alarm. Rows for alarms
     * whose status is "Completed" are given no text or tag.
     */
    private class AlarmAdapter extends ArrayAdapter<Alarm> {


        private Vector<Alarm> items;

        public AlarmAdapter(Context context, int textViewResourceId,
                            Vector<Alarm> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.simple_list_item, null);
            }

            Alarm o = items.get(position);
            if (o != null) {
                TextView tt = (TextView) v;
                if (tt != null) {
                    if (!"Completed".equals(o.status)) {

                        String addressOrGide = "";

                        // The consumer's name is used only when it has more than one character;
                        // for example, a one-letter name falls back to the alarm code.
                        if (o.consumer.getName() != null && o.consumer.getName().length() > 1) {
                            addressOrGide = o.consumer.getName();
                        } else {
                            addressOrGide = o.alarmCode;

                        }

                        // The row shows the alarm's registration time, formatted by CalendarUtil,
                        // followed by the chosen name or code.
                        tt.setText(CalendarUtil.getFormatTime(o.getTimeRegistered()) + " "
                                + addressOrGide);
                        tt.setTag(o);

                    }

                }

            }
            return v;
        }
    }
}
