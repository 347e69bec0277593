/*
 * Reacts to Bluetooth link-level connect and disconnect broadcasts by showing the device name in a
 * long toast and writing it to the log. Any other action is reported with the intent's categories.
 */
package se.evvitor.sttmobile.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class BluetoothReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		String name = device.getName();
		if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			log(context, "Disconnected " + name);
			// The name is lowercased before the substring test, so matching ignores case, and a
			// null name is checked first because a device may report no name.
			if (name != null && name.toLowerCase().contains("mymax")) {
			}
		} else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			log(context, "Connected " + name);
			if (name != null && name.toLowerCase().contains("desire")) {
			} else if (name != null && name.toLowerCase().contains("mymax")) {
			}
		} else {
			log(context, "Other " + name + intent.getCategories());
		}
	}

	/**
	 * Every message goes to the screen and also to the system log under the SmBtReceiver tag.
	 */
	private void log(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		Log.i("SmBtReceiver", msg);
	}
}
