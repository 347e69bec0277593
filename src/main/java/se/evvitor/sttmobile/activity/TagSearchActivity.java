/*
 * Lets a logged-in user look up a Bluetooth tag and open the matching visit. onStart shows a
 * progress dialog and starts an SttLockSearcher; its callback maps the found address to a
 * ServiceConsumer through PersonInfoStorage or the session's planned activities. Depending on the
 * session's active visit, it then either opens VisitActivity directly or lists the consumer's
 * visits plus an "@@Unplanned" placeholder row. Picking a row sets the session's active visit,
 * opens VisitActivity and finishes. The fields address, visits, searchDialog and the two mBTdevice
 * values are written by the search callback and read by the list click handlers.
 */
package se.evvitor.sttmobile.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.storage.VisitStorage;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.SeparatedListAdapter;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.visit.Visit;
import se.jalrizo.mobile.lock.SttLockSearcher;

public class TagSearchActivity extends SttMobileListActivity {

    static final int PROGRESS_DIALOG = 0;
    static final int PROGRESS_DONE = 1;
    public static final String TAG_SEARCH_ACTIVITY = "tagsearchActivity";

    String address;
    /**
     * Filled in once a search reports an address, then copied onto every visit that this activity
     * starts, so rows clicked later carry the battery status of the last successful search.
     */
    private String mBTdeviceBatteryStatus = null;
    private String mBTdeviceAddress = null;
    /**
     * Replaced by each search; the list adapter is built on this vector, and the placeholder row
     * is appended to it before display.
     */
    Vector<Visit> visits;
    ProgressDialog searchDialog = null;


    private Context context;
    private NfcIntentHandler nfc;

    /**
     * Foreground NFC dispatch is turned off here unconditionally and turned on again only in
     * onResume, so tags are caught here only while this screen is visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventLog.add("TagSearchActivity Notvisible");
        nfc.disableForeground();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventLog.add("TagSearchActivity Visible");
        // Kolla om användaren är inloggad
        if (!session().isLoggedIn()) {
            // Starta login aktiviteten
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            // Finish this activity
            finish();
        } else {
            nfc.enableForeground();
        }
    }
    
   
   
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before anything else in onCreate because onResume and onPause, which always
        // follow, call into it.
        nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_NFC_TAG_VIEWER);
        
        context = this;

        setContentView(R.layout.dialog_tag);
        TextView tv = (TextView) findViewById(R.id.activity_title_text);
        tv.setText(getText(R.string.tag_found_title));

        // Hitta und aktivitietn med listan
        ListView lv = getListView();
        // Dividers are removed because the SeparatedListAdapter supplies its own section headers
        // between groups.
        lv.setTextFilterEnabled(true);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Get the item that was clicked
                Object o = view.getTag();
                if (o instanceof Visit) {
                    Visit visit = (Visit) o;
                    // The placeholder row built in searchTag carries this same literal in
                    // description, which is how it is told apart from stored visits; it is routed
                    // to openUnplannedVisit instead.
                    if (visit.description == "@@Unplanned") {
                        openUnplannedVisit(visit.consumer);
                    } else {
                        // Starta visningen av personen.
                        Intent intent = new Intent(TagSearchActivity.this, VisitActivity.class);
                        // The visit is marked for automatic start with the tag as presence proof,
                        // plus the battery status and address from the last search.
                        visit.autoStart = true;
                        visit.presenceVerificationMethod = "STT-BT-TAG";
                        visit.btDeviceBatteryStatus = mBTdeviceBatteryStatus;
                        visit.btDeviceAddress = mBTdeviceAddress;
                        // set locks
                        if (visit.consumer.locks == null) {
                            LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
                            Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(visit.consumer.serverId);
                            visit.consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
                            if (lockInfoCursor != null) {
                                lockInfoCursor.close();
                            }
                        }

                        // Set the current visit to enable sending it to other activities.
                        session().setActiveVisit(visit);
                        // With CLEAR_TOP and SINGLE_TOP, an existing VisitActivity on the back
                        // stack is brought forward with activities above it removed and receives
                        // this intent, instead of a second instance being created.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra(TAG_SEARCH_ACTIVITY, true);
                        startActivity(intent);

                        // The chosen visit is removed through the visit handler and then appended
                        // to the vector fetched just before, which moves it to the end of the
                        // planned list.
                        Vector<PersonnelActivity> plannedActivities = session().getVisitHandler().getPlannedActivities();

                        session().getVisitHandler().removeFromPlannedActivities(visit);
                        plannedActivities.add(visit);
                        finish();
                    }

                }

            }
        });

        Button closeButton = (Button) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the session's tag-view flag before closing so the session no longer
                // treats this screen as open.
                session().setTagViewActive(false);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs in onStart, so each time the activity becomes visible again a fresh search starts
        // and any earlier dialog is replaced.
        searchTag();
    }

    /**
     * Builds a new adapter per call. An empty vector yields an adapter with no sections, which
     * clears the list while leaving the info text as the caller set it.
     */
    public void populateListView(Vector<Visit> visits) {

        SeparatedListAdapter adapter = new SeparatedListAdapter(this);
        if (visits.size() > 0) {
            adapter.addSection(getString(R.string.what_do_you_want_to_do), new VisitAdapter(context, R.layout.simple_list_item, visits));

            // Every visit passed here comes from getVisitsForConsumer for one consumer plus a
            // placeholder for that same consumer, so the first entry's consumer names the whole
            // list.
            ServiceConsumer sc = visits.get(0).consumer;
            String s = getString(R.string.tag_the_tag_for) + " " + sc.firstName + " " + sc.lastName
                    + " " + getString(R.string.tag_was_found);
            EventLog.add(s);
            TextView tv = (TextView) findViewById(R.id.activity_info_text);
            tv.setText(s);
        }
        setListAdapter(adapter);
    }


