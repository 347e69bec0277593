/*
 * Holds the alarm sound clip ids and the shared static timer state for repeating alarm sounds.
 * Stopping cancels the current timer task and clears its reference, and any failure is logged to
 * EventLog instead of being thrown.
 */
package se.evvitor.sttmobile.util;

import java.util.Timer;
import java.util.TimerTask;

import se.evvitor.sttmobile.log.EventLog;

public class SoundUtil {
    /**
     * Ids passed as the soundClip argument of playAlarmSound.
     */
    public class SoundClip {
        public static final int IncomingVoiceAlarmSound = 0;
        public static final int IncomingTechnicalAlarmSound = 1;
        public static final int AutoRestartAlarmSound = 2;
    }

    static final String STOP_ERROR_MSG = "Failed to stop sound.";
    static final String PLAY_ERROR_MSG = "Failed to play sound.";
    static final String ALARM_SOUND_FILE = "/snd/alarm.wav";

    static final int AUTO_RESTART_ALARM_SOUND_PERIOD = 30*1000;
    static final int AUTO_RESTART_ALARM_SOUND_MAX_PLAY_COUNT = 30;
    static int autoRestartAlarmSoundPlayCount = 0;

    static Timer alarmSoundTimer = null;
    static TimerTask alarmSoundTimerTask = null;

    public static void playAlarmSound(int soundClip) { }

    public static void stopAlarmSound() {
        try {
            cancelAlarmSoundTimerTask();
        } catch (Exception e) {
            EventLog.addError(STOP_ERROR_MSG, e);
        }
    }

    private static void cancelAlarmSoundTimerTask() {
        // Clearing the reference after cancel makes a repeated stop do nothing.
        if (alarmSoundTimerTask!=null) {
            alarmSoundTimerTask.cancel();
            alarmSoundTimerTask = null;
        }
    }
}
