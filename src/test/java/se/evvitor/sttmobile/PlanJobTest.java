/*
 * Exercises the planning side of the app from the logged-in home screen: performing listed visits,
 * finding clients through the search provider, visit and action exceptions, personal activities,
 * work-time stamps, shared visits, plan refresh and the service picker. Each test drives
 * activities as a user would, through the JobScreens helpers that tap rows by their text, open the
 * activity a click started, answer dialogs and hand results back. It then reads the server's posts
 * in arrival order with waitForPosts. A performed visit yields TaskMessage posts with RegType 31,
 * 36 and 33 in that order. VisitIDs are plan ids followed by the base class's today value.
 */
package se.evvitor.sttmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evvitor.sttmobile.JobScreens.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import se.evvitor.sttmobile.activity.ActionExceptionActivity;
import se.evvitor.sttmobile.activity.CommonVisitActivity;
import se.evvitor.sttmobile.activity.CommonVisitHistoryActivity;
import se.evvitor.sttmobile.activity.ConsumerActionActivity;
import se.evvitor.sttmobile.activity.ExpandableActivity;
import se.evvitor.sttmobile.activity.FinishedVisitActivity;
import se.evvitor.sttmobile.activity.HistoryActivity;
import se.evvitor.sttmobile.activity.VisitExceptionActivity;
import se.evvitor.sttmobile.activity.HomeActivity;
import se.evvitor.sttmobile.activity.OptionsTeamSelection;
import se.evvitor.sttmobile.activity.PersonalActivity;
import se.evvitor.sttmobile.activity.TimeStampActivity;
import se.evvitor.sttmobile.activity.VisitActivity;
import standin.Received;

