/*
 * A long-running Android service that keeps the app's session in step with device events. onCreate
 * registers broadcast receivers and telephony listeners for Wi-Fi and mobile data changes,
 * shutdown, call state, time changes, screen on/off, and three app-defined actions. It also
 * reconnects the session, loads stored messages and starts StartStatusConnectionService. Each
 * receiver or listener reacts to its event by calling into the session held by ApplicationState,
 * and onDestroy undoes every registration. The running instance is reachable through the static
 * get() and, for bound clients, through LocalBinder.
 */
package se.evvitor.sttmobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.activity.AlarmActivity;
import se.evvitor.sttmobile.activity.LoginActivity;
import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.dm80.AlarmHandlingPost;
import se.evvitor.sttmobile.log.EventLog;

public class SttMobileService extends Service {
	
	ApplicationState application;
	private OnlineReceiver onlineReceiver;
	/**
	 * Set by EndCallListener when a call goes off-hook, so that the next IDLE state can be told
	 * apart as the end of a call rather than an idle state with no call before it.
	 */
	private boolean offhook = false;
	private ScreenStatusReceiver screenReceiver;
	private MailReceiver mailReceiver;
	private ConnectingReceiver connectingReceiver;
	private TimeChangedReceiver mTimeChangedReceiver;
	private ShutdownReceiver shutdownreceiver;
	private WifiReceiver wifireceiver;
	private EndCallListener callListener;
	private SttPhoneStateListener phoneListener;
	StringBuilder statusValue = new StringBuilder();
	/**
	 * Assigned in onCreate and cleared in onDestroy, so get() returns null whenever the service is
	 * not created.
	 */
	static SttMobileService onlyInstance;
	private static final String PREF_VALUE="variabel";
	private static final String PREF_VERSION_FIX="versionfix";

	
   // This is the object that receives interactions from clients.
   private final IBinder mBinder = new LocalBinder();

   /**
    * Class for clients to access.  Because we know this service always
    * runs in the same process as its clients, we don't need to deal with
    * IPC.
    */
   public class LocalBinder extends Binder {
       public SttMobileService getService() {
           return SttMobileService.this;
       }
   }
	
	/**
	 * Package callers must handle a null result, since onlyInstance is only set between onCreate
	 * and onDestroy.
	 */
	static SttMobileService get()
	{
		return onlyInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();	
		onlyInstance=this;
		// The cast throws ClassCastException unless the process's Application object is an
		// ApplicationState.
		application = (ApplicationState)getApplication();
		
		this.wifireceiver = new  WifiReceiver();
		IntentFilter wififilter = new  IntentFilter();
		wififilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wififilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		registerReceiver(wifireceiver, wififilter);		
		
		this.shutdownreceiver = new ShutdownReceiver();
		registerReceiver(shutdownreceiver,new  IntentFilter(Intent.ACTION_SHUTDOWN));
		
		this.callListener = new EndCallListener();
        TelephonyManager mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_CALL_STATE routes call state changes to EndCallListener.onCallStateChanged.
        mTM.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        
        mTimeChangedReceiver = new TimeChangedReceiver();
        IntentFilter timeIntentFilter = new IntentFilter();
        timeIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(mTimeChangedReceiver, timeIntentFilter);
        
        this.screenReceiver = new ScreenStatusReceiver();
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction("android.intent.action.SCREEN_OFF");
        screenFilter.addAction("android.intent.action.SCREEN_ON");
        registerReceiver(screenReceiver, screenFilter);
        
        this.mailReceiver = new MailReceiver();
        IntentFilter mailFilter = new IntentFilter();
        mailFilter.addAction("com.sttcondigi.com.Mail");
        registerAppReceiver(mailReceiver, mailFilter);
        
        this.onlineReceiver = new OnlineReceiver();
		IntentFilter onlineFilter = new IntentFilter("com.sttcondigi.com.Online");
		onlineFilter.addAction("com.sttcondigi.com.ConnectOnlineReceiver");
		registerAppReceiver(onlineReceiver, onlineFilter);
        
        
        this.connectingReceiver = new ConnectingReceiver();
        IntentFilter connectFilter = new IntentFilter("com.sttcondigi.com.Connect");
        registerAppReceiver(connectingReceiver, connectFilter);
        
		// Kontrollerar om internetanslutningen har ändrats.
        application.session().reconnectSession();
        application.session().loadAllStoredMessages();
        
        Intent msgIntent = new Intent(SttMobileService.this, StartStatusConnectionService.class); 
		startService(msgIntent);
		
		// Kept in the field as well as locally so onDestroy can stop it with LISTEN_NONE.
		SttPhoneStateListener phoneListener = new SttPhoneStateListener(); 
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		this.phoneListener = phoneListener;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    Log.i("LocalService", "Received start id " + startId + ": " + intent);
	    
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    	
		Context context = getApplicationContext();
		CharSequence contentTitle = "CareApp";
		CharSequence contentText = "";
		

		
		Intent notificationIntent = new Intent(this, LoginActivity.class);
		int icon = R.drawable.t_bar_new;        // icon from resources
		CharSequence tickerText = "";              // ticker-text
		
		
		Notification notification = new Notification(icon, tickerText, 0);
		
		// Tapping the notification opens LoginActivity, through request code 0 and no
		// PendingIntent flags.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		
		mNotificationManager.notify(1, notification);
		 
	    this.startForeground(1, notification);

	    // Keep the service running until it is explicitly stopped.
	    return START_STICKY;
	}
	
