/*
 * Shows a dialog under the lock-admin-settings title, listing LockUserInfo entries, and hands the
 * tapped one to a LockReadyListener before closing. Each row's inflated view is used directly as a
 * TextView. Its label comes from the first case that applies: a gate, a non-empty description, a
 * particular device type, or else the consumer's name.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.jalrizo.mobile.lock.util.Gate;

public class LockListDialog extends Dialog implements AdapterView.OnItemClickListener {
	ListView mListView;
	Vector<LockUserInfo> mLockInfoArray;

	ServiceConsumerAdapter adapter;
	Context mContext;
	private Button mCancelButton;

	TextView activityName;

	/**
	 * The vector is kept by reference and becomes the adapter's data in onCreate.
	 */
	public LockListDialog(Context context, Vector<LockUserInfo> consumers,
			LockReadyListener listner) {
		super(context, R.style.CustomDialog);
		mLockInfoArray = consumers;
		mContext = context;
		readyListener = listner;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		adapter = new ServiceConsumerAdapter(mContext,
				R.layout.simple_list_item, mLockInfoArray);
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
		intView();
	}

	private void intView() {
		activityName = (TextView) findViewById(R.id.activity_title_text);
		activityName.setText(getContext().getText(R.string.tab_lock_admin_settings));
	}

	public class ServiceConsumerAdapter extends ArrayAdapter<LockUserInfo> {

		private Vector<LockUserInfo> items;

		public ServiceConsumerAdapter(Context context, int textViewResourceId,
				Vector<LockUserInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.simple_list_item, null);
			}
			LockUserInfo o = items.get(position);
			if (o != null) {

				// The item layout's root view is cast straight to TextView, so that layout's root
				// must be one.
				TextView tt = (TextView) v;
				if (tt != null) {

					// Gate and fallback labels append the 1-based position to tell equal names
					// apart; the first gate row, for example, reads its address followed by "(1)".
					if (Gate.isGate(o.lockInfo)) {
						tt.setText(o.consumer.address + " (" + (position + 1)
								+ ")");
					} else if (!TextUtils.isEmpty(o.lockInfo.description)) {
						tt.setText(o.lockInfo.description);
					} else if (o.lockInfo.deviceType == 8) {
						tt.setText("CareLock Med");
					} else {
						tt.setText(o.consumer.getName() + " ("
								+ (position + 1) + ")");
					}
				}
				tt.setTag(o);
			}
			return v;
		}
	}

	/**
	 * Package-private, so only code in this package can supply the callback.
	 */
	interface LockReadyListener {
		void ready(LockUserInfo lockInfo);
	}

	private LockReadyListener readyListener = null;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item comes through the adapter at the tapped position; the listener gets it before
		// the dialog is dismissed.
		LockUserInfo lockInfo = (LockUserInfo) mListView
				.getItemAtPosition(position);
		readyListener.ready(lockInfo);
		dismiss();
	}

}
