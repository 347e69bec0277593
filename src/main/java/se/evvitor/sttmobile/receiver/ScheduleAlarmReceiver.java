/*
 * Forwards every broadcast it receives to the app's own service as a schedule-alarm request;
 * setPackage keeps the intent inside this package.
 */
package se.evvitor.sttmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduleAlarmReceiver extends BroadcastReceiver {	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Intent bIntent = new Intent("stt.com.senderservice.SCEDULE_ALARM");
		bIntent.setPackage(context.getPackageName());
		context.startService(bIntent);
	}
}
