/*
 * Scans for nearby Bluetooth devices, keeps those whose address starts with one of two prefixes,
 * looks each one up in the local lock database, and lists the service consumer who owns each
 * matching lock; tapping a row returns that consumer and lock to the caller. The launching intent
 * decides whether the first resume starts a scan and supplies the operation code that changes
 * duplicate handling and row icons. One BroadcastReceiver handles both found-device and
 * discovery-finished broadcasts. Found addresses go through getDeviceOwner to addDeviceToUI, which
 * appends to mConsumers, the vector shared with the list adapter. The mReciverEnded flag tracks
 * whether the receiver is registered, so either the end of discovery or onDestroy unregisters it.
 */
package se.evvitor.sttmobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.jalrizo.mobile.lock.bt.BluetoothDeviceInfo;
import se.jalrizo.mobile.lock.util.Gate;

public class LockOperationActivity extends SttMobileListActivity {
	// Member fields
	private BluetoothAdapter mBtAdapter;
	/**
	 * Backing store shared with the list adapter; every change is followed by notifyDataSetChanged
	 * so the list redraws.
	 */
	Vector<LockUserInfo> mConsumers = new Vector<LockUserInfo>();
	ServiceConsumerAdapter adapter;
	TextView searchTitle;
	ProgressBar progress;
	Button mButton;
	Intent mIntent;
	/**
	 * Read from the "operation" extra, default 0; the value 10 changes how gate locks are
	 * deduplicated and which icon each row gets.
	 */
	int mOperation = 0;
	/**
	 * Set from the "start_search" extra and consumed by the first onResume, so later resumes do
	 * not start another scan.
	 */
	private boolean mValue = false;
	/**
	 * True while the receiver is not registered; it starts true so onDestroy skips unregistering
	 * when no scan ever ran.
	 */
	private boolean mReciverEnded = true;

