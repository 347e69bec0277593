/*
 * IntentService that, when either login flag in the "logginfile" preferences is set, resets two
 * repeating alarms: one that starts ConnectionStatusService and one that sends a mail broadcast.
 * The stored MailLog value then decides whether both alarms are scheduled again or left cancelled.
 */
package se.evvitor.sttmobile.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class StartStatusConnectionService extends IntentService{
	
	public StartStatusConnectionService() {
		super("StartStatusConnectionService");
	}  
		
	@Override
    protected void onHandleIntent(Intent intent) {
		determineToEnableLog();
    }
	
	/**
	 * Possible values of the stored MailLog preference; DEFAULT_MAIL is also used when no value is
	 * stored.
	 */
	private final static int ENABLE_MAIL = 200;
	private final static int CANCEL_MAIL = 100;
	private final static int DEFAULT_MAIL = 300;

	/**
	 * Repeat interval of the status-service alarm in milliseconds, as setRepeating expects:
	 * 5*1*60*1000 = 300000.
	 */
	private final static int PERIOD = 5*1*60*1000;//300sec = 5min
	/**
	 * 60*60*1000*2 = 7200000 ms between mail broadcasts.
	 */
	private final static int SEND_MAIL = 60*60*1000*2;//2 hours
	
	private final static String PREF_SETTINGS_MAIL_LOG = "PrefMailLog";
	private static final String PREF_LOGIN_PRIMARY = "loggedinprim";
	private static final String PREF_LOGIN_SECONDARY = "loggedinsec";
	private final static String PREF_MAIL_LOG = "MailLog";
	
	private static final String PREF_LOGIN_FILE = "logginfile";
	
	private void determineToEnableLog(){
		SharedPreferences mSharedSettings = getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		int mailValue = mSharedSettings.getInt(PREF_MAIL_LOG, DEFAULT_MAIL);
		boolean settingMailLog = mSharedSettings.getBoolean(PREF_SETTINGS_MAIL_LOG, false);
		
		AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		if(getPrimaryLogginInfo() || getSecondaryLogginInfo()){
			Intent i = new Intent(this, ConnectionStatusService.class);
			// Request code 0 and flags 0 make these PendingIntents match earlier ones built the
			// same way, which lets the cancel calls below remove alarms set on a previous run.
			PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
			
			Intent newIntent = new Intent("com.sttcondigi.com.Mail");
           	PendingIntent pending = PendingIntent.getBroadcast(this, 0, newIntent, 0);
			
			// Both alarms are cancelled before the switch, so CANCEL_MAIL and unknown values end
			// with no alarms, and the scheduling cases start from a clean state.
			mAlarmManager.cancel(pi);
           	mAlarmManager.cancel(pending);
			
			switch (mailValue) {
			case ENABLE_MAIL:
				// Status snapshots start 15 s from now and repeat every PERIOD; the mail broadcast
				// starts 10 s later, at 25 s, and repeats every SEND_MAIL. ELAPSED_REALTIME_WAKEUP
				// counts time since boot and wakes the device.
				mAlarmManager.setRepeating(
						AlarmManager.ELAPSED_REALTIME_WAKEUP, 
						SystemClock.elapsedRealtime() + 15*1000, 
						PERIOD, 
						pi
				);
				
				mAlarmManager.setRepeating(
						AlarmManager.ELAPSED_REALTIME_WAKEUP, 
						SystemClock.elapsedRealtime() + 25*1000,
						SEND_MAIL, 
						pending
				);
				
				break;
			case DEFAULT_MAIL:
				
				// With no explicit MailLog value, alarms are scheduled only if PrefMailLog is
				// already true.
				if(settingMailLog){
				
					mAlarmManager.setRepeating(
							AlarmManager.ELAPSED_REALTIME_WAKEUP, 
							SystemClock.elapsedRealtime() + 15*1000, 
							PERIOD, 
							pi
					);
						
					mAlarmManager.setRepeating(
							AlarmManager.ELAPSED_REALTIME_WAKEUP, 
							SystemClock.elapsedRealtime() + 25*1000,
							SEND_MAIL, 
							pending
					);
		           	
		           	SharedPreferences.Editor editor = mSharedSettings.edit();
		           	editor.putBoolean(PREF_SETTINGS_MAIL_LOG, true);
		           	editor.commit();
	           	}
				
				break;
				
	       case CANCEL_MAIL:
	           break;
	
			default:
				break;
			}
		}
	}
	
	/**
	 * Both login getters read the same preferences file and return false when the key is absent.
	 */
	private boolean getPrimaryLogginInfo() {
		SharedPreferences mSharedSettings = getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		return mSharedSettings.getBoolean(PREF_LOGIN_PRIMARY, false);
	}

	private boolean getSecondaryLogginInfo() {
		SharedPreferences mSharedSettings = getSharedPreferences(PREF_LOGIN_FILE, Context.MODE_PRIVATE);
		return mSharedSettings.getBoolean(PREF_LOGIN_SECONDARY, false);
	}
}
