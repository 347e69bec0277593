/*
 * Fills the application's session with finished alarms and visits, starts HistoryActivity and
 * checks the list adapter it builds. The checks cover a title row before each non-empty section,
 * items in stored order, disabled titles, and one view type shared by titles plus one per section.
 * They also cover the views for titles and items, and a click on a visit row that opens
 * FinishedVisitActivity with that visit active. Robolectric gives each test a fresh application,
 * so sessions do not carry over between tests.
 */
package se.evvitor.sttmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.activity.FinishedVisitActivity;
import se.evvitor.sttmobile.activity.HistoryActivity;
import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.visit.Visit;

@RunWith(RobolectricTestRunner.class)
public class SeparatedListAdapterTest {

	/**
	 * The ssn is built from the names, so each consumer made here has a distinct one.
	 */
	private static ServiceConsumer consumer(String first, String last) {
		ServiceConsumer sc = new ServiceConsumer();
		sc.firstName = first;
		sc.lastName = last;
		sc.ssn = first + last;
		return sc;
	}

	/**
	 * Started ten minutes (600000 ms) before now and ended now, marked started and finished.
	 */
	private static Visit finishedVisit(String serverId, ServiceConsumer sc) {
		Visit v = new Visit();
		v.serverId = serverId;
		v.consumer = sc;
		v.startTime = new Date(System.currentTimeMillis() - 600000);
		v.endTime = new Date();
		v.started = true;
		v.status = Visit.STATUS_FINISHED;
		return v;
	}

	/** History shows a finished-alarm section and a finished-visit section, each under its title. */
	@Test
	public void historySectionsHaveTitleRowsAndClicksReachTheItems() {
		Session session = ((ApplicationState) RuntimeEnvironment.getApplication()).session();
		Alarm alarm = new Alarm();
		alarm.consumer = consumer("Anna", "Berg");
		alarm.alarmCode = "C1";
		alarm.timeClosed = new Date();
		// Everything goes into the session before the activity is built, so its setup already sees
		// the alarm and both visits.
		session.getAlarmMonitor().getFinishedAlarms().add(alarm);
		Visit first = finishedVisit("V1", consumer("Carl", "Dahl"));
		Visit second = finishedVisit("V2", consumer("Eva", "Ek"));
		session.getVisitHandler().getStoredVisits().add(first);
		session.getVisitHandler().getStoredVisits().add(second);

		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView list = history.getListView();
		ListAdapter adapter = list.getAdapter();

		// header, alarm, header, visit, visit
		assertEquals(5, adapter.getCount());
		// Alarms come first: positions 0 and 2 are the title strings, 1 is the alarm, and 3 and 4
		// are the visits in the order they were stored.
		assertEquals(history.getString(R.string.title_finished_alarms), adapter.getItem(0));
		assertSame(alarm, adapter.getItem(1));
		assertEquals(history.getString(R.string.title_finished_visits), adapter.getItem(2));
		assertSame(first, adapter.getItem(3));
		assertSame(second, adapter.getItem(4));

		// Title rows are disabled, so the list never treats them as clickable items.
		assertFalse(adapter.areAllItemsEnabled());
		assertFalse(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(1));
		assertFalse(adapter.isEnabled(2));
		assertTrue(adapter.isEnabled(3));

		// One type for the headers plus one per section adapter.
		assertEquals(3, adapter.getViewTypeCount());
		// Both titles share one type; the alarm's type differs from the titles' and from the
		// visits', while the two visits share theirs.
		assertEquals(adapter.getItemViewType(0), adapter.getItemViewType(2));
		assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1));
		assertNotEquals(adapter.getItemViewType(1), adapter.getItemViewType(3));
		assertEquals(adapter.getItemViewType(3), adapter.getItemViewType(4));

		// With a null convertView a new view is made; the title row shows its string in
		// list_header_title.
		View header = adapter.getView(2, null, list);
		assertEquals(history.getString(R.string.title_finished_visits),
				((TextView) header.findViewById(R.id.list_header_title)).getText().toString());
		// Item views carry their visit as the tag.
		assertSame(second, adapter.getView(4, null, list).getTag());

		// The list needs laid-out child views before performItemClick can reach position 4; the
		// click returns true only when a listener handled it.
		shadowOf(list).populateItems();
		assertTrue(shadowOf(list).performItemClick(4));
		Intent started = shadowOf(history).getNextStartedActivity();
		assertEquals(FinishedVisitActivity.class.getName(), started.getComponent().getClassName());
		// The click makes the clicked visit, the second one, the session's active visit.
		assertSame(second, session.getActiveVisit());
	}

	/** Empty sections are not added, so a section without rows shows no title either. */
	@Test
	public void onlyNonEmptySectionsAreShown() {
		// No alarm is added, so the alarm section and its title are left out: one title plus one
		// visit gives 2 rows.
		Session session = ((ApplicationState) RuntimeEnvironment.getApplication()).session();
		Visit only = finishedVisit("V3", consumer("Gus", "Holm"));
		session.getVisitHandler().getStoredVisits().add(only);

		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListAdapter adapter = history.getListView().getAdapter();

		assertEquals(2, adapter.getCount());
		assertEquals(history.getString(R.string.title_finished_visits), adapter.getItem(0));
		assertSame(only, adapter.getItem(1));
		assertFalse(adapter.isEnabled(0));
	}
}
