/*
 * Shows a dialog listing LockUserInfo entries and hands the one the user taps to a ReadyListener
 * before closing. The caller's vector is used directly as the adapter's data, and addConsumer
 * appends to it and refreshes the list. The title reads "choose operation" or "choose lock"
 * depending on the isSettings flag. Rows show gates, entries whose description matches the
 * install-new-lock or add-RFID-tag strings, and ordinary locks with different icons and text.
 */
package se.evvitor.sttmobile.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.jalrizo.mobile.lock.util.Gate;

public class ListDialog extends Dialog implements AdapterView.OnItemClickListener {
	ListView mListView;
	Vector<LockUserInfo> mConsumers;

	ServiceConsumerAdapter adapter;
	Context mContext;
	private Button mCancelButton;

	TextView activityName;
	private boolean mIsSettings = false;

	public ListDialog(Context context, Vector<LockUserInfo> consumers,
			ReadyListener listner, boolean isSettings) {
		super(context, R.style.CustomDialog);
		mConsumers = consumers;
		mContext = context;
		readyListener = listner;
		mIsSettings = isSettings;
	}

	/**
	 * The adapter is created in onCreate, so this must run only after the dialog has been created.
	 */
	public void addConsumer(LockUserInfo userInfo) {
		mConsumers.add(userInfo);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		adapter = new ServiceConsumerAdapter(mContext,
				R.layout.simple_list_item, mConsumers);
		mListView = (ListView) findViewById(R.id.dialoglist);

		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		mCancelButton = (Button) findViewById(R.id.cancelButton);
		mCancelButton.setVisibility(View.VISIBLE);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		// Runs after setContentView, because it looks up the title view in that layout.
		intView();
	}

	private void intView() {
		activityName = (TextView) findViewById(R.id.activity_title_text);
		if (mIsSettings) {
			activityName.setText(getContext().getText(R.string.choose_operation));
		}else{
			activityName.setText(getContext().getText(R.string.choose_lock));		
		}
	}

	/**
	 * Uses a view holder so each recycled row's child views are looked up only once. Count and
	 * items come straight from the shared vector.
	 */
	private class ServiceConsumerAdapter extends ArrayAdapter<LockUserInfo> {

		private Vector<LockUserInfo> items;

		public ServiceConsumerAdapter(Context context, int textViewResourceId,
				Vector<LockUserInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;

		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public LockUserInfo getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				// A holder is made only with a newly inflated row and kept as that row's tag for
				// later reuse.
				holder = new ViewHolder();
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.findlockitem, null);

				holder.namn = (TextView) convertView
						.findViewById(R.id.findlocktext);
				holder.type = (ImageView) convertView
						.findViewById(R.id.findlockicon);
				holder.alternativeName = (TextView) convertView
						.findViewById(R.id.alt_name);
				holder.lockType = (TextView) convertView
						.findViewById(R.id.locktype);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LockUserInfo o = items.get(position);

			if (o != null && holder.namn != null) {

				// A gate row shows the consumer's address with the gate icon. The other branch
				// picks text and icon from the lock's description.
				if (Gate.isGate(o.lockInfo)) {
					holder.namn.setText(o.consumer.address);
					holder.type.setImageResource(R.drawable.open_gate_first_36);
				} else {
					holder.type
							.setImageResource(R.drawable.open_lock_first_36);
					// An empty description falls back to the consumer's name.
					if (TextUtils.isEmpty(o.lockInfo.description)) {
						holder.namn.setText(o.consumer.getName());
					} else {
						// Special entries are recognised by a description equal to a localized
						// string resource. A match picks a distinct icon, and any other
						// description is shown with the default lock icon.
						if (o.lockInfo.description
								.equals(getContext().getString(
										R.string.install_new_lock))) {
							holder.namn.setText(o.lockInfo.description);
							holder.type
									.setImageResource(R.drawable.close_lock_first_36);
						} else if (o.lockInfo.description
								.equals(getContext().getString(
										R.string.add_rfid_tag))) {
							holder.namn.setText(o.lockInfo.description);
							holder.type
									.setImageResource(R.drawable.rfid_tag);
						} else {
							holder.namn.setText(o.lockInfo.description);
						}
					}

					// The lock-type label is shown only for device type 8 and hidden otherwise.
					if (o.lockInfo.deviceType == 8) {
						holder.lockType.setVisibility(View.VISIBLE);
					} else {
						holder.lockType.setVisibility(View.GONE);
					}

				}
			}

			return convertView;
		}

	}

	public class ViewHolder {
		public TextView namn;

		public ImageView type;
		TextView alternativeName;
		TextView lockType;
	}

	private ReadyListener readyListener = null;

	/**
	 * Receives the entry the user picked; onItemClick calls it just before dismissing.
	 */
	public interface ReadyListener {
		void ready(LockUserInfo consumer);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItemAtPosition reads through the adapter's getItem, so this is the vector element at
		// the tapped position.
		LockUserInfo consumer = (LockUserInfo) mListView
				.getItemAtPosition(position);
		readyListener.ready(consumer);
		dismiss();
	}

}
