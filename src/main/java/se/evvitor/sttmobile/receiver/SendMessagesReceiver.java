/*
 * Records an event-log entry, then asks the app's own service to send message data. The service is
 * reached through setPackage, and nothing from the received intent is passed along.
 */
package se.evvitor.sttmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.evvitor.sttmobile.log.EventLog;

public class SendMessagesReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

	    EventLog.add("message received");
		
		Intent bIntent = new Intent("stt.com.senderservice.SEND_MESSAGE_DATA");
		bIntent.setPackage(context.getPackageName());
		context.startService(bIntent);
	}

}
