/*
 * Android service that, each time it is started, gathers a snapshot of Wi-Fi and mobile network
 * state plus session and preference details into a StatusMessage and hands it to the session's
 * status message handler. onCreate builds a background HandlerThread and a ServiceHandler on its
 * looper. onStartCommand queues one message per start request, and the handler runs
 * createStatusMessage on that thread and then stops the service for that start id.
 * checkWifiInternetConnection and checkMobileConnection each return a ConnectionState, which
 * createStatusMessage copies field by field into the message.
 */
package se.evvitor.sttmobile.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.IOException;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.data.StatusMessage;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.util.CalendarUtil;

public class ConnectionStatusService extends Service{
	
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	/**
	 * Reassigned from getApplication on every createStatusMessage call and read only inside that
	 * call.
	 */
	ApplicationState application;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and is driven only by start intents.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		EventLog.add("ConnectionStatusService started");
		
		// Start up the thread running the service.  Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.  We also make it background
		// priority so CPU-intensive work will not disrupt our UI.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
		        Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		
		// Get the HandlerThread's Looper and use it for our Handler 
		mServiceLooper = thread.getLooper();
		// Because the handler is tied to the background looper, handleMessage and everything it
		// calls run off the main thread, one message at a time in arrival order.
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        // Overlapping start requests are processed one after another, so each start yields its own
        // status message.
        mServiceHandler.sendMessage(msg);
        
