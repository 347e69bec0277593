/*
 * Tests VisitActivity against the real session and database under Robolectric. setUp fakes a
 * finished login and swaps the session's private taskHandler for a subclass that records each
 * TaskMessage, so tests can read what would be sent and in what order. Each test makes a planned
 * visit with two services the active visit and builds the activity. It then drives the screen by
 * button, NFC intent or menu result, and checks the visit, its stored row and the recorded
 * messages.
 */
package se.evvitor.sttmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.database.Cursor;
import android.widget.Button;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.TaskHandler;
import se.evvitor.sttmobile.data.Service;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.data.TaskMessage;
import se.evvitor.sttmobile.data.User;
import se.evvitor.sttmobile.data.VisitTaskMessage;
import se.evvitor.sttmobile.storage.LoggedInUser;
import se.evvitor.sttmobile.storage.VisitStorage;
import se.evvitor.sttmobile.visit.Visit;

@RunWith(RobolectricTestRunner.class)
public class VisitActivityTest {

	private ApplicationState app;
	private Session session;
	/** Every task message handed to the session's TaskHandler, which still queues it as usual. */
	private final List<TaskMessage> queued = new ArrayList<TaskMessage>();

	@Before
	public void setUp() throws Exception {
		app = (ApplicationState) RuntimeEnvironment.getApplication();
		session = app.session();
		// Logged in the way a successful login leaves it: a user and the logged-in flag.
		User user = new User();
		user.name = "carer";
		user.personnelId = "P1";
		user.teamId = "T1";
		session.getSettings().user = user;
		session.getSettings().applicationMode = "Action";
		// The same user object goes into both the session settings and the LoggedInUser singleton,
		// as the asserts later compare its personnelId P1.
		LoggedInUser.getInstance().user = user;
		Session.Is_LoggedIn = true;
		// The shared database helper is made by the first storage given a context, as after login.
		new VisitStorage(app);

		// The message is recorded before super.sendTask, so queued keeps call order and still
		// holds a message even if the real send throws.
		TaskHandler recording = new TaskHandler(session) {
			@Override
			public void sendTask(TaskMessage tm) {
				queued.add(tm);
				super.sendTask(tm);
			}
		};
		// taskHandler is private, so reflection swaps it. setUp runs before every test, so each
		// activity built afterwards finds the recording handler in the session.
		Field f = Session.class.getDeclaredField("taskHandler");
		f.setAccessible(true);
		f.set(session, recording);
	}

	@After
	public void tearDown() {
		// Is_LoggedIn is static, so it is reset to keep later tests in the process from starting
		// logged in.
		Session.Is_LoggedIn = false;
	}

	private static Service service(String id, String name) {
		Service s = new Service();
		s.id = id;
		s.name = name;
		s.type = "SoL";
		return s;
	}

	/**
	 * New objects on every call, so no test sees changes another test made to its visit or
	 * consumer.
	 */
	private static Visit plannedVisit() {
		ServiceConsumer sc = new ServiceConsumer();
		sc.serverId = "42";
		sc.ssn = "19400101-1234";
		sc.firstName = "Anna";
		sc.lastName = "Berg";
		sc.address = "Storgatan 1";
		sc.city = "Umeå";
		Visit v = new Visit();
		v.serverId = "V1";
		v.name = "Morning";
		v.expectedDuration = 30;
		v.consumer = sc;
		v.plannedServices = new ArrayList<Service>(Arrays.asList(service("0014", "Medicine"), service("0020", "Shower")));
		return v;
	}

