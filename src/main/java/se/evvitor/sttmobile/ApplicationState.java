/*
 * Sets up the app process: it starts crash reporting, keeps a static handle to itself for
 * getContext, and builds the Session with a NewAlarmUi callback. It then starts the app's own
 * service and passes the two saved DM80 addresses and a fixed status address to the session. When
 * an alarm arrives, the callback wakes the screen, holds a wake lock and opens AlarmActivity. The
 * wake lock field is shared with mHandler, which releases it 10 seconds after the latest alarm.
 */
package se.evvitor.sttmobile;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import se.evvitor.sttmobile.activity.AlarmActivity;
import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.alarm.NewAlarmUi;
import se.evvitor.sttmobile.log.EventLog;

@ReportsCrashes(formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY", formKey = "")
public class ApplicationState extends Application {

	/**
	 * Holds the lock taken by showNewAlarm; null means none is held here, and the handler sets it
	 * back to null after release so the next alarm takes a fresh one.
	 */
	WakeLock wl=null;
	
	/**
	 * Set in onCreate, so getContext returns null before the application has been created.
	 */
	private static ApplicationState onlyInstance;
	private Session session;

	public Session session() {
		return session;
	}

	@Override
	public void onCreate() {
		// Crash reporting is set up first so failures later in onCreate can be captured.
		ACRA.init(this);
		super.onCreate();
		
		Fabric.with(this, new Crashlytics());        
		
		onlyInstance = this;

		NewAlarmUi newAlarmUi = new NewAlarmUi()
		{
			@Override
			public void showNewAlarm(Alarm newAlarm) {
				
				// Alarms that arrive while the lock is still held reuse it instead of taking
				// another.
				if (wl == null)
				{
					PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
					// FULL_WAKE_LOCK keeps the screen on, and ACQUIRE_CAUSES_WAKEUP turns it on at
					// acquire time so the alarm is visible on a sleeping device.
					wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ALARM");
				
					wl.acquire(); 	
				}
				
				if(mHandler!=null){
					// Dropping any pending release first restarts the countdown from the newest
					// alarm; alarms at 0 s and 7 s keep the lock until 17 s.
					mHandler.removeMessages(MSG_RELEASE_WAKE_LOCK);
					Message msg = mHandler.obtainMessage(MSG_RELEASE_WAKE_LOCK);
					
					mHandler.sendMessageDelayed(msg, 10000L); //10 seconds
				}
				
				Intent intent = new Intent(getApplicationContext(),
						AlarmActivity.class);
				// NEW_TASK is needed because the start comes from the application context, not an
				// activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				getApplicationContext().startActivity(intent);
			}
		};

		// The session must exist before the service start and address setup below, which use it.
		session = new Session(newAlarmUi, this);
		
		Intent intent = new Intent("stt.com.service.START");
		// Setting the package limits the action to this app's own service.
		intent.setPackage(getPackageName());
		startService(intent);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty string is used when the setting has never been saved.
		session.getDm80Facade().setPrimaryAddress(prefs.getString("setting_dm80_1", ""));
		session.getDm80Facade().setSecondaryAddress(prefs.getString("setting_dm80_2", ""));

		session.getStatusMessageConnection().setPrimaryAddress("status.example:6565");

	}
	
	private static final int MSG_RELEASE_WAKE_LOCK = 300;
	
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {

			case MSG_RELEASE_WAKE_LOCK:
				
				if (wl != null) 
				{
					EventLog.add("MSG_RELEASE_WAKE_LOCK");
					try {
						// The isHeld check avoids calling release on a lock that is no longer
						// held; any other exception is only logged.
						if(wl.isHeld()) wl.release();
						wl = null;
					} catch (Exception e) {
						EventLog.add("exception: " + e);
					}
				}
				
				
				break;
			}

			super.handleMessage(msg);
		}
	};


	public static Context getContext() {
		return onlyInstance;
	}
}