	// From API 33 a receiver for these app-defined actions is registered as not exported, so
	// only the app's own broadcasts (its alarms) reach it.
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Before API 33 the receiver is registered without an export flag.
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Only logs the start; onStart delegates here, while onStartCommand logs separately and does
	 * the foreground work.
	 */
	void handleStart(Intent intent, int startId) {
	    Log.i("LocalService", "Received start id " + startId + ": " + intent);
	}
	
	@Override
	public void onDestroy() {
		
		// Cleared first so get() already returns null during teardown, and each registration made
		// in onCreate is undone below.
		onlyInstance=null;
		unregisterReceiver(this.wifireceiver);
		unregisterReceiver(this.shutdownreceiver);
		unregisterReceiver(this.screenReceiver);
		unregisterReceiver(this.mailReceiver);
		unregisterReceiver(this.onlineReceiver);
		unregisterReceiver(this.connectingReceiver);
		unregisterReceiver(this.mTimeChangedReceiver);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(this.callListener, PhoneStateListener.LISTEN_NONE);
		tm.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
	}
	
	@Override
    public IBinder onBind(Intent intent) {
		return mBinder;
    }
	
	private class SttPhoneStateListener extends PhoneStateListener
	 {
	     /**
	      * Only two data states are handled; any other state is ignored. For example, if mobile
	      * data drops while Wi-Fi is connected, internetConnected keeps its value and nothing else
	      * changes.
	      */
	     public void onDataConnectionStateChanged( int state, int networkType )
	     {
	        switch( state )
	        {
	          case TelephonyManager.DATA_DISCONNECTED: // GPRS/3G not connected
	             ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	             android.net.NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	             // Connectivity counts as lost only when Wi-Fi is also down. In alarm mode the
	             // DM80 link is then dropped as well.
	             if(!mWifi.isConnected()){
	            	 application.session().internetConnected=false;
	            	 if(application.session().getSettings().isAlarmMode() && application.session().getDm80Facade().isConnected())
	            		 application.session().getDm80Facade().disconnect();
	             }
	             
	             break;
	             
	          case TelephonyManager.DATA_CONNECTED: // GPRS/3G connected
	        	   // The data-connected branch acts only in alarm mode. If the session had marked
	        	   // the internet as lost, the whole session is reconnected and pending data is
	        	   // sent. Otherwise only a missing DM80 link is restored.
	        	   if(application.session().getSettings().isAlarmMode()){
		 	    			if(!application.session().internetConnected){
		 	    				application.session().reconnectSession();
		 	    				application.session().startSendDataIfAvailable();
		 	    			}
		 	    			else
		 	    			{
		 	    				if(!application.session().getDm80Facade().isConnected())
			 	    			{
			 	    				// Primary and secondary links are checked independently. Each
			 	    				// is reconnected only if its login flag is set and its own
			 	    				// status is false, and each reconnect is followed by a send of
			 	    				// pending data.
			 	    				if(application.session().getPrimaryLogginInfo() && !application.session().getDm80Facade().getPrimaryConnectionStatus())
			 	    				{
			 	    					EventLog.add("*****************************connect************************");
			 	    					application.session().getDm80Facade().connect();
			 	    					application.session().startSendDataIfAvailable();
			 	    				}
			 	 	    			if(application.session().getSecondaryLogginInfo() && !application.session().getDm80Facade().getSecondaryConnectionStatus())
			 	 	    			{
			 	 	    				application.session().getDm80Facade().connectSecondary();
			 	 	    				application.session().startSendDataIfAvailable();
			 	 	    			}
			 	    				
			 	    			}
	    		}
	    		}
	        	  break;
	        }                 




	     }
	 }
		
	private class ShutdownReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both stored login flags are set to false, then the receiving thread blocks for 2000
			// ms before returning.
			application.session().storeLogginInfo(false, false);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class EndCallListener extends PhoneStateListener {
		
		/**
		 * This is a two-state check. OFFHOOK only sets the flag, and IDLE acts only when the flag
		 * is set, then clears it. For example, RINGING followed by IDLE for a missed call does
		 * nothing, while OFFHOOK followed by IDLE handles the active alarm.
		 */
		public void onCallStateChanged(int state, String incomingNumber) {
			if (TelephonyManager.CALL_STATE_OFFHOOK == state) 
				offhook = true;
			if (state == TelephonyManager.CALL_STATE_IDLE && offhook) {
				offhook = false;
				Alarm alarm = application.session().getActiveAlarm();
				if(alarm != null) {			
					// The status becomes Monitored before the Revoked check, so even a revoked
					// alarm gets this status, but it skips the post and the activity.
					application.session().getAlarmController().setNewCurrentAlarmStatus("Monitored");
					if(alarm.status.equals("Revoked")) 
						return;
					if(alarm.IPACSenabled)
						alarm.sender.send(new AlarmHandlingPost(alarm, "IPACSCallFinished"), application.session().checkInternetConnection());
					Intent intent = new Intent(SttMobileService.this, AlarmActivity.class);
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
					// context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					startActivity(intent);
				}
			}
		}
	};
	
