/*
 * Defines the callback through which a status change for an existing alarm arrives, one
 * AlarmStatusMessage per call.
 */
package se.evvitor.sttmobile.alarm;

import se.evvitor.sttmobile.data.AlarmStatusMessage;

/**
 * Receives alarm status updates pushed by a DM80 server.
 */
public interface AlarmStatusMessageListener {
	void onAlarmStatusMessage(AlarmStatusMessage alarmStatusMessage);
}
