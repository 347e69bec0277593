/*
 * Forwards every broadcast it receives to the app's own service as a keep-alive send request;
 * setPackage keeps the implicit intent inside this package.
 */
package se.evvitor.sttmobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KeepAliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent bIntent = new Intent("stt.com.senderservice.SEND_KEEPALIVE");
		bIntent.setPackage(context.getPackageName());
		context.startService(bIntent);
	}
}
