/*
 * Lets the user pick a lock found by a Bluetooth search, shown with the consumer that owns it, and
 * hands the pick back to the calling activity. When the "start_search" extra is set, the first
 * resume runs an LE scan for SCAN_PERIOD if the device supports LE, then a delayed handler message
 * stops it and starts a classic discovery; without LE, classic discovery runs at once. Each
 * address found goes through getDeviceOwner, which looks it up in LockInfoStorage and adds
 * lock/consumer pairs to mConsumers, the list the adapter shows. When discovery finishes, the
 * title and footer are updated, or a retry dialog opens if nothing was found. Tapping a row stops
 * all scanning and returns that LockUserInfo with RESULT_OK.
 */
package se.evvitor.sttmobile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Vector;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.jalrizo.mobile.lock.bt.BluetoothDeviceInfo;
import se.jalrizo.mobile.lock.util.Gate;

@SuppressLint("NewApi") 
public class LockOperationAndBleActivity extends SttMobileListActivity
{
	/**
	 * Backed directly by mConsumers, so each change to that vector must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	ServiceConsumerAdapter adapter;
	Vector<LockUserInfo> mConsumers = new Vector<LockUserInfo>();
	ProgressBar progress;
	Intent mIntent;
	TextView searchTitle;
	Button mButton;
	Button mCancelButton;
	/**
	 * Read from the "operation" extra; the value 10 changes which rows are added and which icon
	 * each row shows.
	 */
	int mOperation = 0;
	/**
	 * Copied from the "start_search" extra and cleared after the first onResume, so a search
	 * starts only once per activity instance.
	 */
	private boolean mValue = false;
	/**
	 * True while mReceiver is not registered; checked before each unregisterReceiver so the
	 * receiver is unregistered at most once per registration.
	 */
	private boolean mReciverEnded = true;
	private BluetoothAdapter mBtAdapter;
	private final int DIALOG_TRY_AGAIN_LOCK = 1;
	/**
	 * Tracks a running LE scan so the click and back handlers stop it only when it was started.
	 */
	private boolean mScanning =false;
	private static final int CANCEL_DISCOVERY = 4;
	/**
	 * Length of the LE scan in milliseconds before classic discovery takes over.
	 */
	private static final long SCAN_PERIOD = 2000;
	private final MyHandler myHandler = new MyHandler(this);
	/**
	 * Holds the activity through a WeakReference so a queued delayed message does not keep a
	 * finished activity reachable; if the activity is gone, the message is dropped.
	 */
	private static class MyHandler extends Handler {
        private final WeakReference<LockOperationAndBleActivity> mActivity; 