	private final int DIALOG_TRY_AGAIN_LOCK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_operation);

		// Set cancel button functionality
		mButton = new Button(this);
		mButton.setBackgroundResource(R.drawable.button);
		mButton.setText(getText(R.string.button_cancel));
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		// Find UI elements for use later
		searchTitle = (TextView) findViewById(R.id.titlelockheader);
		progress = (ProgressBar) findViewById(R.id.scanninglockprogress);

		// Initialize the BluetoothAdapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Initialize the adapter for the discovered locks
		adapter = new ServiceConsumerAdapter(this, R.layout.findlockitem, mConsumers);
		final ListView lv = this.getListView();
		this.setListAdapter(adapter);
		this.mIntent = getIntent();
		if (mIntent != null) {
			mValue = mIntent.getBooleanExtra("start_search", false);
			mOperation = mIntent.getIntExtra("operation", 0);
		}

		// Listener to clicked items
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selected row is added to the launching intent under "myLockUserInfo" and
				// returned with RESULT_OK, so the caller gets its own extras back plus the
				// selection.
				LockUserInfo consumer = (LockUserInfo) lv.getItemAtPosition(position);
				Bundle extras = new Bundle();
				extras.putSerializable("myLockUserInfo", consumer);
				mIntent.putExtras(extras);
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A scan starts only on the first resume after a launch with start_search set to true.
		if (mValue) {
			doDiscovery();
			mValue = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearDevices();
		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		// Unregister broadcast listeners
		if (!mReciverEnded) {
			if (mReceiver != null) {
				this.unregisterReceiver(mReceiver);
			}
			mReciverEnded = true;

		}

	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		// Any scan already running is cancelled and the list is emptied before a new scan begins,
		// so results never mix two scans.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		clearDevices();
		// Indicate scanning in the title
		this.searchTitle.setText(R.string.searches_locks);
		progress.setVisibility(View.VISIBLE);
		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered for both actions, so one onReceive handles found devices
		// and the end of discovery.
		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);
		mReciverEnded = false;
		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}

	private void clearDevices() {
		this.mConsumers.clear();
		this.adapter.notifyDataSetChanged();
	}

	private void getDeviceOwner(String address, Context context) {
		// Addresses without either prefix are ignored. A database error leaves v null, so nothing
		// is added for that device.
		if (address.startsWith("00:02:5B") || address.startsWith("18:E2:88")) {
			EventLog.add("Found lock: " + address);
			Vector<LockInfo> v = null;
			try {
				EventLog.add("Trying to find lock in db");
				LockInfoStorage lis = new LockInfoStorage(context);
				v = LockInfoStorage.getVectorLockInfoFromCursor(lis.getLockInfoByAddress(address));

			} catch (Exception e) {
				EventLog.add("Error while trying to retrieve lock: " + e.getMessage());
				EventLog.add("Stacktrace: " + e.getStackTrace());
			}

			// Each LockInfo record for the address is resolved to its person. A record without an
			// owner is only logged, and the others are still processed.
			if (v != null) {
				for (int i = 0; i < v.size(); i++) {
					ServiceConsumer sc = null;
					try {
						sc = v.elementAt(i).getPerson(context);

					} catch (Exception e) {
						EventLog.add("Error while trying to retrieve Consumer for Lock: " + e.getMessage());
						EventLog.add("Stacktrace: " + e.getStackTrace());
					}
					if (sc != null) {
						sc.addLock(v.elementAt(i));
						addDeviceToUI(sc, v.elementAt(i));
					} else {
						EventLog.add("No consumer for this lock found");
					}
				}

			}
		}
	}

	/**
	 * Gate locks are never added when mOperation is 10, and are otherwise deduplicated by lock
	 * address. Other locks are deduplicated by consumer, so a consumer found first at address X
	 * and then at Y appears once, paired with the lock at X.
	 */
	private void addDeviceToUI(ServiceConsumer consumer, LockInfo lockInfo) {
		boolean found = false;

		if (Gate.isGate(lockInfo)) {
			if (mOperation == 10) {
				found = true;
			} else {
				for (LockUserInfo info : mConsumers) {
					if (info.lockInfo.address.equals(lockInfo.address)) {
						found = true;
						break;
					}
				}
			}
		} else {
			for (LockUserInfo info : mConsumers) {
				if (info.consumer.equals(consumer)) {
					found = true;
					break;

				}
			}
		}
		if (!found) {
			LockUserInfo info = new LockUserInfo(consumer, lockInfo);
			this.mConsumers.add(info);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Only DIALOG_TRY_AGAIN_LOCK is built; any other id yields null.
		switch (id) {

		case DIALOG_TRY_AGAIN_LOCK:

			// The dialog cannot be cancelled, so the user must either leave with RESULT_CANCELED
			// or search again.
			builder.setTitle(getText(R.string.ALERT_NO_LOCKS_FOUND)).setMessage(getText(R.string.search_lock__error))
					.setCancelable(false).setCancelable(false)
					.setPositiveButton(getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							setResult(RESULT_CANCELED);
							finish();
						}
					}).setNegativeButton(getText(R.string.search_lock), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// doDiscovery registers the receiver again, because the finished
							// broadcast of the previous scan unregistered it.
							LockOperationActivity.this.doDiscovery();
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;

		default:
			dialog = null;
			break;
		}

		return dialog;

	}

	/**
	 * The BroadcastReceiver that listens for discovered devices and changes the
	 * header when discovery is finished
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothDeviceInfo info = new BluetoothDeviceInfo();
				if (device != null) {
					info.setAddress(device.getAddress());
					// Registered receivers run on the main thread, so the database lookup for each
					// found device happens there.
					getDeviceOwner(device.getAddress(), context);
				} else {
					EventLog.add("The device found is null");
				}

				// When discovery is finished, update the header
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// The receiver is unregistered first, and the flag is set so onDestroy does not
				// unregister it a second time.
				if (!mReciverEnded) {
					LockOperationActivity.this.unregisterReceiver(mReceiver);
					mReciverEnded = true;
				}
				
				try {
					
					progress.setVisibility(View.INVISIBLE);
					// With results, the title changes and the cancel footer is added; with none,
					// the title reports missing locks and the retry dialog is shown.
					if (mConsumers.size() > 0) {
						searchTitle.setText(R.string.found_locks);
						LockOperationActivity.this.getListView().addFooterView(mButton);

					} else {
						searchTitle.setText(R.string.missing_locks);
					}

					if (mConsumers.size() == 0) {
						LockOperationActivity.this.showDialog(DIALOG_TRY_AGAIN_LOCK);
					}

				} catch (Exception e) {
				}

			}
		}
	};

	/**
	 * Holds the same vector as mConsumers, so rows always reflect what addDeviceToUI has added.
	 */
	private class ServiceConsumerAdapter extends ArrayAdapter<LockUserInfo> {
		private Vector<LockUserInfo> items;
		TextView namn;
		ImageView type;

		public ServiceConsumerAdapter(Context context, int textViewResourceId, Vector<LockUserInfo> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.findlockitem, null);
			}
			// Look up the row's own views, also when the view is recycled
			namn = (TextView) v.findViewById(R.id.findlocktext);
			type = (ImageView) v.findViewById(R.id.findlockicon);
			LockUserInfo o = items.get(position);
			if (o != null && namn != null) {
				// Gate rows show the consumer's address; other rows show the consumer's name.
				if (Gate.isGate(o.lockInfo)) {
					namn.setText(o.consumer.address);

				} else {
					namn.setText(o.consumer.getName());
				}
				// When mOperation is 10, every row gets the close-lock icon; otherwise the icon
				// depends on whether the lock is a gate.
				if (mOperation == 10) {
					type.setImageResource(R.drawable.close_lock_first_36);
				} else {
					if (Gate.isGate(o.lockInfo)) {
						type.setImageResource(R.drawable.open_gate_first_36);
					} else {
						type.setImageResource(R.drawable.open_lock_first_36);
					}
				}

			}
			return v;
		}
	}

	@Override
	public void onBackPressed() {
		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		super.onBackPressed();
	}
}
