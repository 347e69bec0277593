/*
 * Lists user names read from PreviousUsers each time the screen starts, and opens LoginActivity
 * with the tapped name as the "userName" extra. NFC foreground handling through NfcIntentHandler
 * is enabled on resume and disabled on pause, so it is active only while the screen is visible.
 * Typed text filters the list.
 */
package se.evvitor.sttmobile.activity;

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
import se.evvitor.sttmobile.data.PreviousUsers;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.TitleBarHelper;

public class UserSelectionActivity extends SttMobileListActivity {

	private NfcIntentHandler nfc;
	Vector<String> users;

	@Override
	public void onPause() {
		super.onPause();
		EventLog.add("UserSelectionActivity Notvisible");
		// Paired with enableForeground in onResume so that NFC handling stops whenever the screen
		// leaves the foreground.
		nfc.disableForeground();
	}

	@Override
	public void onResume() {
		super.onResume();
		EventLog.add("UserSelectionActivity Visible");
		nfc.enableForeground();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nfc = new NfcIntentHandler(this,
				NfcIntentHandler.INTENT_NFC_TAG_VIEWER);

		setContentView(R.layout.dialog_listview);
		TitleBarHelper.updateTitle(this);
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the list as shown, which the text filter may have narrowed.
				String userName = (String) parent.getItemAtPosition(position);

				Intent intent = new Intent(UserSelectionActivity.this,
						LoginActivity.class);

				// CLEAR_TOP removes the activities above an existing LoginActivity, and SINGLE_TOP
				// then hands it the intent instead of creating a new instance.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				intent.putExtra("userName", userName);

				startActivity(intent);

			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The list is reloaded on every start so it reflects the stored users whenever the screen
		// comes back.
		users = PreviousUsers.getUsersFromFile(false, this);
		setListAdapter(new UserAdapter(this, R.layout.simple_list_item, users));
	}

	private class UserAdapter extends ArrayAdapter<String> {
		public UserAdapter(Context context, int textViewResourceId,
				Vector<String> users) {
			super(context, textViewResourceId, users);
		}

		/**
		 * A recycled view is reused when given; otherwise simple_list_item is inflated, and its
		 * root is taken to be a TextView. The name becomes both its text and its tag, and a null
		 * item leaves a recycled view showing its old text.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.simple_list_item, null);
			}
			String o = getItem(position);
			if (o != null) {
				TextView tt = (TextView) v;
				if (tt != null) {
					tt.setText(o);
					tt.setTag(o);
				}

			}
			return v;
		}
	}
}