	/**
	 * Clicks the positive button of the latest AlertDialog and idles so its handler runs; it fails
	 * if no dialog was shown.
	 */
	private static void confirmLatestDialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Start, one planned service left undone, stop: stored as finished and reported 1, 2, 3. */
	@Test
	public void visitStartedAndStoppedIsStoredAndQueuedWithServicesAndTimes() {
		Visit visit = plannedVisit();
		session.setActiveVisit(visit);
		VisitActivity activity = Robolectric.buildActivity(VisitActivity.class).setup().get();
		Button button = (Button) activity.findViewById(R.id.visit_button);

		button.performClick();
		assertTrue(visit.isStarted());
		assertEquals(Visit.STATUS_STARTED, visit.status);
		assertNotNull(visit.startTime);
		// After the start, the same button must read as the stop button.
		assertEquals(activity.getString(R.string.button_stop_visit), button.getText().toString());

		// Both planned services start as performed; the second is unchecked on the plan tab.
		ListView plan = (ListView) activity.findViewById(R.id.planned_services_list);
		shadowOf(plan).populateItems();
		// Item 1, Shower, starts checked; after one click only 0014 remains performed.
		assertTrue(plan.isItemChecked(1));
		shadowOf(plan).performItemClick(1);
		assertFalse(plan.isItemChecked(1));

		// A stop within 30 seconds of the start asks for confirmation first.
		button.performClick();
		// The visit must not be finished before the confirmation is answered.
		assertFalse(visit.isFinished());
		confirmLatestDialog();

		assertTrue(activity.isFinishing());
		assertNull(session.getActiveVisit());
		assertTrue(visit.isFinished());
		assertEquals(Visit.STATUS_FINISHED, visit.status);
		assertFalse(visit.endTime.before(visit.startTime));
		assertEquals(1, visit.performedServices.size());
		assertEquals("0014", visit.performedServices.get(0).id);
		// The session's visit handler must keep this very object as its first stored visit.
		assertSame(visit, session.getVisitHandler().getStoredVisits().get(0));

		// Stored in the visit table as finished, with its times and performed services.
		VisitStorage storage = new VisitStorage(app);
		// Rows are selected with the status argument "3"; moveToFirst succeeding shows at least
		// one row matched.
		Cursor c = storage.getFinishedVisits(new String[] { "3" });
		assertTrue(c.moveToFirst());
		Visit stored = storage.getVisitFromCursor(c);
		c.close();
		assertEquals("V1", stored.serverId);
		// Times are compared in whole seconds, so a store that drops milliseconds still matches;
		// for example 1700000000123 ms and 1700000000000 ms both give 1700000000.
		assertEquals(visit.startTime.getTime() / 1000, stored.startTime.getTime() / 1000);
		assertEquals(visit.endTime.getTime() / 1000, stored.endTime.getTime() / 1000);
		assertEquals(1, stored.performedServices.size());
		assertEquals("0014", stored.performedServices.get(0).id);

		// Queued for the server: started, serviced with the performed service ids, finished.
		assertEquals(3, queued.size());
		VisitTaskMessage started = (VisitTaskMessage) queued.get(0);
		VisitTaskMessage serviced = (VisitTaskMessage) queued.get(1);
		VisitTaskMessage finished = (VisitTaskMessage) queued.get(2);
		assertEquals(1, started.status);
		assertEquals(2, serviced.status);
		assertEquals(3, finished.status);
		for (VisitTaskMessage tm : new VisitTaskMessage[] { started, serviced, finished }) {
			assertEquals("V1", tm.visitId);
			assertEquals("19400101-1234", tm.ssn);
			assertEquals("P1", tm.personnelId);
			assertEquals(visit.startTime, tm.visitStartTime);
		}
		assertNull(started.visitStopTime);
		assertEquals(visit.endTime, finished.visitStopTime);
		// Only 0014 is listed because Shower was unchecked on the plan tab.
		assertEquals(Arrays.asList("0014"), serviced.performedServices);
	}

	/** A tag of the visit's consumer starts the visit with presence "RFID"; another tag does not. */
	@Test
	public void consumerTagStartsTheVisit() {
		Visit visit = plannedVisit();
		visit.consumer.rfid = "0a0b0c0d000225";
		session.setActiveVisit(visit);
		ActivityController<VisitActivity> controller =
				Robolectric.buildActivity(VisitActivity.class).setup();

		// Each tag arrives as a new intent between pause and resume. The first id is not the
		// consumer's tag, so the visit must stay unstarted.
		controller.pause().newIntent(tagIntent(new byte[] { 1, 2, 3, 4 })).resume();
		assertFalse(visit.isStarted());

		controller.pause().newIntent(tagIntent(new byte[] { 0x0a, 0x0b, 0x0c, 0x0d })).resume();
		assertTrue(visit.isStarted());
		assertEquals("RFID", visit.presenceVerificationMethod);
		// Starting by tag queues only the start message, and it carries RFID as its presence
		// method.
		assertEquals(1, queued.size());
		assertEquals("RFID", ((VisitTaskMessage) queued.get(0)).presenceVerificationMethod);
	}

	/** An exception picked before the start reports the visit as not performed and closes it. */
	@Test
	public void exceptionBeforeStartFinishesTheVisitWithIt() {
		Visit visit = plannedVisit();
		session.setActiveVisit(visit);
		VisitActivity activity = Robolectric.buildActivity(VisitActivity.class).setup().get();

		// Menu item 0 must start VisitExceptionActivity for a result.
		assertTrue(shadowOf(activity).clickMenuItem(0));
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(VisitExceptionActivity.class.getName(), request.intent.getComponent().getClassName());

		// The answer carries the exception guid and the note under the keys VisitExceptionGuid and
		// noteInfo.
		Intent result = new Intent();
		result.putExtra("VisitExceptionGuid", "EX-7");
		result.putExtra("noteInfo", "Not at home");
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);

		assertTrue(activity.isFinishing());
		assertEquals(Visit.STATUS_FINISHED, visit.status);
		// A single message with status 3 is queued and no start message, as the visit was never
		// started.
		assertEquals(1, queued.size());
		VisitTaskMessage tm = (VisitTaskMessage) queued.get(0);
		assertEquals(3, tm.status);
		assertEquals("EX-7", tm.exceptionGuid);
		assertEquals("Not at home", tm.noteMessage);
	}

	/**
	 * Only EXTRA_ID is set and no Tag extra, so these intents exercise the id alone.
	 */
	private static Intent tagIntent(byte[] id) {
		Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_ID, id);
		return intent;
	}
}
