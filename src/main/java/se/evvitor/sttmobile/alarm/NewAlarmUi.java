/*
 * Defines how a screen is asked to present a single newly arrived Alarm.
 */
package se.evvitor.sttmobile.alarm;

/**
 * Shows a newly received alarm to the user.
 */
public interface NewAlarmUi {
	void showNewAlarm(Alarm newAlarm);
}
