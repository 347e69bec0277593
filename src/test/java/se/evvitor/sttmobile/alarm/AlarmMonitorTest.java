/*
 * Tests AlarmMonitor on the application's own Session under Robolectric: each test monitors plain
 * Accepted alarms and reads the outcome from the monitor's lists and from the AlarmManager shadow,
 * where the reminder is found by its action. setUp sets a reminder timeout of 30 so monitoring
 * schedules a reminder, and tests change statuses through Alarm.setAlarmStatus to see the monitor
 * react.
 */
package se.evvitor.sttmobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.time.Duration;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.receiver.ScheduleAlarmReceiver;

@RunWith(RobolectricTestRunner.class)
public class AlarmMonitorTest {

	private Session session;
	private AlarmMonitor monitor;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		session = ((ApplicationState) context).session();
		// A non-zero timeout makes monitor() schedule a reminder; noReminderWithoutTimeout sets it
		// to 0.
		session.getSettings().monitorReminderTimeout = 30;
		monitor = session.getAlarmMonitor();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Only code, number and Accepted status are set; two alarms with the same number count as one
	 * for the monitor.
	 */
	private static Alarm alarm(String nr) {
		Alarm a = new Alarm();
		a.alarmCode = "C1";
		a.alarmNr = nr;
		a.status = "Accepted";
		return a;
	}

	/**
	 * The first scheduled alarm whose intent has the reminder action, null when none.
	 */
	private ShadowAlarmManager.ScheduledAlarm reminder() {
		for (ShadowAlarmManager.ScheduledAlarm s : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(s.operation).getSavedIntent();
			if (AlarmMonitor.ACTION_MONITOR_REMINDER.equals(i.getAction())) {
				return s;
			}
		}
		return null;
	}

	@Test
	public void monitoredAlarmIsRemindedUntilCompletedThenFinishedOnce() {
		Alarm a = alarm("1");
		monitor.monitor(a);

		assertEquals(1, monitor.getMonitoredAlarms(null).size());
		ShadowAlarmManager.ScheduledAlarm reminder = reminder();
		Intent reminderIntent = shadowOf(reminder.operation).getSavedIntent();
		assertEquals(ScheduleAlarmReceiver.class.getName(), reminderIntent.getComponent().getClassName());

		// Completing through the status (as signAlarm does) and then clearing again (signAlarm's
		// own call) finishes the alarm exactly once and stops the reminder.
		a.setAlarmStatus("Completed");
		monitor.clearMontioredAlarm(a);

		assertTrue(monitor.getMonitoredAlarms(null).isEmpty());
		assertEquals(1, monitor.getFinishedAlarms().size());
		// Identity check: the finished list holds the monitored instance itself.
		assertTrue(monitor.getFinishedAlarms().get(0) == a);
		assertNull(reminder());
	}

	@Test
	public void sameAlarmMonitoredTwiceIsKeptOnceAndRevokedIsDropped() {
		monitor.monitor(alarm("1"));
		Alarm again = alarm("1");
		// Same number as the first: the list keeps one entry for it, the later instance.
		monitor.monitor(again);
		Alarm other = alarm("2");
		monitor.monitor(other);
		assertEquals(2, monitor.getMonitoredAlarms(null).size());

		// Setting Revoked alone drops the alarm, and it never reaches the finished list.
		other.setAlarmStatus("Revoked");
		assertEquals(1, monitor.getMonitoredAlarms(null).size());
		assertTrue(monitor.getMonitoredAlarms(null).get(0) == again);
		assertTrue(monitor.getFinishedAlarms().isEmpty());
	}

	@Test
	public void checkRemindsOnlyWhenLoggedInWithOpenAlarms() {
		monitor.monitor(alarm("1"));
		long first = reminder().triggerAtTime;
		// Moves the device clock 10 s so a reminder scheduled now lands 10000 ms later than the
		// first.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));

		// Logged out: the check neither toasts nor reschedules, so the trigger time stays at
		// first.
		session.setloginInfo(false, false);
		monitor.checkMonitoredAlarms();
		ShadowLooper.idleMainLooper();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(first, reminder().triggerAtTime);

		session.setloginInfo(true, false);
		monitor.checkMonitoredAlarms();
		ShadowLooper.idleMainLooper();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.forgot_monitored_alarm),
				ShadowToast.getTextOfLatestToast());
		// Rescheduled from the advanced clock with the same delay: if the first was now + d, the
		// new one is now + 10000 + d, that is first + 10000.
		assertEquals(first + 10000, reminder().triggerAtTime);
	}

	@Test
	public void noReminderWithoutTimeout() {
		session.getSettings().monitorReminderTimeout = 0;
		monitor.monitor(alarm("1"));
		// A timeout of 0 schedules no reminder, yet the alarm is still monitored.
		assertNull(reminder());
		assertFalse(monitor.getMonitoredAlarms(null).isEmpty());
	}
}
