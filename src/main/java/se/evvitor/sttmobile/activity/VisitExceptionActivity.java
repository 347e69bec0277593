/*
 * Shows two tabbed lists of visit exceptions, cancelled and missed, taken from the session's visit
 * handler, and returns the chosen exception's id to the calling activity as a result. One click
 * listener serves both lists and reads the clicked TesListItem from the row tag that
 * TesListItemAdapter sets. It either finishes at once with RESULT_OK or, when exception notes are
 * enabled in settings, first opens a dialog whose OK button adds a free-text reason. NFC
 * foreground dispatch is enabled in onResume only when the session is logged in, and disabled in
 * onPause.
 */
package se.evvitor.sttmobile.activity;

import android.app.Activity;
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
import android.widget.AdapterView.OnItemClickListener;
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

public class VisitExceptionActivity extends SttMobileTabActivity {
	
	/**
	 * Id of the exception clicked last, set before the reason dialog is shown so that the dialog's
	 * OK handler can put it in the result; the dialog has no other reference to the clicked item.
	 */
	private String mException;
	/**
	 * Dialog ids that are passed to showDialog and switched on in onCreateDialog; the click
	 * listener in this class only ever requests the reason dialog.
	 */
	private static final int DIALOG_MISSING_REASON = 0;
	private static final int DIALOG_EXCEPTION_RESON = 1;
    private NfcIntentHandler         nfc;
	
    @Override	
	public void onPause() {
		super.onPause();
		EventLog.add("VisitExceptionActivity Notvisible");
		// Pairs with enableForeground in onResume, so NFC tags are only dispatched to this
		// activity while it is visible.
		nfc.disableForeground();
	
	}
    
	@Override
	public void onResume() {
		super.onResume();
		EventLog.add("VisitExceptionActivity Visible");
        // When the session is no longer logged in, the login screen is started and this activity
        // finishes without enabling NFC foreground dispatch.
        if (!session().isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            nfc.enableForeground();
        }
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler must exist before onResume and onPause run, because both of them call it
		// without a null check.
		nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_NFC_TAG_VIEWER);
		setContentView(R.layout.visit_exception);
		

        // The order in which tabs are added fixes their index: tab 0 is the cancelled list, and
        // setCurrentTab(0) below selects it.
        final TabHost mTabHost = getTabHost();
        mTabHost.addTab(mTabHost.newTabSpec(getText(R.string.tab_canceled_exceptions).toString()).
                setIndicator(getText(R.string.tab_canceled_exceptions)).setContent(R.id.canceled_exceptions_list));
        mTabHost.addTab(mTabHost.newTabSpec(getText(R.string.tab_missed_exceptions).toString()).
                setIndicator(getText(R.string.tab_missed_exceptions)).setContent(R.id.missed_exceptions_list));
        
        ListView lv2 = (ListView) findViewById(R.id.canceled_exceptions_list);
        lv2.setAdapter(new TesListItemAdapter(this, R.layout.simple_list_item, session().getVisitHandler().getVisitExceptionCancel()));
              
        ListView lv1 = (ListView) findViewById(R.id.missed_exceptions_list);
        lv1.setAdapter(new TesListItemAdapter(this, R.layout.simple_list_item, session().getVisitHandler().getVisitExceptionMissed()));
        
                
        mTabHost.setCurrentTab(0);
        
        OnItemClickListener clickListener = new OnItemClickListener() {
			
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              
            	// The row view's tag holds the TesListItem set in TesListItemAdapter.getView, so
            	// the item is read from the clicked view rather than looked up by position.
            	TesListItem item = (TesListItem)view.getTag();
            	
            	mException = item.itemId;
            	// With notes enabled, the result is set later by the dialog's OK handler, which
            	// uses mException because this local item is out of its reach.
            	if(session().getSettings().enableExceptionNotes){
                	
            		showDialog(DIALOG_EXCEPTION_RESON);

            	}
            	else{
            		
                	Intent intent = new Intent(VisitExceptionActivity.this, VisitActivity.class);
                	// The caller reads the chosen exception from the "VisitExceptionGuid" extra; a
                	// "noteInfo" extra is only ever added on the dialog path.
                	intent.putExtra("VisitExceptionGuid", item.itemId);
                	setResult(Activity.RESULT_OK, intent);
                    finish();
            	}
            	
            	
            }
        };
        
        lv1.setOnItemClickListener(clickListener);
        lv2.setOnItemClickListener(clickListener);
        
        ActivityUtil.changeTabWidgetStyle(getTabWidget());
	}

	@Override
	public void onBackPressed() {
		// A cancelled result carries no extras, so the caller can tell that no exception was
		// chosen.
		Intent intent = new Intent(VisitExceptionActivity.this, VisitActivity.class);
		setResult(Activity.RESULT_CANCELED, intent);
	    finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch (id) {
		case DIALOG_MISSING_REASON:
			builder.setMessage(getText(R.string.alert_missing_service))
					.setCancelable(true)
					.setPositiveButton(getText(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_EXCEPTION_RESON:
			// The view is final so that the OK listener can read the edit field back from the same
			// inflated layout when the button is pressed.
			final View textEntryView = LayoutInflater.from(this).inflate(
					R.layout.exception_reason, null);
			EditText text = (EditText) textEntryView.findViewById(R.id.reson_edit);
			text.setHint(getString(R.string.exception_hint));
			
			dialog = new AlertDialog.Builder(this).setTitle(
					getString(R.string.exception_title)).setView(textEntryView)
					.setPositiveButton(R.string.button_ok,
							new Dialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									

									EditText et = (EditText) textEntryView.findViewById(R.id.reson_edit);
									String note = et.getText().toString();
									
								    Intent intent = new Intent(VisitExceptionActivity.this, VisitActivity.class);
								    
								    // An empty note adds no extra at all, so the caller sees
								    // "noteInfo" missing rather than an empty string.
								    if(!TextUtils.isEmpty(note)){
								    	intent.putExtra("noteInfo", note);
								    }
								    intent.putExtra("VisitExceptionGuid", mException);
									setResult(Activity.RESULT_OK, intent);
									dialog.dismiss();
									
									finish();
								}
							}).create();
			break;

		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	

    /**
     * Renders each TesListItem's itemText in a row inflated from simple_list_item, which this code
     * casts to TextView, and tags the row with its item for the click listener.
     */
    private static class TesListItemAdapter extends ArrayAdapter<TesListItem> {

        /**
         * The same Vector is passed to the ArrayAdapter superclass, so positions in getView line
         * up with the adapter's own count.
         */
        private Vector<TesListItem> items;

        public TesListItemAdapter(Context context, int textViewResourceId, Vector<TesListItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled rows are reused; a new row is inflated only when the list has none to give.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.simple_list_item, null);
            }
            TesListItem o = items.get(position);
            // A null element leaves the row as inflated or recycled, without setting its text or
            // tag.
            if (o != null) {
            	v.setTag(o);
                TextView tt = (TextView) v;
                tt.setText(o.itemText);
                tt.setTag(o);             
            }
            return v;
        }
    }
}