        public MyHandler(LockOperationAndBleActivity activity) {
            mActivity = new WeakReference<LockOperationAndBleActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LockOperationAndBleActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                // Sent by scanLeDevice after SCAN_PERIOD: ends the LE scan and chains into classic
                // discovery, so the two searches run one after the other.
                case CANCEL_DISCOVERY:
                	activity.mScanning = false;
    				activity.mBtAdapter.stopLeScan(activity.mLeScanCallback);		 
    				activity.doDiscoveryAfterBLE();
                    break;
                default: super.handleMessage(msg);;
                }
            }
        }
	}
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_operation);
		// Cancel button built in code; it is added as a list footer only after a discovery that
		// found at least one lock.
		mButton = new Button(this);
		mButton.setBackgroundResource(R.drawable.button);
		mButton.setText(getText(R.string.button_cancel));
		mButton.setOnClickListener(new View.OnClickListener() {
        	
            public void onClick(View e) {
            	setResult(RESULT_CANCELED);
                finish();
            }
        });
		searchTitle = (TextView)findViewById(R.id.titlelockheader);
		progress = (ProgressBar)findViewById(R.id.scanninglockprogress);
        BluetoothManager bluetoothManager;
		// Uses the BluetoothManager adapter on devices with LE support, otherwise the default
		// adapter; either may be null on a device without Bluetooth.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) 
		{
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBtAdapter = bluetoothManager.getAdapter();
		}
		else
		    mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            
        adapter = new ServiceConsumerAdapter(this, R.layout.findlockitem, mConsumers);
        
		
        
        
        final ListView lv = getListView();
        setListAdapter(adapter);
        

    
        // The same intent is reused as the result intent, so the caller gets its own extras back
        // plus the chosen lock.
        mIntent = getIntent();
        if(mIntent!= null)
        {
        	mValue = mIntent.getBooleanExtra("start_search", false);
        	mOperation = mIntent.getIntExtra("operation", 0);
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							LockUserInfo consumer = (LockUserInfo) lv.getItemAtPosition(position);
							Bundle bundle = new Bundle();
							// Stop the pending LE scan when such a lock is selected
							if(consumer.lockInfo.legacyDeviceType==3)
							{
								// Removing the pending message keeps the handler from starting
								// classic discovery after the activity has returned its result.
								myHandler.removeMessages(CANCEL_DISCOVERY);
								if (mScanning) 
								{
									mScanning = false;
									mBtAdapter.stopLeScan(mLeScanCallback);
								}
							}
							// Cancel discovery before returning the selection
							if (mBtAdapter.isDiscovering()) 
							{
								 mBtAdapter.cancelDiscovery();
							}
							// The caller reads the selection under the "myLockUserInfo" key, so
							// LockUserInfo must stay serializable.
							bundle.putSerializable("myLockUserInfo", consumer);
							mIntent.putExtras(bundle);
							setResult(RESULT_OK, mIntent);
						    finish();
						}
						
				});
    }

    @Override
    protected void onResume()
    {
    	super.onResume();

		// With LE support, the list is cleared here and the title set, and classic discovery
		// follows later from the handler; without LE, doDiscovery does the clearing itself.
		if(mValue)
		{
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				clearDevices();
				EventLog.add("START_LE_SCAN");
	    		searchTitle.setText(R.string.searches_locks);
	    		scanLeDevice(true);
			}
	    	else
    		doDiscovery();
		}
		mValue = false;
    }
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        clearDevices();
        if (mBtAdapter != null) 
            mBtAdapter.cancelDiscovery();
        // Unregisters only if a discovery left the receiver registered, as calling
        // unregisterReceiver on an unregistered receiver throws.
        if(!mReciverEnded)
        {
        	if(mReceiver != null)
        		unregisterReceiver(mReceiver);
        	
        	mReciverEnded = true;
        }
    }
   
    /**
     * Classic discovery only: used without LE support and by the retry dialog; it clears earlier
     * results, unlike doDiscoveryAfterBLE.
     */
    private void doDiscovery() 
    {
        if (mBtAdapter.isDiscovering()) 
        {
            mBtAdapter.cancelDiscovery();
        }
        clearDevices();
        searchTitle.setText(R.string.searches_locks);
        progress.setVisibility(ProgressBar.VISIBLE);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered for two filters, one for found devices and one for the
        // end of discovery; both are removed by a single unregisterReceiver.
        registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
        mReciverEnded = false;
        mBtAdapter.startDiscovery();
    }
 
    /**
     * Empties the shared list and refreshes the adapter at once so the list view never shows rows
     * that no longer exist.
     */
    private void clearDevices()
	{
    	mConsumers.clear();
 	    adapter.notifyDataSetChanged();
	}

    /**
     * Turns a Bluetooth address into list rows: one address may match several stored LockInfo
     * rows, and each one that has a consumer becomes its own row.
     */
    private void getDeviceOwner(String address, Context context)
	{
    	// Addresses that start with neither prefix are ignored without logging.
    	if (address.startsWith("00:02:5B") || address.startsWith("18:E2:88"))
    	{
    		Vector<LockInfo> vectorlockInfo = null;
    		EventLog.add("Found lock: " + address);
            try 
            {
            	EventLog.add("Trying to find lock in db");
				LockInfoStorage lis  = new LockInfoStorage(context);
				// A failed lookup is logged and leaves vectorlockInfo null, so nothing is added
				// for this address.
				vectorlockInfo = LockInfoStorage.getVectorLockInfoFromCursor(lis.getLockInfoByAddress(address));
            }
            catch (Exception e) 
            {
            	EventLog.add("Error while trying to retrieve lock: " + e.getMessage());
            	EventLog.add("Stacktrace: " + e.getStackTrace());
    			
    		}
            if (vectorlockInfo != null)
            {
            	for(int i = 0; i<vectorlockInfo.size();i++)
            	{
            		ServiceConsumer sc = null;
    	            try 
    	            {
    					sc = vectorlockInfo.elementAt(i).getPerson(context);
    	            }
    	            catch (Exception e) 
    				{
    					EventLog.add("Error while trying to retrieve Consumer for Lock: " + e.getMessage());
    					EventLog.add("Stacktrace: " + e.getStackTrace());
    				}
    				// A lock whose consumer cannot be resolved is logged and skipped, while the
    				// other matches for the same address are still processed.
    				if(sc!=null)
    				{
    					sc.addLock(vectorlockInfo.elementAt(i));
    					addDeviceToUI(sc, vectorlockInfo.elementAt(i));
    				}
    				else
    				{
    		    		EventLog.add("No consumer for this lock found");
    				}	
            	}
            }
            return;
    	}
	}

 	/**
 	 * Adds a row unless an equal one already exists, since the same device can be reported many
 	 * times during LE and classic searches.
 	 */
 	private void addDeviceToUI(ServiceConsumer consumer, LockInfo lockInfo)
	{
		boolean updateList = true;
		// Gates are deduplicated by address alone: a gate address stored for two consumers gives
		// one row, a non-gate lock gives two.
		if (Gate.isGate(lockInfo))
		{
			// With operation 10, gates are never added at all.
			if (mOperation != 10)
			{
				// Dont add same gate twice
				for (LockUserInfo tempLockInfo : mConsumers)
				{
					if (tempLockInfo.lockInfo.address.equals(lockInfo.address))
					{
						updateList = false;
						break;
					}
				}
			}
			else
				updateList = false;
		}
		else
		{
			//don't add same lock twice
			for (LockUserInfo tempLock : mConsumers)
			{
				// Non-gate locks count as duplicates only when both the consumer and the address
				// match.
				if (	tempLock.consumer.equals(consumer) && 
						tempLock.lockInfo.address.equals(lockInfo.address))
				{
					updateList = false;
					break;
				}
			}
		}
		if (updateList==true)
		{
			LockUserInfo lockUserInfo = new LockUserInfo(consumer, lockInfo);
			mConsumers.add(lockUserInfo);
			adapter.notifyDataSetChanged();
		}
	}
    /*Receives device found and discovery finished broadcasts*/
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
    {
        // Registered by doDiscovery and doDiscoveryAfterBLE and runs on the main thread, so it can
        // touch the list and views directly.
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            // A found device's address is passed straight to the owner lookup; the
            // BluetoothDeviceInfo built here is not used further.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) 
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothDeviceInfo info = new BluetoothDeviceInfo();
                if(device != null)
                {
                	info.setAddress(device.getAddress());
                	getDeviceOwner(device.getAddress(), context);
                }
                else
                {
                	EventLog.add("The device found is null");
                }
            } 
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
            	// Unregisters on the finish broadcast so later broadcasts are not delivered, and
            	// flags it so onDestroy does not unregister again.
            	if(!mReciverEnded)
                {
                	unregisterReceiver(mReceiver);
                	mReciverEnded = true;
                }
            	try 
            	{
            		progress.setVisibility(ProgressBar.INVISIBLE);
            		// The footer Cancel button appears only when at least one lock was found; with
            		// none, the retry dialog opens instead.
            		if(mConsumers.size()>0)
                	{
            			searchTitle.setText(R.string.found_locks);
            			getListView().addFooterView(mButton);
                	}
                	else
                	{
                		searchTitle.setText(R.string.missing_locks);
                	}
            		
            		if(mConsumers.size() == 0)
                		showDialog(DIALOG_TRY_AGAIN_LOCK);
            	} 
            	catch (Exception e)
				{
            	}
            }
        }
    };

    /**
     * Builds the dialog for the id passed to showDialog; any other id gives null.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
      AlertDialog adialog = null;
      AlertDialog.Builder builder = new AlertDialog.Builder(LockOperationAndBleActivity.this);
      switch (id) 
      {
       // Non-cancelable, so the user must pick one of the two buttons: one ends the activity with
       // RESULT_CANCELED, the other starts a new search.
       case DIALOG_TRY_AGAIN_LOCK:
    	   builder.setTitle(getText(R.string.ALERT_NO_LOCKS_FOUND))
    	   .setMessage(getText(R.string.search_lock__error))
    	   .setCancelable(false)
      	   .setCancelable(false)
    	   .setPositiveButton(getText(R.string.button_cancel), new DialogInterface.OnClickListener() 
    	   {
    		   public void onClick(DialogInterface dialog, int id) 
           	   {
    			   setResult(RESULT_CANCELED);
    			   finish();
               }
    	   }).
           setNegativeButton(getText(R.string.search_lock), new DialogInterface.OnClickListener()
           {
    		   // A retry runs classic discovery only, without a new LE scan.
    		   public void onClick(DialogInterface dialog, int id)
           	   {
       				doDiscovery();
       				dialog.cancel();
               }
           });
    	   adialog = builder.create();
    	   break;
       default:
    	   adialog = null;
       }
      return adialog;
    }
  
    
    /**
     * <p>
     * List adapter showing the found locks together with their consumers.
     * </p>
     */
    private class ServiceConsumerAdapter extends ArrayAdapter<LockUserInfo> 
    {
    	private Vector<LockUserInfo> items;
    	/**
    	 * Keeps its own reference to the vector it was created with, so getView reads the same
    	 * list that the activity updates.
    	 */
    	public ServiceConsumerAdapter(final Context context, final int textViewResourceId, final Vector<LockUserInfo> items) 
    	{
    		super(context,textViewResourceId,items);
    		this.items = items;
    	}
 
    	@Override
    	public View getView(final int position, View convertView, final ViewGroup parent) 
    	{
    		// Reuses a recycled row and its ChildHolder from the tag, and inflates and caches the
    		// child views only when no row is passed in.
    		View v = convertView;
    		final LockUserInfo o = items.get(position);
    		ChildHolder childHolder; 

    		if (v == null) 
    		{
    			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	    v = vi.inflate(R.layout.findlockitem, null);
        	    childHolder = new ChildHolder();
        	    childHolder.namn = (TextView)v.findViewById(R.id.findlocktext);
        	    childHolder.type = (ImageView)v.findViewById(R.id.findlockicon);
        	    childHolder.alternativeName = (TextView)v.findViewById(R.id.alt_name);
        	    childHolder.lockType = (TextView)v.findViewById(R.id.locktype);
        		v.setTag(childHolder);
        	}
        	else
        		childHolder = (ChildHolder) v.getTag();
        	
        	if (o != null && childHolder.namn != null) 
        	{
        		// Rows with deviceType 8 show the lock description as the main text and the
        		// consumer name below it, or the consumer name alone when there is no description.
        		if (o.lockInfo.deviceType == 8)
        		{
        			if (!TextUtils.isEmpty(o.lockInfo.description))
        			{
        				// Lock has a description, show consumer name below it
        				childHolder.alternativeName.setText(o.consumer.getName());
        				childHolder.alternativeName.setVisibility(TextView.VISIBLE);
        				childHolder.namn.setText(o.lockInfo.description);
        			}
        			else
        			{
        				// No lock description, use the consumer name
        				childHolder.alternativeName.setVisibility(TextView.GONE);
        				childHolder.namn.setText(o.consumer.getName());
        			}
	        		childHolder.lockType.setVisibility(TextView.VISIBLE);
        		}
        		else
        		{
	        		// Gates show the consumer's address as their text, and other locks show the
	        		// consumer's name; both hide the extra text views.
	        		if (Gate.isGate(o.lockInfo))
	        		{
	        			childHolder.namn.setText(o.consumer.address);
	        			childHolder.lockType.setVisibility(TextView.GONE);
	        			childHolder.alternativeName.setVisibility(TextView.GONE);
	        		}
	        		else
	        		{
	        			childHolder.lockType.setVisibility(TextView.GONE);
	        			childHolder.alternativeName.setVisibility(TextView.GONE);
	        			childHolder.namn.setText(o.consumer.getName());
	        		}
        		}
        			
        		// The icon depends only on the operation and on whether the lock is a gate.
        		if(mOperation == 10)
        		{
        			childHolder.type.setImageResource(R.drawable.close_lock_first_36);
        		}
        		else
        		{
        			if (Gate.isGate(o.lockInfo))
        				childHolder.type.setImageResource(R.drawable.open_gate_first_36);
        			else
        				childHolder.type.setImageResource(R.drawable.open_lock_first_36);
        		}
        	}

        	return v;
    	}
 
    	class ChildHolder 
    	{
    	    TextView namn;
    	    TextView lockType;
    	    TextView alternativeName;
    	    ImageView type;
    	}
    	
    }
	/* callback when an LE device is found, looks up its lock owner */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() 
	{
		// May run off the UI thread, which is why the lookup below is posted with runOnUiThread.
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord)
		{
			// Only devices with a non-empty scan record are checked, and the address must contain
			// the prefix anywhere, not only at the start.
			if(scanRecord.length >0 && device != null)
			{
				try
				{
					if (device.getAddress() != null)
					{
						if(device.getAddress().indexOf("18:E2:88")!=-1)
						{
							final String address = device.getAddress();
							EventLog.add("address: "+ address);
							// The address is captured in a final local so the posted Runnable can
							// use it after the callback returns.
							runOnUiThread(new Runnable() {
							     @Override
							     public void run() 
							     {
							    	 getDeviceOwner(address, LockOperationAndBleActivity.this);
							     }
							});
						}
					}
				}
				catch(Exception e)
				{
				}
			}
		}
	};
	
	/**
	 * Starting a scan also queues CANCEL_DISCOVERY, so each LE scan ends after SCAN_PERIOD and
	 * leads into classic discovery.
	 */
	private void scanLeDevice(final boolean enable) 
	{
		if (enable) 
    	{
    		mScanning = true;
			mBtAdapter.startLeScan(mLeScanCallback);
			final Message msg = myHandler.obtainMessage(CANCEL_DISCOVERY);
			myHandler.sendMessageDelayed(msg, SCAN_PERIOD);
    	} 
    	else
    	{
    		mScanning = false;
    		mBtAdapter.stopLeScan(mLeScanCallback);
    	}
	}
	
	 /**
	  * Keeps the rows found by the LE scan, as it does not clear the list, then registers the
	  * receiver and starts classic discovery.
	  */
	 private void doDiscoveryAfterBLE() 
	 {
        if (mBtAdapter.isDiscovering()) 
        {
        	EventLog.add("*********isdiscovering");
            mBtAdapter.cancelDiscovery();
        }
 	    // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Marked as registered here so the finish broadcast and onDestroy will unregister it.
        registerReceiver(mReceiver, filter);
        mReciverEnded = false;
        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
        mBtAdapter.startDiscovery();
    }
	 
	/**
	 * Stops every search before leaving so no pending message or broadcast acts on a closing
	 * activity.
	 */
	@Override
	public void onBackPressed()
	{
		if (mBtAdapter != null)
		{
			// Drops any queued hand-off first, so classic discovery cannot start after the LE scan
			// is stopped.
			myHandler.removeMessages(CANCEL_DISCOVERY);
			if (mScanning)
			{
				mScanning = false;
				mBtAdapter.stopLeScan(mLeScanCallback);		 
			}
			if (mBtAdapter.isDiscovering())
			{
				mBtAdapter.cancelDiscovery();
			}
		}
		super.onBackPressed();
	}
}