        // If we get killed, after returning from here, don't restart
        return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		EventLog.add("ConnectionStatusService destroyed");
		super.onDestroy();
	}
	
	private final class ServiceHandler extends Handler {
	    public ServiceHandler(Looper looper) {
	        super(looper);
	    }
	    @Override
	    public void handleMessage(Message msg) {
	    	try {
	    		// An IOException from building or storing the message is only logged, so stopSelf
	    		// below still runs for this start id.
	    		createStatusMessage();
	    	} catch (IOException e) {
	    		EventLog.add("Could not create connection status file: " + e);
	    	}
	        
	        // Stop the service using the startId, so that we don't stop
	        // the service in the middle of handling another job
	        stopSelf(msg.arg1);
	    }
	}
	
	/**
	 * Fills a StatusMessage from preferences, the session and both connection checks. The network
	 * fields are collected whether or not a session exists.
	 */
	private void createStatusMessage() throws IOException {
		
		StatusMessage message = new StatusMessage();
		application = (ApplicationState) getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if ( application != null && application.session() != null){
			// Any exception while reading these fields is caught and ignored. Fields not yet
			// assigned keep whatever a new StatusMessage starts with, and the network part below
			// is still collected.
			try {
				// Missing preference keys give empty strings.
				message.DM80_1 = prefs.getString("setting_dm80_1", "");
				message.DM80_2 = prefs.getString("setting_dm80_2", "");
				message.phoneNumber = prefs.getString("setting_phone", "");
				message.user = application.session().getUserData().name;
				message.DM80_connected = application.session().getDm80Facade().getPrimaryConnectionStatus();
				message.DM80_2_connected = application.session().getDm80Facade().getSecondaryConnectionStatus();
			} catch (Exception e) {}
		}
		
		// Wi-Fi contributes only its connected flag and detailed state; availability, roaming,
		// operator codes and network type in the message all come from the mobile check.
		ConnectionState wifiState = checkWifiInternetConnection();
		ConnectionState mobilState = checkMobileConnection();
		
		message.wifiConnected = wifiState.connected;
		message.wifiConnectionDetailState = wifiState.detailedState;
		
		message.connected = mobilState.connected;
		message.detailedState = mobilState.detailedState;
		message.isAvailable = mobilState.isAvailable;
		message.isRomaing = mobilState.isRomaing;
		message.mccmnc = mobilState.mccmnc;
		message.simMccMnc = mobilState.simMccMnc;
		message.networkoperatorname = mobilState.networkoperatorname;
		message.networkType = mobilState.networkType;
		
		message.time = CalendarUtil.getDateTimeString();
		
		// Stored only when a session exists; otherwise the message is not stored.
		if (application != null && application.session() != null) {
			application.session().getStatusMessageHandler().storeStatusMessage(message);
		}
	}
	
	/**
	 * Maps the Wi-Fi DetailedState enum to the constant's name, with "N/A" for any value not
	 * listed. Connected, available and roaming come straight from NetworkInfo. Operator and
	 * network type fields stay empty strings.
	 */
	private ConnectionState checkWifiInternetConnection() {
		boolean connected = false;
		
		ConnectivityManager conManager =  (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(mWifi.isConnected()) {
			connected = true;
		}
		
		ConnectionState connectionstate = new ConnectionState();
		
        NetworkInfo.DetailedState  state = mWifi.getDetailedState();
		
		switch (state) {
		case AUTHENTICATING:
			connectionstate.detailedState = "AUTHENTICATING";
			break;
		case CONNECTED:
			connectionstate.detailedState = "CONNECTED";
			break;
		case CONNECTING:
			connectionstate.detailedState = "CONNECTING";
			break;
		case DISCONNECTED:
			connectionstate.detailedState = "DISCONNECTED";
			break;
		case DISCONNECTING:
			connectionstate.detailedState = "DISCONNECTING";
			break;
		case FAILED:
			connectionstate.detailedState = "FAILED";
			break;
		case IDLE:
			connectionstate.detailedState = "IDLE";
			break;
		case OBTAINING_IPADDR:
			connectionstate.detailedState = "OBTAINING_IPADDR";
			break;
		case SCANNING:
			connectionstate.detailedState = "SCANNING";
			break;
		case SUSPENDED:
			connectionstate.detailedState = "SUSPENDED";
			break;
		default:
			connectionstate.detailedState = "N/A";
			break;
		}
		
		// The same as mWifi.isConnected(), which also drives the unused local flag above.
		connectionstate.connected = mWifi.isConnected() ? true : false;
		connectionstate.isAvailable = mWifi.isAvailable();
		connectionstate.isRomaing = mWifi.isRoaming();
		
		return connectionstate;
	}
	
	/**
	 * Builds the mobile snapshot from TelephonyManager and the mobile NetworkInfo. Operator name
	 * and network type are set first on every path. When there is no mobile NetworkInfo, the
	 * method returns early with only the operator codes added, so detailedState stays empty and
	 * the three flags stay false.
	 */
	private ConnectionState checkMobileConnection() {
		boolean connected = false;
		
		ConnectivityManager  conManager =  (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mMobile = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		 
		TelephonyManager teleManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		ConnectionState connectionstate = new ConnectionState();
		
		connectionstate.networkoperatorname = teleManager.getNetworkOperatorName();
		
		int type = teleManager.getNetworkType();
		
		switch (type){
		case TelephonyManager.NETWORK_TYPE_GPRS: 
			connectionstate.networkType = "NETWORK_TYPE_GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE: 
			connectionstate.networkType = "NETWORK_TYPE_EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS: 
			connectionstate.networkType = "NETWORK_TYPE_UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA: 
			connectionstate.networkType = "NETWORK_TYPE_HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA: 
			connectionstate.networkType = "NETWORK_TYPE_HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA: 
			connectionstate.networkType = "NETWORK_TYPE_HSPA";
			break;
		default:
			// Types not listed keep their numeric code, so a code n becomes "NETWORK: n".
			connectionstate.networkType = "NETWORK: " + type;
			break;
		}
		
		if (mMobile == null) {
			connectionstate.mccmnc = teleManager.getNetworkOperator();
			connectionstate.simMccMnc = teleManager.getSimOperator();
			return connectionstate;
		}
		
        NetworkInfo.DetailedState  state = mMobile.getDetailedState();
		
		switch (state) {
		case AUTHENTICATING:
			connectionstate.detailedState = "AUTHENTICATING";
			break;
		case CONNECTED:
			connectionstate.detailedState = "CONNECTED";
			break;
		case CONNECTING:
			connectionstate.detailedState = "CONNECTING";
			break;
		case DISCONNECTED:
			connectionstate.detailedState = "DISCONNECTED";
			break;
		case DISCONNECTING:
			connectionstate.detailedState = "DISCONNECTING";
			break;
		case FAILED:
			connectionstate.detailedState = "FAILED";
			break;
		case IDLE:
			connectionstate.detailedState = "IDLE";
			break;
		case OBTAINING_IPADDR:
			connectionstate.detailedState = "OBTAINING_IPADDR";
			break;
		case SCANNING:
			connectionstate.detailedState = "SCANNING";
			break;
		case SUSPENDED:
			connectionstate.detailedState = "SUSPENDED";
			break;
		default:
			connectionstate.detailedState = "N/A";
			break;
		}
		
		connectionstate.connected = mMobile.isConnected() ? true : false;
		connectionstate.isAvailable = mMobile.isAvailable();
		connectionstate.isRomaing = mMobile.isRoaming();
		// mccmnc is the operator code of the network the phone is registered on and simMccMnc that
		// of the SIM. Both are set on both return paths.
		connectionstate.mccmnc = teleManager.getNetworkOperator();
		connectionstate.simMccMnc = teleManager.getSimOperator();

		return connectionstate;
	}
	
	/**
	 * Plain holder returned by the two check methods. The strings default to empty, so fields a
	 * check never sets are copied into the message as empty rather than null.
	 */
	private class ConnectionState {
		
		public ConnectionState(){}
		
		/**
		 * The booleans default to false, which is what the early return in checkMobileConnection
		 * leaves behind.
		 */
		public boolean connected;
		public boolean isAvailable;
		public boolean isRomaing;
		public String detailedState = "";
		public String networkoperatorname = "";
		public String networkType = "";
		public String mccmnc = "";
		public String simMccMnc = "";
	}

}
