/*
 * Tests the reason picker in the alarm flow. Reasons stored like a server list feed
 * ReasonSelectionActivity, which AlarmActivity starts for a result when it shows acknowledge
 * options. Picking a row returns the reason to AlarmActivity, which writes it to the alarm, marks
 * it Completed and moves it from the monitored to the finished alarms. A second test checks that
 * back gives RESULT_CANCELED.
 */
package se.evvitor.sttmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;


import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.data.AlarmReasonList;
import se.evvitor.sttmobile.data.TesListItem;
import se.evvitor.sttmobile.storage.AlarmReasonListStorage;

@RunWith(RobolectricTestRunner.class)
public class ReasonSelectionActivityTest {

	private static TesListItem reason(String id, String text) {
		TesListItem item = new TesListItem();
		item.itemId = id;
		item.itemText = text;
		return item;
	}

	/** Stores the reasons as requestReasonList does; at run time the items are TesListItem. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void storeReasons(TesListItem... items) {
		// The raw Vector lets TesListItem objects go into reasonList whatever its declared element
		// type.
		AlarmReasonList list = new AlarmReasonList();
		list.reasonList = new Vector();
		for (TesListItem item : items) {
			((Vector) list.reasonList).add(item);
		}
		new AlarmReasonListStorage().store(list);
	}

	@Test
	public void chosenReasonSignsTheAlarmInAlarmActivity() {
		Session session = ((ApplicationState) RuntimeEnvironment.getApplication()).session();
		storeReasons(reason("R1", "False alarm"), reason("R2", "Helped the client"));

		// The alarm is both the session's active alarm and a monitored one. AlarmActivity then has
		// an alarm to sign, and the monitor has one to move to finished.
		Alarm alarm = new Alarm();
		alarm.alarmCode = "C1";
		alarm.alarmNr = "7";
		alarm.status = "Accepted";
		alarm.dm80Source = "DM80-1";
		session.setActiveAlarm(alarm);
		session.getAlarmMonitor().monitor(alarm);

		AlarmActivity alarmActivity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		alarmActivity.displayAcknowledgeOptions();
		ShadowActivity.IntentForResult request = shadowOf(alarmActivity).getNextStartedActivityForResult();

		ReasonSelectionActivity reasons = Robolectric.buildActivity(ReasonSelectionActivity.class, request.intent).setup().get();
		ListView list = reasons.getListView();
		// populateItems lays out the rows so item 1, the second stored reason R2, can be clicked.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(1);
		assertTrue(reasons.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reasons).getResultCode());
		Intent result = shadowOf(reasons).getResultIntent();

		// The picker's result is handed to AlarmActivity by hand, and the looper is idled so any
		// work it posts runs before the alarm is checked.
		shadowOf(alarmActivity).receiveResult(request.intent, Activity.RESULT_OK, result);
		ShadowLooper.idleMainLooper();

		assertEquals("R2", alarm.alarmReasonID);
		assertEquals("Helped the client", alarm.reasonText);
		assertEquals("Completed", alarm.status);
		// Signing must leave no monitored alarm, looked up with a null argument, and must put this
		// very alarm among the finished ones.
		assertTrue(session.getAlarmMonitor().getMonitoredAlarms(null).isEmpty());
		assertTrue(session.getAlarmMonitor().getFinishedAlarms().contains(alarm));
	}

	@Test
	public void backCancels() {
		ReasonSelectionActivity reasons = Robolectric.buildActivity(ReasonSelectionActivity.class).setup().get();
		reasons.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reasons).getResultCode());
	}
}