	private class WifiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)){   
            	Boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);

            }
            else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){

                // Only a connected Wi-Fi state acts, and only when mobile network info exists and
                // is not connected. If Wi-Fi comes up while mobile data is connected, nothing
                // happens here.
                android.net.NetworkInfo networkInfo=(android.net.NetworkInfo)intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);
                if(networkInfo.isConnected()) {
                	ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                	android.net.NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (!(mMobile == null) && (!mMobile.isConnected())) {

	    	    			// Unlike the mobile-data listener, this path does not check alarm mode
	    	    			// and sends no pending data. It reconnects the whole session if
	    	    			// internet was marked lost, and otherwise only the missing DM80 links.
	    	    			if(!application.session().internetConnected){
	    	    				application.session().reconnectSession();
	    	    			}
	    	    			else
	    	    			{
	    	    				if(!application.session().getDm80Facade().isConnected())
		 	    				{	
	    	    					if(application.session().getPrimaryLogginInfo() && !application.session().getDm80Facade().getPrimaryConnectionStatus())
	    	    						application.session().getDm80Facade().connect();
	    	    					if(application.session().getSecondaryLogginInfo() && !application.session().getDm80Facade().getSecondaryConnectionStatus())
		 	    				{	
	    	    						application.session().getDm80Facade().connectSecondary();
		 	    				}
		 	    			}	
                }   
	    		}

            }
		}
		}
		

	}
	
	
	private class ConnectingReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
						
			// A missing extra defaults to 1, so it means the primary re-login. Any other value
			// logs in to the secondary DM80.
			if(intent.getIntExtra( "DM80Client",1)==1)
			{
				application.session().loginUserAgain();
			}else
			{
				application.session().loginUserToSecondaryDm80();				
			}
		}
		
	}
	
	private class MailReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Each broadcast starts its own thread, which checks connectivity and then sends the
			// status message off the receiver's main thread. Repeated broadcasts therefore start
			// parallel sends.
			new Thread(new Runnable() {
                public void run() {
                	if(application.session().checkInternetConnection()) {
                		application.session().getStatusMessageHandler().sendStatusMessage();
            		}
                }
			}).start();

		}
		
	}
	
	private class OnlineReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// This action only triggers the online-server login. The Online action falls through
			// to the connectivity check, which runs on the receiving thread, and sends the status
			// message on a new thread only if connected.
			if ("com.sttcondigi.com.ConnectOnlineReceiver".equals(intent.getAction())) {
				application.session().loginOnlineServer();
				return;
			}
								
			// Kontrollerar om internetanslutningen har ändrats.
			if(application.session().checkInternetConnection()) {
				new Thread(new Runnable() {
                    public void run() {
                    	application.session().getStatusMessageHandler().sendStatusMessage();
                    }
    			}).start();
    		}
		}

	}
	
	private class ScreenStatusReceiver extends BroadcastReceiver {
		 
		   @Override
		   public void onReceive(Context context, Intent intent) {		   		
		       if (intent.getAction().equals("android.intent.action.SCREEN_OFF")){
		    	   // elapsedRealtime counts from boot, includes deep sleep and ignores wall-clock
		    	   // changes, so the stored screen off and on times stay comparable across time
		    	   // changes.
		    	   application.session().setOffTime(SystemClock.elapsedRealtime());

		       }
		       else if(intent.getAction().equals("android.intent.action.SCREEN_ON")){
		    	   application.session().setOnTime(SystemClock.elapsedRealtime());
		    		   
		       }
		   }

		}
	
	private class TimeChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	int autoTime;
    	// AUTO_TIME is read from Settings.Global on API 17 and later, and from Settings.System
    	// before that. A missing value reads as 0, which counts as manual time.
    	if(Build.VERSION.SDK_INT >= 17)
    		autoTime = android.provider.Settings.Global.getInt(SttMobileService.this.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 0);
    	else
    		autoTime = android.provider.Settings.System.getInt(SttMobileService.this.getContentResolver(), android.provider.Settings.System.AUTO_TIME, 0);
        String action = intent.getAction();
        if(action.equals(Intent.ACTION_TIME_CHANGED)||action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
        	// During an ongoing visit, a clock or zone change sets the flag only when automatic
        	// time is off. With it on, the flag keeps its value. Outside a visit the flag is
        	// cleared. For example, an ongoing visit with AUTO_TIME 0 and a manual clock change
        	// gives setTimeChanged(true).
        	if(application.session().isOnGoingVisit()){
                if(autoTime==0)
                	application.session().setTimeChanged(true);
        	} else {
        		application.session().setTimeChanged(false);
        	}	    		
        }   
    }

	}

}
