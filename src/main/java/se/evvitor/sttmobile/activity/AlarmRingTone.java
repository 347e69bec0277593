package se.evvitor.sttmobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.alarm.AlarmController;
import se.evvitor.sttmobile.log.EventLog;

/**
 * Lets the user pick the alarm ring signal with the system sound picker; the pick is stored
 * through AlarmController.setRingSignal (file "RingSignal"). The sound copied to Ringtones at login
 * is among the choices.
 */
public class AlarmRingTone extends SttMobileActivity {

	private static final int PICK_RING_SIGNAL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			picker.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
			picker.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.larm_signal));
			picker.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			picker.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
			picker.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, session().getAlarmController().getSignalURI());
			startActivityForResult(picker, PICK_RING_SIGNAL);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_RING_SIGNAL) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null) {
					EventLog.add("New alarm ring signal: " + uri);
					AlarmController.setRingSignal(uri);
				}
			}
			finish();
		}
	}
}
