/*
 * Tracks alarms the user is handling until they complete, and reminds the user about them on a
 * repeating timer. monitor adds an alarm, attaches monitorObserver and sets a one-shot
 * AlarmManager reminder. Each time the reminder fires, the call chain ends in
 * checkMonitoredAlarms, which reminds the user and sets the next reminder, so the chain runs only
 * while alarms stay open and the session is logged in. The observer moves completed alarms into
 * finishedAlarms and drops revoked ones. Once the monitored list is empty, the pending reminder is
 * cancelled. loadMonitoredAlarms only reads storage and never changes either in-memory list.
 */
package se.evvitor.sttmobile.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.Vector;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.receiver.ScheduleAlarmReceiver;
import se.evvitor.sttmobile.storage.AlarmInfoStorage;
import se.evvitor.sttmobile.util.CalendarUtil;

/**
 * Keeps the alarms this user has taken or monitors until they are completed, and reminds the user
 * of them: every monitorReminderTimeout seconds AlarmManager wakes ScheduleAlarmReceiver, which
 * has SenderService call checkMonitoredAlarms. Completed alarms go to the finished list that
 * History shows.
 */
public class AlarmMonitor {

	/**
	 * Action of the reminder broadcast to ScheduleAlarmReceiver.
	 */
	public static final String ACTION_MONITOR_REMINDER = "stt.com.alarmmonitor.MONITOR_REMINDER";

	/**
	 * Supplies the login state, the reminder timeout setting and wakePhone.
	 */
	private final Session session;
	/**
	 * Open alarms being watched; holds at most one entry per code and number pair, because monitor
	 * removes matches before adding.
	 */
	private final Vector<Alarm> monitoredAlarms = new Vector<Alarm>();
	/**
	 * Completed alarms, newest at index 0; nothing in this class removes entries, only callers of
	 * getFinishedAlarms can.
	 */
	private final Vector<Alarm> finishedAlarms = new Vector<Alarm>();

	/**
	 * Completed alarms leave the monitored list and join the finished list; revoked ones (taken by
	 * someone else) just leave it.
	 */
	private final Alarm.AlarmObserver monitorObserver = new Alarm.AlarmObserver() {
		@Override
		public void alarmStatusChanged(Alarm alarm, String previousStatus) {
			// Any other status change leaves both lists as they are.
			if ("Completed".equals(alarm.status)) {
				clearMontioredAlarm(alarm);
			} else if ("Revoked".equals(alarm.status)) {
				removeMonitored(alarm);
			}
		}
	};

	public AlarmMonitor(Session s) {
		session = s;
	}

	/**
	 * Starts watching the alarm; an alarm with the same code and number is replaced. The reminder
	 * is (re)scheduled.
	 */
	public void monitor(Alarm a) {
		EventLog.add("Monitoring alarm " + a.alarmNr);
		// Drops this same object, or an older copy with equal code and number, so monitoring an
		// alarm again never leaves two entries.
		removeMonitored(a);
		monitoredAlarms.add(a);
		a.addAlarmObserver(monitorObserver);
		// Setting the same PendingIntent again replaces the pending reminder, so the timer
		// restarts from now instead of adding a second one.
		scheduleReminder();
	}

	/**
	 * Called when the alarm is completed: it is no longer monitored and is added to the finished
	 * alarms (once, though this is called both by the status change and by signAlarm). An alarm
	 * that was never signed is closed now.
	 */
	public void clearMontioredAlarm(Alarm a) {
		// The observer is left on the alarm: this may run inside the alarm's own observer loop.
		removeMonitored(a);
		// An alarm that was already signed keeps its close time, so the repeated call only stamps
		// the time once.
		if (a.timeClosed == null) {
			a.timeClosed = CalendarUtil.getTime();
		}
		// contains compares with equals, which stops the second call from adding the alarm twice.
		if (!finishedAlarms.contains(a)) {
			finishedAlarms.add(0, a);
		}
		// Cancels only when no alarm remains, because other open alarms still need their reminder.
		if (monitoredAlarms.isEmpty()) {
			cancelReminder();
		}
	}

	/**
	 * Run from SenderService when the reminder fires: while the user is logged in and an alarm
	 * is still open, the user is reminded and the next reminder is scheduled.
	 */
	public void checkMonitoredAlarms() {
		// Returning without calling scheduleReminder ends the reminder chain; a later monitor call
		// starts it again.
		if (!session.isLoggedIn() || monitoredAlarms.isEmpty()) {
			EventLog.add("checkMonitoredAlarms: no reminder");
			return;
		}
		EventLog.add("checkMonitoredAlarms: " + monitoredAlarms.size() + " monitored alarms open");
		remind();
		// The reminder fires only once, so it has to be set again for the next round.
		scheduleReminder();
	}