/** Planning and visit jobs from the home screen after anna's login, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlanJobTest extends HomeJobBase {

	/** The day's visits are listed; one is performed from its row and reported 1, 2, 3. */
	@Test
	public void visitFromTheHomeListIsPerformedAndReported() throws Exception {
		ListView list = home.getListView();
		String rows = String.join("\n", rows(list));
		// The home list must show both clients and all three of the day's visits.
		assertTrue(rows, rows.contains("Greta Svensson") && rows.contains("Olle Nilsson"));
		assertTrue(rows, rows.contains("Morning") && rows.contains("Lunch") && rows.contains("Evening"));

		// tapRow picks the row that contains every given text.
		tapRow(list, "Olle Nilsson", "Lunch");
		VisitActivity visit = open(VisitActivity.class, next(home));
		// The first click starts the visit and the second stops it.
		visit.findViewById(R.id.visit_button).performClick();
		visit.findViewById(R.id.visit_button).performClick();
		yes(); // a stop within 30 s of the start is confirmed
		// Confirming the stop closes the visit screen.
		assertTrue(visit.isFinishing());

		List<Received> posts = waitForPosts("TaskMessage", 3);
		assertEquals(3, posts.size());
		assertEquals("31", posts.get(0).value("RegType"));
		assertEquals("36", posts.get(1).value("RegType"));
		assertEquals("33", posts.get(2).value("RegType"));
		for (Received r : posts) {
			assertEquals("V3-" + today, r.value("VisitID"));
			assertEquals("193505052345", r.value("SSN"));
			assertEquals("1001", r.personnelId);
		}
		// The service post lists both services performed, S2 and S3.
		assertTrue(posts.get(1).xml, posts.get(1).xml.contains("<ServiceID>S2</ServiceID>")
				&& posts.get(1).xml.contains("<ServiceID>S3</ServiceID>"));
		// The finish post's StartTime equals the start post's DateTime, tying the report to the
		// moment the visit started.
		assertEquals(posts.get(0).value("DateTime"), posts.get(2).value("StartTime"));

		// Back home the visit has left the plan.
		backHome();
		String after = String.join("\n", rows(home.getListView()));
		// A reported visit is no longer shown in the plan.
		assertTrue(after, !after.contains("Lunch"));
	}

	/**
	 * The search dialog as Android runs it from xml/searchable: suggestions from the provider for
	 * the typed text, and the chosen one sent to the searchable home screen as a VIEW of its row.
	 */
	private void searchAndPick(String typed, String suggestion) {
		// Only the search entry is opened here; the provider is then queried directly, as the
		// search dialog would query it.
		quickAction(home, R.id.logout_image, R.string.search_hint);
		Uri suggest = Uri.parse("content://" + PersonInfoContentProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		// The selection " ?" with the typed text as its argument matches the way Android passes a
		// suggestion query.
		Cursor c = home.getContentResolver().query(suggest, null, " ?", new String[] { typed }, null);
		String rowId = null;
		// Keeps the id of the last row whose text equals the wanted suggestion; if none matches,
		// rowId stays null and the assertion below fails.
		while (c.moveToNext()) {
			if (suggestion.equals(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)))) {
				rowId = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
			}
		}
		c.close();
		assertTrue("no suggestion " + suggestion, rowId != null);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://" + PersonInfoContentProvider.AUTHORITY + "/rowid/" + rowId));
		// Delivers the VIEW intent to the running home screen as a new intent.
		homeScreen.newIntent(view);
	}

	/** A found client leads to a chosen planned visit, or to an unplanned one. */
	@Test
	public void foundClientLeadsToPlannedOrUnplannedVisit() throws Exception {
		searchAndPick("Gre", "Greta Svensson");
		ConsumerActionActivity consumer = open(ConsumerActionActivity.class, next(home));
		List<String> visits = rows(consumer.getListView());
		assertTrue(visits.toString(), visits.toString().contains("Morning") && visits.toString().contains("Evening"));
		tapRow(consumer.getListView(), "Evening");
		open(VisitActivity.class, next(consumer));
		// Choosing a planned visit from the client's list starts it at once: a 31 post arrives
		// without the visit button being pressed.
		Received started = waitForPosts("TaskMessage", 1).get(0);
		assertEquals("V4-" + today, started.value("VisitID"));
		assertEquals("31", started.value("RegType"));

		searchAndPick("Nils", "Olle Nilsson");
		consumer = open(ConsumerActionActivity.class, next(home));
		ListView list = consumer.getListView();
		// The unplanned-visit entry is the list's last position, its footer, so its view is built
		// and clicked directly.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick(); // the footer
		VisitActivity unplanned = open(VisitActivity.class, next(consumer));
		assertTrue(text(unplanned.findViewById(R.id.top_text)).contains(home.getString(R.string.title_unplanned_visit)));
		unplanned.findViewById(R.id.visit_button).performClick();
		// The second TaskMessage of the test is the unplanned visit's start.
		Received olle = waitForPosts("TaskMessage", 2).get(1);
		assertEquals("193505052345", olle.value("SSN"));
		assertEquals("31", olle.value("RegType"));
		// An unplanned visit gets an id of its own, not the planned V3 one.
		assertTrue(olle.value("VisitID"), !olle.value("VisitID").startsWith("V3"));
	}

	private VisitActivity openVisit(String client, String name) {
		tapRow(home.getListView(), client, name);
		return open(VisitActivity.class, next(home));
	}

	/**
	 * A visit reported as not performed, with a missed-visit exception and a reason,
	 * is reported so and shows in the history with its exception.
	 */
	@Test
	public void visitExceptionIsReportedAndShownInHistory() throws Exception {
		VisitActivity visit = openVisit("Greta Svensson", "Morning");
		// Menu item 0 opens the exception picker for a result; askedFor returns that request and
		// giveBack hands the result to the visit.
		assertTrue(shadowOf(visit).clickMenuItem(0));
		ShadowActivity.IntentForResult request = askedFor(visit);
		VisitExceptionActivity exceptions = open(VisitExceptionActivity.class, request.intent);
		tapRow((ListView) exceptions.findViewById(R.id.missed_exceptions_list), "Client not at home");
		typeInDialog(R.id.reson_edit, "Door locked, no answer");
		yes();
		giveBack(visit, request, exceptions);
		// A missed-visit exception ends the visit without it being started.
		assertTrue(visit.isFinishing());

		Received report = waitForPosts("TaskMessage", 1).get(0);
		assertEquals("33", report.value("RegType"));
		assertEquals("V1-" + today, report.value("VisitID"));
		// The chosen exception is reported as E3, with the typed reason as Note.
		assertEquals("E3", report.value("VisitExceptID"));
		assertEquals("Door locked, no answer", report.value("Note"));

		backHome();
		quickAction(home, R.id.logout_image, R.string.history);
		HistoryActivity history = open(HistoryActivity.class, next(home));
		tapRow(history.getListView(), "Greta Svensson");
		FinishedVisitActivity finished = open(FinishedVisitActivity.class, next(history));
		assertEquals("Client not at home", ((TextView) finished.findViewById(R.id.exception_text)).getText().toString());
		// The history detail shows the exception's name and the client's stored address.
		assertEquals("Storgatan 1, Stockholm", ((TextView) finished.findViewById(R.id.address_text)).getText().toString());
	}

	/** A deviation picked during the visit reaches the visit's report when it stops. */
	@Test
	public void actionExceptionReachesTheReport() throws Exception {
		VisitActivity visit = openVisit("Olle Nilsson", "Lunch");
		// The visit is started first, so menu item 0 now opens the action-exception list instead.
		visit.findViewById(R.id.visit_button).performClick();
		assertTrue(shadowOf(visit).clickMenuItem(0));
		ShadowActivity.IntentForResult request = askedFor(visit);
		ActionExceptionActivity exceptions = open(ActionExceptionActivity.class, request.intent);
		tapRow((ListView) exceptions.findViewById(R.id.missed_exceptions_list), "Client not at home");
		giveBack(visit, request, exceptions);
		// A deviation during the visit keeps the visit open.
		assertTrue(!visit.isFinishing());

		visit.findViewById(R.id.visit_button).performClick();
		yes();
		// The third post is the finish, which carries the picked deviation's id and name.
		Received finished = waitForPosts("TaskMessage", 3).get(2);
		assertEquals("33", finished.value("RegType"));
		assertEquals("E3", finished.value("VisitExceptID"));
		assertEquals("Client not at home", finished.value("Note"));
	}

	/** A personal activity of the plan is started and stopped; both are registered. */
	@Test
	public void personalActivityIsStartedAndStopped() throws Exception {
		tapRow(home.getListView(), "Documentation");
		PersonalActivity activity = open(PersonalActivity.class, next(home));
		activity.findViewById(R.id.activityaction).performClick();
		// After the first click the button offers a stop; the text is compared with its '|'
		// separators removed.
		assertEquals(home.getString(R.string.button_stop_activity), text(activity.findViewById(R.id.activityaction)).replace("|", ""));
		activity.findViewById(R.id.activityaction).performClick();
		// The second click stops the activity and closes the screen.
		assertTrue(activity.isFinishing());

		List<Received> regs = waitForPosts("Registration", 2);
		assertEquals("ACT_START", regs.get(0).value("EventType"));
		assertEquals("ACT_STOP", regs.get(1).value("EventType"));
		assertEquals("A2", regs.get(1).value("ActivityID"));
		assertEquals("A2-" + today, regs.get(1).value("InstanceID"));
		// The stop post repeats the start's StartTime, so the server can pair the two.
		assertEquals(regs.get(0).value("StartTime"), regs.get(1).value("StartTime"));
		// A length of 14 fits a yyyyMMddHHmmss stamp.
		assertTrue(regs.get(1).value("StopTime").length() == 14);
	}

	/** Work time is stamped in and out; the server gets both and the screen the worked time. */
	@Test
	public void workTimeIsStamped() throws Exception {
		quickAction(home, R.id.logout_image, R.string.timestamp);
		TimeStampActivity stamp = open(TimeStampActivity.class, next(home));
		stamp.findViewById(R.id.start_time).performClick();
		// The stamp state is kept in the default preferences as "start" or "stop".
		assertEquals("start", PreferenceManager.getDefaultSharedPreferences(home).getString("work_status", ""));
		stamp.findViewById(R.id.stop_time).performClick();
		assertEquals("stop", PreferenceManager.getDefaultSharedPreferences(home).getString("work_status", ""));
		assertTrue(text(stamp.findViewById(R.id.working_status)).startsWith(home.getString(R.string.ended)));

		List<Received> regs = waitForPosts("Registration", 2);
		assertEquals("WORK_START", regs.get(0).value("EventType"));
		assertEquals("WORK_STOP", regs.get(1).value("EventType"));
		// The stop post names the current team, T1.
		assertEquals("T1", regs.get(1).value("TeamID"));
	}

	/** Starts a shared visit for Greta and Olle with the service "Meal" from the home screen. */
	private CommonVisitActivity startSharedVisit() throws Exception {
		quickAction(home, R.id.logout_image, R.string.create_multi_visit);
		CommonVisitActivity shared = open(CommonVisitActivity.class, next(home));
		ExpandableListView services = (ExpandableListView) shared.findViewById(R.id.all_services_list);
		// The group SoL must be expanded before its child Meal can be tapped.
		tapRow(services, "SoL");
		tapRow(services, "Meal");
		// The clients are listed on the consumers tab, which must be shown before they can be
		// tapped.
		shared.getTabHost().setCurrentTabByTag(home.getString(R.string.title_consumers)); // the consumers tab
		ListView clients = (ListView) shared.findViewById(R.id.user_list);
		tapRow(clients, "Greta Svensson");
		tapRow(clients, "Olle Nilsson");
		// Starts the shared visit for the selected clients and service.
		shared.findViewById(R.id.visit_button).performClick();
		return shared;
	}

	/**
	 * A shared visit is reported for each of its clients and kept for the history. Its
	 * time is split evenly between the clients in whole minutes: the first part starts at the
	 * visit's start minute, each part is the visit's time divided by the clients rounded up to the
	 * minute, and each starts where the one before ended.
	 */
	@Test
	public void sharedVisitIsSplitBetweenItsClients() throws Exception {
		CommonVisitActivity shared = startSharedVisit();
		// The visit has run for 10 min 37 s.
		Date start = new Date(System.currentTimeMillis() - (10 * 60 + 37) * 1000);
		// Backdates the session's active shared visit so that the split has a known length; the
		// stop below reads this startTime.
		AppRig.session().getCommonActiveVisit().startTime = start;
		shared.findViewById(R.id.visit_button).performClick();
		assertTrue(shared.isFinishing());

		List<Received> posts = waitForPosts("TaskMessage", 6);
		assertEquals(6, posts.size());
		SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		// Rounds the start down to its minute; for example 10:12:45 becomes 10:12:00.
		long minute = start.getTime() / 60000 * 60000;
		// bounds holds three minute marks, the start minute and then 6 and 12 minutes later;
		// client c spans bounds[c] to bounds[c + 1].
		String[] bounds = new String[3];
		for (int i = 0; i < 3; i++) {
			bounds[i] = stamp.format(new Date(minute + i * 6 * 60000L)); // 10 min 37 s / 2 = 5 min 18.5 s -> 6 min
		}
		String[] ssn = { "193201011234", "193505052345" };
		for (int c = 0; c < 2; c++) {
			// Posts are grouped by client in selection order, three per client: start, service and
			// finish.
			Received started = posts.get(3 * c), serviced = posts.get(3 * c + 1), finished = posts.get(3 * c + 2);
			assertEquals("31", started.value("RegType"));
			assertEquals("36", serviced.value("RegType"));
			assertEquals("33", finished.value("RegType"));
			for (Received r : new Received[] { started, serviced, finished }) {
				assertEquals(ssn[c], r.value("SSN"));
			}
			assertEquals("S2", serviced.value("ServiceID"));
			assertEquals("client " + c, bounds[c], started.value("DateTime"));
			assertEquals("client " + c, bounds[c], serviced.value("StartTime"));
			assertEquals("client " + c, bounds[c + 1], serviced.value("DateTime"));
			assertEquals("client " + c, bounds[c], finished.value("StartTime"));
			assertEquals("client " + c, bounds[c + 1], finished.value("DateTime"));
		}

		// Back home the plan keeps its visits and the shared one has left it; History shows its details.
		backHome();
		String plan = String.join("\n", rows(home.getListView()));
		// The plan still lists the planned visits but no shared-visit row.
		assertTrue(plan, plan.contains("Morning") && !plan.contains(home.getString(R.string.multi_visit)));
		quickAction(home, R.id.logout_image, R.string.history);
		HistoryActivity history = open(HistoryActivity.class, next(home));
		tapRow(history.getListView(), home.getString(R.string.multi_visit));
		CommonVisitHistoryActivity details = open(CommonVisitHistoryActivity.class, next(history));
		// The detail's top text begins with the visit's start time as HH:mm.
		assertTrue(text(details.findViewById(R.id.top_text)), text(details.findViewById(R.id.top_text)).startsWith(new SimpleDateFormat("HH:mm", Locale.US).format(start)));
		assertEquals("Meal", text(details.findViewById(R.id.performed_services_text)).replace("|", ""));
		String clients = rows((ListView) details.findViewById(R.id.user_list)).toString();
		assertTrue(clients, clients.contains("Greta Svensson") && clients.contains("Olle Nilsson"));
	}

	/**
	 * The plan is fetched again for the current team and the home list shows it; a started visit
	 * is listed once, as ongoing.
	 */
	@Test
	public void planIsUpdated() throws Exception {
		// Starts the first visit so that the refreshed plan must show it as ongoing.
		openVisit("Greta Svensson", "Morning").findViewById(R.id.visit_button).performClick();
		waitForPosts("TaskMessage", 1);
		backHome();
		quickAction(home, R.id.logout_image, R.string.update_plan);
		ShadowActivity.IntentForResult request = askedFor(home);
		final OptionsTeamSelection update = open(OptionsTeamSelection.class, request.intent);
		// The team screen fetches the plan and finishes on its own; it is given up to 15 seconds.
		assertTrue("the plan did not load", AppRig.waitFor(() -> update.isFinishing(), 15000));
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(update).getResultCode());
		giveBack(home, request, update);
		backHome();
		String rows = String.join("\n", rows(home.getListView()));
		assertTrue(rows, rows.contains("Lunch") && rows.contains("Evening") && rows.contains("Documentation"));
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences: "a Morning b" gives 2 pieces, hence 1.
		assertEquals(rows, 1, rows.split("Morning", -1).length - 1);
		// The ongoing heading comes first and the started visit is listed before the planned
		// heading.
		assertTrue(rows, rows.startsWith(home.getString(R.string.ongoing_visit))
				&& rows.indexOf("Morning") < rows.indexOf(home.getString(R.string.planned_visit)));
	}

	/** The service picker opened from the visit lists the services by kind. */
	@Test
	public void servicePickerListsTheServices() throws Exception {
		VisitActivity visit = openVisit("Greta Svensson", "Morning");
		// Menu item 1 opens the service picker.
		assertTrue(shadowOf(visit).clickMenuItem(1));
		ExpandableActivity picker = open(ExpandableActivity.class, next(visit));
		ExpandableListView services = (ExpandableListView) picker.findViewById(R.id.expandableListView);
		// Expanding Lev2 and then Administration shows their services; Meal, under another group,
		// must stay hidden.
		tapRow(services, "Lev2");
		tapRow(services, "Administration");
		String shown = rows(services).toString();
		assertTrue(shown, shown.contains("Escort to the doctor") && shown.contains("Care planning"));
		assertTrue(shown, !shown.contains("Meal"));
	}

	/**
	 * The exception lists: before the start, the server's cancel and missed lists; during the visit,
	 * the missed list and a free-text reason, which must not be empty, reported as the note alone.
	 */
	@Test
	public void exceptionListsAndFreeTextReason() throws Exception {
		VisitActivity visit = openVisit("Olle Nilsson", "Lunch");
		assertTrue(shadowOf(visit).clickMenuItem(0));
		ShadowActivity.IntentForResult request = askedFor(visit);
		VisitExceptionActivity before = open(VisitExceptionActivity.class, request.intent);
		// Rows are read with '|' after each text; before the start, the cancel and missed lists
		// come from the server.
		assertEquals("[Cancelled by the client|, Client in hospital|]", rows((ListView) before.findViewById(R.id.canceled_exceptions_list)).toString());
		assertEquals("[Client not at home|]", rows((ListView) before.findViewById(R.id.missed_exceptions_list)).toString());
		// Leaving with Back chooses nothing, and the visit stays open.
		before.onBackPressed();
		giveBack(visit, request, before);
		assertTrue(!visit.isFinishing());

		visit.findViewById(R.id.visit_button).performClick();
		String reason = home.getString(R.string.actionexception);
		for (int time = 0; time < 2; time++) { // the free-text entry is offered once, however often the list is opened
			assertTrue(shadowOf(visit).clickMenuItem(0));
			request = askedFor(visit);
			ActionExceptionActivity during = open(ActionExceptionActivity.class, request.intent);
			// During the visit the missed list gains the free-text entry as its last row.
			assertEquals("[Client not at home|, " + reason + "|]", rows((ListView) during.findViewById(R.id.missed_exceptions_list)).toString());
			tapRow((ListView) during.findViewById(R.id.missed_exceptions_list), reason);
			if (time == 0) {
				answer(android.content.DialogInterface.BUTTON_NEGATIVE); // OK with no text
				// The reason dialog remains, so nothing is returned, and Back then leaves without
				// a choice.
				assertTrue("an empty reason was taken", !during.isFinishing());
				during.onBackPressed();
			} else {
				typeInDialog(R.id.reson_edit, "Wanted to eat later");
				// With text entered, the same button takes the reason and closes the list.
				answer(android.content.DialogInterface.BUTTON_NEGATIVE);
			}
			giveBack(visit, request, during);
		}
		visit.findViewById(R.id.visit_button).performClick();
		yes();
		Received finished = waitForPosts("TaskMessage", 3).get(2);
		assertEquals("33", finished.value("RegType"));
		assertEquals("Wanted to eat later", finished.value("Note"));
		// A free-text reason is reported with an empty exception id and the text as Note.
		assertEquals("", finished.value("VisitExceptID"));
	}
}
