/*
 * On any broadcast it receives, clears both stored logged-in flags and then starts the app's own
 * service through the START action, so the service comes up with no login marked.
 */
package se.evvitor.sttmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {

	private final static String PREF_LOGIN_FILE = "logginfile";
	private final static String PREF_LOGIN_PRIMARY = "loggedinprim";
	private final static String PREF_LOGIN_SECONDARY = "loggedinsec";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = context.getSharedPreferences(PREF_LOGIN_FILE, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Both flags are written through one editor and committed synchronously before the service
		// is started, so the service sees the cleared state.
		editor.putBoolean(PREF_LOGIN_PRIMARY, false); 
		editor.putBoolean(PREF_LOGIN_SECONDARY, false); 
		editor.commit();
		
		Intent bIntent = new Intent("stt.com.service.START");
		bIntent.setPackage(context.getPackageName());
		context.startService(bIntent);
	}
}