	/**
	 * Reads the stored monitored alarms that are not completed.
	 */
	public Vector<Alarm> loadMonitoredAlarms() {
		Vector<Alarm> alarms = new Vector<Alarm>();
		AlarmInfoStorage storage = new AlarmInfoStorage(ApplicationState.getContext());
		// If reading fails, the error is logged and the alarms read so far are still returned.
		Cursor c = storage.getMonitoredAlarmsCursor();
		try {
			if (c.moveToFirst()) {
				do {
					Alarm alarm = storage.getSimpleAlarmFromCursor(c);
					// Skips rows that give no alarm and alarms that were completed before they
					// were stored.
					if (alarm != null && !"Completed".equals(alarm.status)) {
						alarms.add(alarm);
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			EventLog.addError("Failed to load monitored alarms.", e);
		} finally {
			// The cursor is closed whether or not reading failed.
			c.close();
		}
		EventLog.add("Loaded " + alarms.size() + " monitored alarms");
		return alarms;
	}

	/**
	 * A copy of the alarms monitored now, for display.
	 */
	public Vector<Alarm> getMonitoredAlarms(Context c) {
		// Returns a snapshot: later monitor or clear calls do not change the returned Vector, and
		// changing it does not touch the monitored list.
		return new Vector<Alarm>(monitoredAlarms);
	}

	/**
	 * The live list of finished alarms; callers may refill it.
	 */
	public Vector<Alarm> getFinishedAlarms() {
		// Not a copy: clearMontioredAlarm keeps adding to this same Vector.
		return finishedAlarms;
	}

	private void removeMonitored(Alarm a) {
		// Vector's own methods lock the same object, so the scan and its removals run as one step
		// with respect to other calls on the list.
		synchronized (monitoredAlarms) {
			// Walks backwards so that removing index i does not shift the entries still to be
			// visited.
			for (int i = monitoredAlarms.size() - 1; i >= 0; i--) {
				Alarm m = monitoredAlarms.get(i);
				// Matches by identity, or when code and number are both non-null and equal; for
				// example, a copy loaded from storage is replaced by a live object with the same
				// code and number.
				if (m == a || (m.alarmCode != null && m.alarmCode.equals(a.alarmCode)
						&& m.alarmNr != null && m.alarmNr.equals(a.alarmNr))) {
					monitoredAlarms.remove(i);
					// The alarm passed in keeps its observer; only the replaced copies lose it.
					if (m != a) {
						m.removeAlarmObserver(monitorObserver);
					}
				}
			}
		}
	}

	private void remind() {
		final Context context = ApplicationState.getContext();
		session.wakePhone();
		try {
			// A sound failure is only logged, so the toast is still shown.
			AlarmController.playsound();
		} catch (Exception e) {
			EventLog.addError("Failed to play reminder sound", e);
		}
		// May run on the service's worker thread, so the toast is shown from the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.forgot_monitored_alarm, Toast.LENGTH_LONG).show();
			}
		});
	}

	private PendingIntent reminderIntent() {
		Context context = ApplicationState.getContext();
		Intent intent = new Intent(context, ScheduleAlarmReceiver.class);
		intent.setAction(ACTION_MONITOR_REMINDER);
		// Request code 0 and the fixed action give the same PendingIntent on every call, which
		// lets set replace the reminder and cancel find it; Android 12 and later require
		// FLAG_IMMUTABLE or FLAG_MUTABLE.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * One reminder after monitorReminderTimeout seconds; none when the timeout is not positive.
	 */
	private void scheduleReminder() {
		int timeout = session.getSettings().monitorReminderTimeout;
		if (timeout <= 0) {
			return;
		}
		AlarmManager alarmManager = (AlarmManager) ApplicationState.getContext().getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
		// The 1000L keeps the sum in long arithmetic: 60 s gives 60000 ms, and timeouts above
		// 2147483 s do not overflow an int.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + timeout * 1000L, reminderIntent());
	}

	private void cancelReminder() {
		AlarmManager alarmManager = (AlarmManager) ApplicationState.getContext().getSystemService(Context.ALARM_SERVICE);
		// Cancel finds the reminder by an equal intent and request code, so this works from any
		// call, not only from the one that set it.
		alarmManager.cancel(reminderIntent());
	}
}
