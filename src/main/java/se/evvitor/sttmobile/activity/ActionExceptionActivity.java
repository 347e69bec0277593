/*
 * Lets a logged-in user pick why a visit action is an exception and returns the choice to the
 * caller through setResult. A single tab lists the session's missed-visit exception items plus one
 * extra entry whose id and text are the actionexception string. Tapping a listed item returns its
 * id as VisitExceptionGuid and its text as noteInfo. Tapping the extra entry opens a dialog for a
 * free-text reason, which is returned as noteInfo alone. Back returns RESULT_CANCELED, and a
 * logged-out resume goes to LoginActivity instead.
 */
package se.evvitor.sttmobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.data.TesListItem;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.tag.NfcIntentHandler;

public class ActionExceptionActivity extends SttMobileTabActivity {

    /**
     * Created in onCreate; onResume and onPause toggle its foreground dispatch, so it must exist
     * before the first resume.
     */
    private NfcIntentHandler nfc;

    /**
     * Dialog ids for showDialog and onCreateDialog: the free-text reason entry, and the prompt
     * shown when that entry is submitted empty.
     */
    private static final int DIALOG_EXCEPTION_RESON = 1;
    private static final int DIALOG_MISSING_REASON = 2;

    @Override
    public void onPause() {
        super.onPause();
        EventLog.add("ActionExceptionActivity Notvisible");
        nfc.disableForeground();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventLog.add("ActionExceptionActivity Visible");
        // Without a login the screen is replaced by LoginActivity and foreground NFC dispatch is
        // not enabled.
        if (!session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            nfc.enableForeground();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_NFC_TAG_VIEWER);
        setContentView(R.layout.visit_exception);
        final TabHost mTabHost = getTabHost();

        mTabHost.addTab(mTabHost.newTabSpec(getText(R.string.exception_reason).toString())
                .setIndicator(getText(R.string.exception_reason)).setContent(R.id.missed_exceptions_list));

        // Fill the list of missed visit exceptions, plus a free-text entry
        final Vector<TesListItem> tesItems = new Vector<TesListItem>();

        final Vector<TesListItem> tesItems1 = session().getVisitHandler().getVisitExceptionMissed();
        // The vector is cloned so that appending the free-text entry does not add it to the vector
        // held by the visit handler.
        final Vector<TesListItem> newtesItems1 = (Vector<TesListItem>) tesItems1.clone();

        // The extra entry is recognised later by comparing its text with this same string, so any
        // item whose text equals it also opens the reason dialog.
        final TesListItem item = new TesListItem();
        item.itemId = getString(R.string.actionexception);
        item.itemText = getString(R.string.actionexception);
        newtesItems1.add(item);

        final ListView lv1 = (ListView) findViewById(R.id.missed_exceptions_list);
        lv1.setAdapter(new TesListItemAdapter(this, R.layout.simple_list_item, newtesItems1));
        mTabHost.setCurrentTab(0);
        final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The adapter tags each row with its item, so the tag rather than the position
                // identifies the choice.
                final TesListItem item = (TesListItem) view.getTag();
                if (item.itemText.equals(getString(R.string.actionexception))) {
                    showDialog(DIALOG_EXCEPTION_RESON);
                } else {
                    // The result intent carries the exception guid and its text back to the caller
                    // before this screen finishes.
                    final Intent intent = new Intent(ActionExceptionActivity.this, VisitActivity.class);
                    intent.putExtra("VisitExceptionGuid", item.itemId);
                    intent.putExtra("noteInfo", item.itemText);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        };

        lv1.setOnItemClickListener(clickListener);

        // Restyles the tab indicators; it must run after the tab is added because it only touches
        // existing children.
        ActivityUtil.changeTabWidgetStyle(getTabWidget());
    }

    @Override
    public void onBackPressed() {

        // Back always reports RESULT_CANCELED, and the intent carries no extras.
        final Intent intent = new Intent(ActionExceptionActivity.this, VisitActivity.class);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Renders each item's text in a simple_list_item row and tags the row with the item, which the
     * click listener reads back.
     */
    private static class TesListItemAdapter extends ArrayAdapter<TesListItem> {

        private final Vector<TesListItem> items;

        public TesListItemAdapter(final Context context, final int textViewResourceId, final Vector<TesListItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Reuses the recycled row when one is given; the inflated view is cast straight to
            // TextView, so simple_list_item must have a TextView root.
            View v = convertView;

            if (v == null) {
                final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.simple_list_item, null);
            }
            final TesListItem o = items.get(position);
            if (o != null) {
                v.setTag(o);
                final TextView tt = (TextView) v;

                tt.setText(o.itemText);
                tt.setTag(o);
            }
            return v;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Each id builds its own dialog; an unknown id returns null.
        Dialog dialog = null;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case DIALOG_EXCEPTION_RESON:
            final LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.action_reason, null);
            // The negative button is labelled OK and validates the input, while the positive
            // button is labelled cancel and only lets the dialog close.
            dialog = new AlertDialog.Builder(this).setTitle(getText(R.string.explain_exception)).setView(textEntryView)
                    .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int whichButton) {

                            final EditText editText = (EditText) textEntryView.findViewById(R.id.reson_edit);
                            final String resonString = editText.getText().toString();

                            final Intent intent = new Intent(ActionExceptionActivity.this, VisitActivity.class);
                            // An empty reason keeps the activity open and shows the missing-reason
                            // prompt; a non-empty one is returned as noteInfo with no
                            // VisitExceptionGuid.
                            if (!TextUtils.isEmpty(resonString)) {
                                intent.putExtra("noteInfo", resonString);
                                setResult(RESULT_OK, intent);
                                dialog.dismiss();
                                finish();
                            } else {
                                showDialog(DIALOG_MISSING_REASON);
                            }

                        }
                    }).setPositiveButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                        }
                    }).create();
            break;

        case DIALOG_MISSING_REASON:
            // Confirming this prompt reopens the reason entry, so the user loops until a non-empty
            // reason is given or the entry is cancelled.
            builder.setMessage(getText(R.string.explain_exception)).setCancelable(true)
                    .setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            showDialog(DIALOG_EXCEPTION_RESON);
                        }
                    });
            dialog = builder.create();
            break;
        }
        return dialog;
    }
}
