/*
 * Defines the callback that hands over each newly received Alarm object.
 */
package se.evvitor.sttmobile.alarm;

/**
 * Receives alarms pushed by a DM80 server.
 */
public interface NewAlarmListener {
	void onNewAlarm(Alarm alarm);
}