    /**
     * Renders each visit as one line of text and stores the Visit in the view's tag so the click
     * listener can recover it.
     */
    private static class VisitAdapter<T extends Visit> extends ArrayAdapter<T> {
        private Vector<T> items;

        public VisitAdapter(Context context, int textViewResourceId, Vector<T> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi =
                        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The inflated root of simple_list_item is cast straight to TextView below, so
                // that layout must be a single TextView.
                v = vi.inflate(R.layout.simple_list_item, null);
            }
            Visit visit = items.get(position);
            if (visit != null) {
                TextView tt = (TextView) v;
                if (tt != null) {
                    // The placeholder row shows the fixed unplanned-visit title; other visits show
                    // start time and name, for example a 09:30 start and name "Morning care" gives
                    // "09:30 Morning care" if CalendarUtil formats hours and minutes that way.
                    if (visit.description == "@@Unplanned") {
                        tt.setText(R.string.title_unplanned_visit);
                        tt.setTag(visit);
                    } else {
                        // Status 3 is the one status for which this method sets neither text nor
                        // tag, so no Visit tag is attached by this call for such a row.
                        if (visit.status != 3) {
                            tt.setText(CalendarUtil.getFormatTime(visit.getStartTime()) + " "
                                    + visit.name);
                            tt.setTag(visit);
                        }
                    }
                }

            }
            return v;
        }
    }

    /**
     * Builds a new Visit in memory for the given consumer rather than loading one from
     * VisitStorage, marks it for automatic start with the last tag's data, loads locks if needed,
     * makes it the active visit and replaces this screen with VisitActivity.
     */
    protected void openUnplannedVisit(ServiceConsumer pi) {

        // Starta visningen av personen.
        Intent intent = new Intent(this, VisitActivity.class);
        Visit visit = new Visit();
        visit.consumer = pi;
        visit.autoStart = true;
        visit.name = getText(R.string.title_unplanned_visit).toString();
        visit.presenceVerificationMethod = "STT-BT-TAG";
        visit.btDeviceBatteryStatus = mBTdeviceBatteryStatus;
        visit.btDeviceAddress = mBTdeviceAddress;
        // set locks
        if (visit.consumer.locks == null) {
            LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
            Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(visit.consumer.serverId);
            visit.consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
            if (lockInfoCursor != null) {
                lockInfoCursor.close();
            }
        }
        session().setActiveVisit(visit);
        // Unlike the other launches of VisitActivity here, this intent carries neither the
        // TAG_SEARCH_ACTIVITY extra nor the CLEAR_TOP and SINGLE_TOP flags.
        startActivity(intent);
        finish();
    }

    /**
     * Söker efter tag och startar om nödvändigt.
     * Närvarokontrollen sköts här.
     */
    private void searchTag() {

        // A dialog left from an earlier search is closed first; dismiss failures are ignored
        // because the dialog's window may no longer be attached.
        if (searchDialog != null) {
            if (searchDialog.isShowing()) {
                try {
                    searchDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
            searchDialog = null;
        }

        // Indeterminate and with an empty title; it stays up until the search callback dismisses
        // it.
        searchDialog = ProgressDialog.show(this, "", getText(R.string.ALERT_SEARCHING_TAG), true);

        SttLockSearcher sls = new SttLockSearcher();
        // The callback UI changes, such as text, list and dialog, are posted with runOnUiThread,
        // while session updates, storage queries, startActivity and finish run directly in the
        // callback.
        sls.searchForTag(getApplicationContext(), new SttLockSearcher.LockSearchCallback() {

            @Override
            public void onSearchFinished(Vector<Visit> w) {

                PersonInfoStorage pis = new PersonInfoStorage(context);
                // address is a field and is set again on every search, so if this search reports
                // no address, it is treated as not found.
                if (sls.getBTAddress() != null)
                    address = sls.getBTAddress().toLowerCase();
                else
                    address = null;
                // With no address the info text reports not found. A started active visit whose
                // consumer has an rfid loses autoStart, because equals(null) is always false: rfid
                // "ab12" and address null turn autoStart off, while rfid null leaves it as is.
                if (address == null) {
                    // Not found
                    setTextView(R.id.activity_info_text, getString(R.string.tag_not_found_title));
                    Visit activeVisit = session().getActiveVisit();
                    if (activeVisit != null && activeVisit.isStarted()) {
                        if (activeVisit.consumer.rfid == null || activeVisit.consumer.rfid.toLowerCase().equals(address)) {
                            // Nothing to change
                        } else {
                            activeVisit.autoStart = false;
                        }
                    }
                } else {
                    // Addresses are lowercased before lookup and every rfid comparison below
                    // lowercases the rfid, so matching ignores case: rfid "AB:CD" matches address
                    // "ab:cd".
                    Cursor c1 = pis.getPersonInfoCursorByRfid(address);
                    ServiceConsumer sc = PersonInfoStorage.getPersonInfoFromCursor(c1);
                    c1.close();
                    mBTdeviceBatteryStatus = sls.getBTBatteryStatus();
                    mBTdeviceAddress = address;
                    if (sc == null) {
                        EventLog.add("No lock found in db try to find in planend activitis");
                        // Kolla i planerade aktiviteter
                        try {
                            Vector<PersonnelActivity> plannedActivities = session().getVisitHandler().getPlannedActivities();
                            if (plannedActivities != null && plannedActivities.size() > 0) {
                                for (PersonnelActivity pa : plannedActivities) {
                                    if (pa instanceof Visit) {
                                        Visit v = (Visit) pa;
                                        if (v.consumer != null && v.consumer.rfid != null) {
                                            if (v.consumer.rfid.toLowerCase().equals(address)) {
                                                sc = v.consumer;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e1) {
                        }

                        // Still no consumer: the info text shows the not-found message followed by
                        // the address and the list is emptied.
                        if (sc == null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    String s = getText(R.string.tag_not_found) + " " + address;
                                    setTextView(R.id.activity_info_text, s);
                                    EventLog.add("Couldn't find a consumer with rfid address: " + address);
                                    visits = new Vector<Visit>();
                                    populateListView(visits);
                                }
                            });
                        }
                    }

                    if (sc != null) {
                        VisitStorage vs = new VisitStorage(context);

                        EventLog.add("Found  " + sc.firstName + " " + sc.lastName + " rfid: " + address);
                        Visit activeVisit = session().getActiveVisit();
                        // A visit already started takes priority over the found consumer. It is
                        // reopened whether or not the tag belongs to it, with autoStart true only
                        // if its rfid is null or equals the address.
                        if (activeVisit != null && activeVisit.isStarted()) {
                            EventLog.add("TagSearchActivity: Active visit found - doing nothing");
                            // kan vara samma
                            if (activeVisit.consumer.rfid == null || activeVisit.consumer.rfid.toLowerCase().equals(address)) {
                                activeVisit.autoStart = true;
                            } else {
                                // Borde inte komma hit
                                activeVisit.autoStart = false;
                            }

                            // save battery status
                            activeVisit.presenceVerificationMethod = "STT-BT-TAG";
                            activeVisit.btDeviceBatteryStatus = mBTdeviceBatteryStatus;
                            session().setActiveVisit(activeVisit);
                            Intent intent2 = new Intent(TagSearchActivity.this, VisitActivity.class);
                            intent2.putExtra(TAG_SEARCH_ACTIVITY, true);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent2);
                            session().setTagViewActive(false);
                            if (searchDialog != null && searchDialog.isShowing()) {
                                searchDialog.dismiss();
                            }
                            finish();
                        } else {

                            if (activeVisit == null) {
                                // No active visit: the consumer's stored visits are loaded.
                                // Performed services are cleared on each unstarted visit, and the
                                // first started one found is opened at once.
                                visits = vs.getVisitsForConsumer(sc);
                                // Kolla om det finns ett besök som är startat.
                                for (Visit v : visits) {
                                    if (!v.isStarted()) {
                                        // Clear performed services of visits not yet started
                                        v.performedServices = null;
                                    }
                                    if (v.isStarted()) {
                                        EventLog.add("Found a started visit");
                                        v.autoStart = true;

                                        v.presenceVerificationMethod = "STT-BT-TAG";
                                        v.btDeviceBatteryStatus = mBTdeviceBatteryStatus;
                                        // set locks
                                        if (v.consumer.locks == null) {
                                            LockInfoStorage lis = new LockInfoStorage(getApplicationContext());
                                            Cursor lockInfoCursor = lis.getLockInfoByServerPersonId(v.consumer.serverId);
                                            v.consumer.locks = LockInfoStorage.getVectorLockInfoFromCursor(lockInfoCursor);
                                            if (lockInfoCursor != null) {
                                                lockInfoCursor.close();
                                            }
                                        }

                                        session().setActiveVisit(v);
                                        Intent i = new Intent(getApplicationContext(), VisitActivity.class);
                                        i.putExtra(TAG_SEARCH_ACTIVITY, true);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(i);
                                        session().setTagViewActive(false);
                                        if (searchDialog != null && searchDialog.isShowing()) {
                                            searchDialog.dismiss();
                                        }
                                        finish();
                                        // Returning here skips the dismiss posted at the end of
                                        // onSearchFinished, so the dialog is closed just above
                                        // instead.
                                        return;
                                    }
                                }
                                // No visit was started, so a placeholder marked "@@Unplanned" is
                                // appended and the list shows the stored visits plus an
                                // unplanned-visit choice.
                                Visit v = new Visit();
                                v.description = "@@Unplanned";
                                v.consumer = sc;
                                visits.add(v);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        populateListView(visits);
                                    }
                                });

                            } else {

                                // An active visit that is not started is opened only when its
                                // consumer's rfid is present and matches the address. An rfid of
                                // null or a different tag leads to the not-found message with an
                                // empty list, even though a consumer was found.
                                if (activeVisit.consumer.rfid != null && activeVisit.consumer.rfid.toLowerCase().equals(address)) {
                                    activeVisit.autoStart = true;
                                    activeVisit.presenceVerificationMethod = "STT-BT-TAG";
                                    activeVisit.btDeviceBatteryStatus = mBTdeviceBatteryStatus;
                                    session().setActiveVisit(activeVisit);
                                    Intent intent2 = new Intent(TagSearchActivity.this, VisitActivity.class);
                                    intent2.putExtra(TAG_SEARCH_ACTIVITY, true);
                                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent2);
                                    session().setTagViewActive(false);
                                    if (searchDialog != null && searchDialog.isShowing()) {
                                        searchDialog.dismiss();
                                    }
                                    finish();
                                } else {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            CharSequence s = getText(R.string.tag_not_found_title);
                                            setTextView(R.id.activity_info_text, s);
                                            EventLog.add("Couldn't find a consumer with rfid address: " + address);
                                            visits = new Vector<Visit>();
                                            populateListView(visits);
                                        }
                                    });

                                }
                            }
                        }
                    }
                }

                // Runs after every branch of onSearchFinished except the early return,
                // guaranteeing the progress dialog closes whether or not a consumer was found.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (searchDialog != null && searchDialog.isShowing()) {
                            try {
                                searchDialog.dismiss();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
            }

            @Override
            public void onSearchFailed() {
                Visit activeVisit = session().getActiveVisit();
                if (activeVisit != null && activeVisit.isStarted()) {
                    activeVisit.autoStart = false;
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (searchDialog != null && searchDialog.isShowing()) {
                            searchDialog.dismiss();
                        }
                    }
                });
            }

            // Converts msg to a String before posting it to the UI thread. A null msg and a
            // missing view are both skipped silently.
            private void setTextView(int id, CharSequence msg) {
                if (msg != null) {
                    final String text = msg.toString();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            TextView tv = (TextView) findViewById(id);
                            if (tv != null) {
                                tv.setText(text);
                            }
                        }
                    });
                }
            }
        }, session());
    }

}
