/*
 * Runs one read or write of a lock's settings over Bluetooth LE, then returns the outcome to the
 * calling activity as a result intent. Startup reads the action, the target address or addresses
 * and any values to write, then binds the LE service. The service connection starts a scan, and
 * the scan callback connects when it sees the target address. The receiver then walks a
 * request/reply exchange over a single data characteristic: each reply it parses queues the next
 * command. The handler's delayed messages supply the timeouts that give up on an address, move on
 * to the next one, or cancel the whole activity.
 */
package se.evvitor.sttmobile.ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Button;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.ble.data.GenericValues;
import se.evvitor.sttmobile.ble.data.Utility;
import se.evvitor.sttmobile.log.EventLog;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ConfigurationActivity extends Activity {
	/**
	 * Adapter from the system BluetoothManager, used to start and stop LE scans and, on a retry,
	 * to enable Bluetooth.
	 */
	private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeService mBluetoothLeService;
    private static final long SCAN_PERIOD = 8000; // Stops scanning after 8 seconds.
    /**
     * True while a scan started by scanLeDevice is running, so a second enable call does not start
     * a duplicate scan.
     */
    private boolean mScanning;
    
    /**
     * Address the scan callback matches against and connect() connects to; on each retry it is
     * replaced by the next entry of the pending address list.
     */
    private String mTunstallLockAddress;
    public static String LIST_OF_TUNSTALL_DEVICES = "listOftunstalldevices"; 
    /**
     * Characteristics waiting for notification setup; the head element is the one in flight and is
     * removed only on ACTION_DESCRIPTOR_SUCCESS.
     */
    private Queue<BluetoothGattCharacteristic> descriptorWriteQueue = new LinkedList<BluetoothGattCharacteristic>();
    /**
     * Characteristic writes waiting to be sent; the head element is in flight until
     * ACTION_WRITE_SUCCESS removes it, so only one write is outstanding at a time.
     */
    private Queue<WriteCharInformation> characteristicWriteQueue = new LinkedList<WriteCharInformation>();
    /**
     * Addresses not yet tried in a read, consumed from the front each time a connection attempt
     * fails.
     */
    ArrayList<String> bleLockInfoTunstallListAddress = new ArrayList<String>();
    ProgressDialog dialog=null;
    /**
     * Holds the launching intent and is reused as the result intent, so extras from the caller
     * travel back along with the result.
     */
    Intent mCallingIntent=null;
    Button mReadValues;
    Button mWriteValues;
    /**
     * Collects the values parsed from the replies to a read; it is returned as
     * CONFIGURATION_VALUES when the read finishes.
     */
    GenericValues genericValues = new GenericValues();
    public static final int READ_CONFIGURATION =27;
    public static final int WRITE_CONFIGURATION =28;
    public static final String CONFIGURATION_ACTION="configurationaction";
    public static final String CONFIGURATION_STATUS="configurationStatus";
    public final static String CONFIGURATION_VALUES = "configurationValues";
    /**
     * Delay in ms after connect() before BT_DISCONNECT gives up, unless ACTION_GATT_CONNECTED
     * removes it first.
     */
    private static final long 	TIME_OUT = 7000;
    private static final int BT_DISCONNECT = 14;
    private static final int TIME_EXPIRED = 15;
    /**
     * Overall limit in ms, counted from onCreate, after which TIME_EXPIRED cancels the activity
     * whatever stage it has reached.
     */
    private static final long 	TIME_EXPIRED_TIME_OUT = 16000;
    private static final int CANCEL_DISCOVERY = 6;
    private static final int ENABLE_BT_AND_SCAN = 9;
	private static final int	SCAN=10;
	private static final int START_DISC_EXPIRED 		= 16;
    /**
     * Handler on the main thread that carries every timeout and retry step as a delayed message.
     */
    private final MyHandler 	myHandler = new MyHandler(this);
    /**
     * READ_CONFIGURATION or WRITE_CONFIGURATION from the launching intent; with any other value
     * the read and write branches both stay idle.
     */
    private int mConfigurationAction;
    /**
     * The data and command characteristic found during service discovery; every command in both
     * flows is written to it.
     */
    private BluetoothGattCharacteristic mDataChar;
    /**
     * Values passed in by the caller for a write; the write branches do nothing while this is
     * null.
     */
    private GenericValues values;
    
    /**
     * Keeps only a weak reference to the activity, so delayed messages still queued do not keep a
     * finished activity in memory, and a message that arrives after the activity has been
     * collected is ignored.
     */
    private static class MyHandler extends Handler {
    	   private final WeakReference<ConfigurationActivity> mActivity; 
         public MyHandler(ConfigurationActivity activity) {
             mActivity = new WeakReference<ConfigurationActivity>(activity);
         }
        
         @Override
         public void handleMessage(Message msg) {
        	 ConfigurationActivity activity = mActivity.get();
        	 if (activity != null) {
        		 switch (msg.what) {
        		 // Connection attempt timed out: it drops the GATT link and either retries the
        		 // next address or cancels the activity.
        		 case BT_DISCONNECT:
        			 activity.mBluetoothLeService.disconnect();
        			 activity.mBluetoothLeService.close();
        			 // A retry enables the adapter after 3 s, and the SCAN message follows 4 s
        			 // later, so the next scan starts about 7 s after the timeout.
        			 if(!activity.bleLockInfoTunstallListAddress.isEmpty()){
        				 activity.mTunstallLockAddress = activity.bleLockInfoTunstallListAddress.remove(0);
        				 Message msg2 = obtainMessage(ENABLE_BT_AND_SCAN);
        	        	 sendMessageDelayed(msg2, 3000);
        			 }
        			 else{
        				 // dialog is null when the action was neither read nor write, so the
        				 // dismiss call sits inside a try.
        				 try{
        					 activity.dialog.dismiss();
         	        	}
        	        	catch(Exception e){
        	        	}
        				 if(activity.mCallingIntent == null )
        					 activity.mCallingIntent = new Intent();
        				 activity.mCallingIntent.putExtra(ConfigurationActivity.CONFIGURATION_ACTION, activity.mConfigurationAction);
        				 activity.setResult(RESULT_CANCELED, activity.mCallingIntent);	
        				 activity.finish();
        			 }
        			 break;
        		 // Service discovery did not finish within 10 s of connecting; it is handled the
        		 // same way as a connection timeout.
        		 case START_DISC_EXPIRED:
        			 activity.mBluetoothLeService.disconnect();
        			 activity.mBluetoothLeService.close();
        			 if(!activity.bleLockInfoTunstallListAddress.isEmpty()){
        				 activity.mTunstallLockAddress = activity.bleLockInfoTunstallListAddress.remove(0);
        				 Message msg2 = obtainMessage(ENABLE_BT_AND_SCAN);
        	        	 sendMessageDelayed(msg2, 3000);
        			 }
        			 else{
        				 try{
        					 activity.dialog.dismiss();
        	        	}
       	        		 catch(Exception e){
       	        		 }
        				 if(activity.mCallingIntent == null )
        					 activity.mCallingIntent = new Intent();
        				 activity.mCallingIntent.putExtra(ConfigurationActivity.CONFIGURATION_ACTION, activity.mConfigurationAction);
        				 activity.setResult(RESULT_CANCELED, activity.mCallingIntent);	
        				 activity.finish();
        			 }
            		 break;
        		 // The 16 s overall limit passed; it cancels with the current action and does not
        		 // try any remaining address.
        		 case TIME_EXPIRED:
        			 try{
        				 activity.dialog.dismiss();
           	         }
          	         catch(Exception e){
          	         }
        			 if(activity.mCallingIntent == null )
        				 activity.mCallingIntent = new Intent();
        			 activity.mCallingIntent.putExtra(ConfigurationActivity.CONFIGURATION_ACTION, activity.mConfigurationAction);
         			 activity.setResult(RESULT_CANCELED, activity.mCallingIntent);	
  	        		 activity.finish();
        		 break;
        		 // Scan period ended without the target being seen; the scan just stops, and it is
        		 // the BT_DISCONNECT timeout, posted only by connect(), that drives any retry.
        		 case CANCEL_DISCOVERY:
		            activity.mScanning = false;
		            activity.mBluetoothAdapter.stopLeScan(activity.mLeScanCallback);
        		 break;
        		 // Retry step: ask the adapter to enable, then wait 4 s before scanning again.
        		 case ENABLE_BT_AND_SCAN:
        			 activity.mBluetoothAdapter.enable();
        			 Message msg2 = obtainMessage(SCAN);
		             sendMessageDelayed(msg2, 4000);
        		 break;
        		 case SCAN:
        			 activity.scanLeDevice(true);
        	     break;
        		}
        		 super.handleMessage(msg);
            }
         }
    }
    
    /**
     * Pairs a characteristic with the bytes to write to it, so writes can wait in
     * characteristicWriteQueue until the previous one succeeds.
     */
    private class WriteCharInformation{
    	BluetoothGattCharacteristic mGattChar;
    	byte[] mArryInfo;
		public WriteCharInformation( BluetoothGattCharacteristic gattChar ,byte[] arryInfo) {
			mGattChar = gattChar;
			mArryInfo = arryInfo;
		}
    }
    
    /**
     * The receiver registration and service binding made in onCreate are released here, and the
     * GATT client is closed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mGattReadNewReceiver!=null)
        	unregisterReceiver(mGattReadNewReceiver);
        if(mBluetoothLeService != null) 
        	mBluetoothLeService.close();
        unbindService(mServiceConnection);
    }
    
    /**
     * Loads the action and its inputs, shows a progress dialog, binds the LE service and arms the
     * overall timeout; scanning begins only once the service connects.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCallingIntent = getIntent();
		mConfigurationAction = mCallingIntent.getIntExtra(ConfigurationActivity.CONFIGURATION_ACTION, 0);
		if(mConfigurationAction ==  ConfigurationActivity.READ_CONFIGURATION){
			// For a read the caller supplies a list of candidate addresses; the first is tried now
			// and the rest are kept for retries.
			bleLockInfoTunstallListAddress = mCallingIntent.getStringArrayListExtra(ConfigurationActivity.LIST_OF_TUNSTALL_DEVICES);
	        dialog = ProgressDialog.show(this, "", getText(R.string.ALERT_GETTING_SETTINGS), true);
	        if(!bleLockInfoTunstallListAddress.isEmpty())
	        	mTunstallLockAddress = bleLockInfoTunstallListAddress.remove(0);
		}
		else if(mConfigurationAction ==  ConfigurationActivity.WRITE_CONFIGURATION){
			// A write goes to one address only, so a failed write attempt has no other address to
			// try.
			mTunstallLockAddress = mCallingIntent.getStringExtra(Utility.TUNSTALL_LOCK_ADDRESS);
	        values = (GenericValues) mCallingIntent.getSerializableExtra(ConfigurationActivity.CONFIGURATION_VALUES);
	        dialog = ProgressDialog.show(this, "", getText(R.string.ALERT_SAVING_SETTINGS), true);
		}
        
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
	    Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
	    bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	    registerReceiver(mGattReadNewReceiver, makeGattUpdateIntentFilter());
	    // The overall timeout starts here, before the service is bound, so binding and scanning
	    // count against the 16 s as well.
	    Message msg = myHandler.obtainMessage(TIME_EXPIRED);
    	myHandler.sendMessageDelayed(msg, TIME_EXPIRED_TIME_OUT);
    }
    
 // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Obtains the local service instance and starts scanning for the target address.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // initialize() returning false ends the activity.
            if (!mBluetoothLeService.initialize()) {
                finish();
            }
            scanLeDevice(true);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    
 // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device. This can be a result of read
    //                        or notification operations.
    private final BroadcastReceiver mGattReadNewReceiver = new BroadcastReceiver() {
        // Dispatches the service's broadcasts; each reply on the data characteristic decides the
        // next command, so the read and write sequences advance one reply at a time.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            	// Connected: the connection timeout is replaced by a 10 s discovery timeout, and
            	// service discovery starts.
            	myHandler.removeMessages(BT_DISCONNECT);
            	Message msg = myHandler.obtainMessage(START_DISC_EXPIRED);
       	        myHandler.sendMessageDelayed(msg, 10000);
                if(mBluetoothLeService != null){
                	mBluetoothLeService.discoverServices();
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            	
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            	myHandler.removeMessages(START_DISC_EXPIRED);
            	// Looks only inside GattAttributes.ACE_SERVICE and keeps the characteristic whose
            	// UUID string equals DATA_AND_COMMAND_CHAR; notifications on it are enabled before
            	// any command is sent.
            	BluetoothGattService service = mBluetoothLeService.getGattService(GattAttributes.ACE_SERVICE);
            	if(service!=null){
            		for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
            			String uuid = ch.getUuid().toString();
            			if (uuid.equals(GattAttributes.DATA_AND_COMMAND_CHAR)) {
                 	       mDataChar = ch;
                 	       writeGattDescriptor(mDataChar);
				        }
            		}
            	}
            }else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Reply bytes from the data characteristic; byte 0 and byte 1 select which parser
                // below handles them.
                final byte[] charData = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                int address;
                int value;
                boolean write_finished = false;
                // Read sequence: settings at addresses 0x02 to 0x14 in steps of 2, then the time,
                // then the type-0x02 items in the order 0x04, 0x02, 0x05, 0x06, 0x00.
                if(mConfigurationAction == ConfigurationActivity.READ_CONFIGURATION){
                	// A 6-byte reply starting 0x01 0x00 carries a UINT16 address at offset 2 and a
                	// UINT16 value at offset 4.
                	if((charData.length == 6) && (charData[0] == 0x01) && (charData[1] == 0x00)){
                		address = Utility.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2, charData);
                		value = Utility.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4, charData);
                		// Stores the value in the genericValues field for that address; an address
                		// not listed is skipped, but the sequence still moves on.
                		switch(address){
            	  		case 0x02:
            	  			genericValues.audio_on = value;
            	  			break;
            	  		case 0x04:
            	  			genericValues.audio_silent_first_hour = value;
            	  			break;
            	  		case 0x06: 
            	  			genericValues.audio_silent_last_hour = value;
            	  			break;
            	  		case 0x08:
            	  			genericValues.lock_type = value;
            	  			break;
            	  		case 0x0A:
            	  			genericValues.lock_flags = value;
            	  			break;
            	  		case 0x0C:
            	  			genericValues.lock_hold_time_s = value;
            	  			break;
            	  		case 0x0E://14
            	  			genericValues.magnetic_sensor_on = value;
            	  			break;
            	  		case 0x10:
            	  			genericValues.user_button_action = value;
            	  			break;
            	  		case 0x12:
            	  			genericValues.temp_log_interval_h = value;
            	  			break;
            	  		case 0x14:
            	  			genericValues.low_battery_warning = value;
            	  			break;
            	  		default :break;
            	  		}
                		// Requests the next address: after a reply for 0x02 the next command
                		// carries 0x04, and so on up to 0x14, after which the 2-byte command 0x01
                		// 0x02 is sent.
                		if (address < 0x14){
                			byte []command= new byte[]{0x01,0x00,0x00,0x00};
                			// The address is turned into a two-byte UINT16 encoding that fills
                			// bytes 2 and 3 of the command.
                			byte[] addr = Utility.getbyteValue(address+2, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                			command[2] = addr[0];
                			command[3] = addr[1];
                			writeGattCharacteristic(new WriteCharInformation(mDataChar,command));
                		}
                		else{
                			writeGattCharacteristic(new WriteCharInformation(mDataChar,new byte[]{0x01,2}));
                		}	
                	}
                	else if((charData.length == 6) && (charData[0] == 0x01) && (charData[1] == 0x02)){
                		genericValues.time = Utility.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 2, charData);
                		writeGattCharacteristic(new WriteCharInformation(mDataChar,new byte[]{0x02,4}));
                	}
                	else if((charData.length >= 2) && (charData[0] == 0x02)){
                		int nextType = 0;
                		// The strings below take every byte after the first two, decoded with the
                		// platform default charset.
                		switch(charData[1]){
                		// Type 0x00 is the last item: it reads the battery value at offset 4 when
                		// the reply is long enough, then ends the read.
                		case 0x00:
                			if(charData.length >= 6){
                				genericValues.battery_level_mv = Utility.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4, charData);
                    		}
                			write_finished = true;
                			break;
                		case 0x02:
                			nextType = 0x05;
                			genericValues.serialNumber = new String(charData, 2, charData.length-2);
                			break;
                		case 0x04:
                			nextType = 0x02;
                			genericValues.firmware = new String(charData, 2, charData.length-2);
                			break;
                		case 0x05:
                			nextType = 0x06;
                			genericValues.svn = new String(charData, 2, charData.length-2);
                			break;
                		case 0x06:
                			// product_id is kept only when the reply is exactly 3 bytes; nextType
                			// 0 then asks for the last item either way.
                			if(charData.length == 3){
                				genericValues.product_id = charData[2];
                    		}
                			nextType = 0;
                			break;
                		// An unknown type ends the read rather than leaving it without a next
                		// request.
                		default :write_finished = true;
                			break;
                		}
                		if(!write_finished){
                			writeGattCharacteristic(new WriteCharInformation(mDataChar,new byte[]{0x02,(byte)nextType}));
                		}
                	}
                }
                else if(mConfigurationAction == ConfigurationActivity.WRITE_CONFIGURATION){
                	// Write sequence: settings at addresses 0x02 to 0x14, then the time, then a
                	// blacklist command; each step is sent only after the device answers the
                	// previous one.
                	if(values!=null){
                		// A 6-byte reply starting 0x01 0x01 carries the address that was just
                		// written.
                		if((charData.length == 6) && (charData[0] == 0x01) && (charData[1] == 0x01)){
                			address = Utility.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2, charData);
                			if (address < 0x14){
                				try{
                					// getValues is indexed from address 0x02: after the reply for
                					// 0x02, the command for 0x04 takes data[2] and data[3], so
                					// address A+2 uses data[A] and data[A+1].
                					byte[] data = values.getValues();
                					byte []command= new byte[]{0x01,0x01,0x00,0x00,0x00,0x00};
                					byte[] addr = Utility.getbyteValue(address+2, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                					command[2] = addr[0];
                					command[3] = addr[1];
                					command[4] = data[address];
                					command[5] = data[address+1];
                					writeGattCharacteristic(new WriteCharInformation(mDataChar,command));
	                			}catch(Exception e){
	                			}
                			}
                        	else{ 
                        		//time
                        		byte []command= new byte[]{0x01,0x03,0x00,0x00,0x00,0x00};
                        		// A time of -1 means no time was supplied, and no command is
                        		// queued at this step.
                        		if(values.time != -1){
                        			try{
		                        		byte[] time = values.getTime();
		                        		command[2] = time[0];
	                        			command[3] = time[1];
			                        	command[4] = time[2];
				                        command[5] = time[3];
				                        writeGattCharacteristic(new WriteCharInformation(mDataChar,command));
                        			}catch(Exception e){
                        			}
                        		}
                        		
                        	}
						}
                		else if((charData.length == 6) && (charData[0] == 0x01) && (charData[1] == 0x03)){
                			// Write or clear blacklist
                			if(values.blacklist_addr != null){
                				// Bytes 2 to 7 take the six blacklist_addr bytes in order; a
                				// blacklist_addr shorter than six bytes would throw here.
                				byte []command= new byte[]{0x05,0x01,0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                				command[2]= values.blacklist_addr[0];
                				command[3]= values.blacklist_addr[1];
                				command[4]= values.blacklist_addr[2];
                				command[5]= values.blacklist_addr[3];
                				command[6]= values.blacklist_addr[4];
                				command[7]= values.blacklist_addr[5];
                				writeGattCharacteristic(new WriteCharInformation(mDataChar,command));
                			}
                			else if(values.blacklist_clear){
                				// When there is no address but blacklist_clear is set, the shorter
                				// 0x05 0x00 command is sent instead.
                				byte []command= new byte[]{0x05,0x00};// clear blacklist
                				writeGattCharacteristic(new WriteCharInformation(mDataChar,command));
                			}
                			else{
                        		// With neither a blacklist address nor a clear request, the write
                        		// ends after the time step.
                        		write_finished = true;
                        	}
                			
                		}
                		else if((charData.length ==3) && (charData[0] == 0x05)){
                			write_finished = true;
                		}
                		else if((charData.length ==2) && (charData[0] == 0x05)){
                			mBluetoothLeService.close();
                			return_on_activity_failed(WRITE_CONFIGURATION, charData[1]);
                		}
                	}
                }
                
                // Finishing cancels the overall timeout and disconnects, then waits 500 ms before
                // closing and returning RESULT_OK.
                if(write_finished){
                	myHandler.removeMessages(TIME_EXPIRED);
                	mBluetoothLeService.disconnect();
    			    Handler handler = new Handler();
	    			handler.postDelayed(new Runnable() {
						    public void run() {
						    	mBluetoothLeService.close();
						    	try{
	        	        			dialog.dismiss();
		        	        	}
		        	        	catch(Exception e){	
		        	        	}
							    if(mCallingIntent == null )
									mCallingIntent = new Intent();
								// The result carries the address actually used, which for a read
								// may be a retry address rather than the first in the list.
								mCallingIntent.putExtra(Utility.TUNSTALL_LOCK_ADDRESS, mTunstallLockAddress);
								mCallingIntent.putExtra(ConfigurationActivity.CONFIGURATION_ACTION,ConfigurationActivity.this.mConfigurationAction);
								// A read returns the values it collected; a write returns the
								// values it was given.
								if(mConfigurationAction == ConfigurationActivity.READ_CONFIGURATION)
									mCallingIntent.putExtra(ConfigurationActivity.CONFIGURATION_VALUES, genericValues);
								else
									mCallingIntent.putExtra(ConfigurationActivity.CONFIGURATION_VALUES, values);
						        ConfigurationActivity.this.setResult(RESULT_OK, mCallingIntent);
						        finish();
						     }
					}, 500);	
                }
            }
            else if("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS".equals(action)){
            	// The head notification setup has finished; the next queued one starts, or, once
            	// the queue is empty, the first command of the read or write is sent.
            	descriptorWriteQueue.remove();
            	if (descriptorWriteQueue.size() > 0) {
                    mBluetoothLeService.setCharacteristicNotification(descriptorWriteQueue.element(), true);
                	mBluetoothLeService.setDescriptor(descriptorWriteQueue.element());
            	}
            	else{
            		if(mConfigurationAction == ConfigurationActivity.READ_CONFIGURATION ){
            			// The read begins at address 0x02; each reply then asks for the address 2
            			// above it.
            			byte []command= new byte[]{0x01,0x00,0x00,0x00};
        			    byte[] addr = Utility.getbyteValue(2, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        			    command[2] = addr[0];
        			    command[3] = addr[1];
                		writeGattCharacteristic(new WriteCharInformation(mDataChar,command));
	            		
            		}
            		else if((mConfigurationAction == ConfigurationActivity.WRITE_CONFIGURATION) && (values!=null)){
            			try{
            				
	            			// The write begins with address 0x02 using data[0] and data[1];
	            			// replies then carry the sequence on from address 0x04.
	            			byte[] data = values.getValues();
							byte []command= new byte[]{0x01,0x01,0x00,0x00,0x00,0x00};
							byte[] addr  = Utility.getbyteValue(2, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
		                	command[2] = addr[0];
		                	command[3] = addr[1];
		                	command[4] = data[0];
		                	command[5] = data[1];
		                	writeGattCharacteristic(new WriteCharInformation(mDataChar,command));
            			} catch (IOException e) {
    					}
            			
            		}
            	}
            }
            else if("com.example.bluetooth.le.ACTION_WRITE_SUCCESS".equals(action)){
            	// The head write was acknowledged; the next queued write, if any, is sent from
            	// here.
            	characteristicWriteQueue.remove();
                if(characteristicWriteQueue.size() > 0){
                	WriteCharInformation info = characteristicWriteQueue.element();
                    mBluetoothLeService.writeCharacteristicInfomation(info.mGattChar,info.mArryInfo);
                }
            }
            else if("com.example.bluetooth.le.ACTION_READ_FAIL".equals(action)){
            	// Failure during a read: both queues are cleared so that nothing from this attempt
            	// is sent on the next connection, and the next address is tried after a 1 s delay.
            	mBluetoothLeService.close();
            	characteristicWriteQueue.clear();
            	descriptorWriteQueue.clear();
            	if(!bleLockInfoTunstallListAddress.isEmpty()){
   				 	mTunstallLockAddress = bleLockInfoTunstallListAddress.remove(0);
   				 	mBluetoothLeService.initialize();
   				 	Message msg = myHandler.obtainMessage(SCAN);
	        	 	myHandler.sendMessageDelayed(msg, 1000);
            	}
            	else{ 
            		// No addresses are left, so the read is cancelled with status -1.
            		return_on_activity_failed(READ_CONFIGURATION);
    			}
            }
            
        }
    };
    
    /**
     * Cancels with status -1, used when the device gave no status of its own.
     */
    private void return_on_activity_failed(int operation){
    	return_on_activity_failed(operation,-1);
    }
    
    /**
     * Returns RESULT_CANCELED with the action and status as extras, and cancels the overall
     * timeout first so it cannot fire once more during finishing.
     */
    private void return_on_activity_failed(int operation, int status){
    	try{
    		dialog.dismiss();
    	}
    	catch(Exception e){	
    	}
    	if(mCallingIntent == null )
			mCallingIntent = new Intent();
		mCallingIntent.putExtra(CONFIGURATION_ACTION, operation);
		mCallingIntent.putExtra(CONFIGURATION_STATUS,  status);
		myHandler.removeMessages(TIME_EXPIRED);
		setResult(RESULT_CANCELED, mCallingIntent);
		finish();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
	public void onBackPressed() {
    	super.onBackPressed();
    }
    
    /**
     * Lists the service broadcast actions that mGattReadNewReceiver handles; an action not added
     * here never reaches the receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_WRITE_SUCCESS");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_READ_FAIL");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DESCRIPTOR_SUCCESS");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }
    /**
     * Only the first entry in an empty queue is sent at once; any later entries are started one at
     * a time from ACTION_DESCRIPTOR_SUCCESS.
     */
    public void writeGattDescriptor(BluetoothGattCharacteristic gattCharacteristic){
    	descriptorWriteQueue.add(gattCharacteristic);
        if(descriptorWriteQueue.size() == 1){
        	mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
        	mBluetoothLeService.setDescriptor(gattCharacteristic);
        } 
    }
    
    /**
     * Sends at once only when this write is alone in its queue and no notification setup is
     * pending; otherwise it waits for ACTION_WRITE_SUCCESS or for the descriptor queue to empty.
     */
    public void writeGattCharacteristic( WriteCharInformation gattInformation){
    	characteristicWriteQueue.add(gattInformation);
        if((characteristicWriteQueue.size() == 1) && (descriptorWriteQueue.size() == 0))
        	mBluetoothLeService.writeCharacteristicInfomation(gattInformation.mGattChar,gattInformation.mArryInfo);
    }
    /**
     * Arms the 7 s connection timeout before connecting, so a connect that never succeeds still
     * reaches the retry or cancel path.
     */
    private void connect(){
        Message msg = myHandler.obtainMessage(BT_DISCONNECT);
        myHandler.sendMessageDelayed(msg, TIME_OUT);
        EventLog.add("connect to mDeviceAddress" + mTunstallLockAddress);
		mBluetoothLeService.connect(mTunstallLockAddress);
	}
    
    /**
     * Starting is ignored while a scan is already running; each scan started here is stopped by
     * CANCEL_DISCOVERY after SCAN_PERIOD unless the target is found first.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
        	if(!mScanning) {
	            // Stops scanning after a pre-defined scan period.
	        	Message msg = myHandler.obtainMessage(CANCEL_DISCOVERY);
	             myHandler.sendMessageDelayed(msg, SCAN_PERIOD);
	             mScanning = true;
	             
	             mBluetoothAdapter.startLeScan(mLeScanCallback);
        	}
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
    
    /**
     * Scan results are handled on the UI thread, so the scan state and the handler messages are
     * touched only from that thread.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	try{
		                // Results with no device or no address are ignored; a match stops the
		                // scan, cancels the scan-period message and connects.
		                if(device == null || device.getAddress() == null);
	                	else if((mTunstallLockAddress).equals(device.getAddress())){
			                   myHandler.removeMessages(CANCEL_DISCOVERY);
				               mScanning = false;
				               mBluetoothAdapter.stopLeScan(mLeScanCallback);
	                		   connect();
		                }
                	}catch(Exception ex){
                	}
                }
            });
        }
    };
}
