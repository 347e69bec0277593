package se.evvitor.sttmobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.data.TesListItem;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.ui.TitleBarHelper;

/**
 * Lists the alarm reasons (TESList ALARM_REASON). Picking one returns RESULT_OK with the reason id
 * as the intent action and the reason text in AlarmActivity.REASON_TEXT; back returns
 * RESULT_CANCELED.
 */
public class ReasonSelectionActivity extends SttMobileListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_listview);
		setTitle(R.string.acknowledge_alarm);
		TitleBarHelper.updateTitle(this);

		// The list is declared Vector<String> but holds the parsed TesListItem objects. It is null
		// while no list has been received or stored.
		Vector<String> reasonList = session().getAlarmController().getReasonList();
		Vector<Object> reasons = (reasonList == null) ? new Vector<Object>() : new Vector<Object>(reasonList);
		setListAdapter(new ReasonAdapter(this, reasons));

		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TesListItem item = (TesListItem) parent.getItemAtPosition(position);
				EventLog.add("ReasonSelectionActivity: selected reason " + item.itemId);
				Intent result = new Intent(item.itemId);
				result.putExtra(AlarmActivity.REASON_TEXT, item.itemText);
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Rows are bare TextViews from simple_list_item showing the reason text.
	 */
	private static class ReasonAdapter extends ArrayAdapter<Object> {

		public ReasonAdapter(Context context, Vector<Object> items) {
			super(context, R.layout.simple_list_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.simple_list_item, parent, false);
			}
			((TextView) v).setText(((TesListItem) getItem(position)).itemText);
			return v;
		}
	}
}
