/*
 * Test helper that starts a CareServer on sample data, then drives the app's real screens in
 * Robolectric: the settings wizard points the app at the server's port, the login form is sent,
 * and the team selection's result is handed back to the login screen, which opens home. The wait
 * methods idle the main looper while sleeping in real time, so the app's background network work
 * can finish. An instance owns one server, and stop must run after each test, since session()
 * always reaches the current Robolectric application.
 */
package se.evvitor.sttmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import se.evvitor.sttmobile.activity.LoginActivity;
import se.evvitor.sttmobile.activity.TeamSelectionActivity;
import se.evvitor.sttmobile.dm80.Dm80Client;
import se.evvitor.sttmobile.wizard.MainActivity;
import standin.CareServer;

/**
 * The way a user reaches the app's jobs, for the job tests: the care server's stand-in runs in-process
 * with the sample data, the settings wizard points the app at it, and the login form and team list
 * lead to the home screen.
 */
public class AppRig {

	/**
	 * Started by each constructor; its port is what the wizard enters, so the tests do not depend
	 * on a fixed port.
	 */
	public final CareServer server;

	public AppRig() throws Exception {
		server = new CareServer(0, 0, new File("stubs/careserver-data.xml"));
		server.start();
	}

	/** The stand-in with the sample data whose login settings (LoginResponse) get these elements too. */
	public AppRig(String loginSettings) throws Exception {
		// Every closing LoginResponse tag in the sample gets loginSettings inserted before it; for
		// example settings "<A>1</A>" turn "...</LoginResponse>" into
		// "...<A>1</A></LoginResponse>".
		String sample = new String(Files.readAllBytes(Paths.get("stubs/careserver-data.xml")), StandardCharsets.UTF_8);
		File data = File.createTempFile("careserver-data", ".xml");
		// The temporary copy is removed when the JVM exits, and the sample file itself is never
		// written.
		data.deleteOnExit();
		Files.write(data.toPath(), sample.replace("</LoginResponse>", loginSettings + "</LoginResponse>").getBytes(StandardCharsets.UTF_8));
		server = new CareServer(0, 0, data);
		server.start();
	}

	/**
	 * Ends the app's connections the way the app itself stops them (Session.stopData), in the mode that
	 * does not reconnect, so this test's session does not keep reconnecting while the next test runs in
	 * the same process (on a phone the process would end); then stops the stand-in.
	 */
	public void stop() {
		// The client-list refresh the home screen schedules would otherwise run in the next test's app.
		session().getVisitHandler().unblockPersonInfoUpdates();
		session().getDm80Facade().setConnectionMode(Dm80Client.CONNECTION_MODE_DISCONNECT_AFTER_SOME_INACTIVITY);
		session().stopData();
		// The server stops last, after the app has ended its connections to it.
		server.stop();
	}

	public static ApplicationState app() {
		return (ApplicationState) RuntimeEnvironment.getApplication();
	}

	public static Session session() {
		return app().session();
	}

	/** Runs the main looper until the activity starts another one, or the time runs out. */
	public static Intent waitForStart(Activity activity, long millis) throws InterruptedException {
		ShadowActivity shadow = shadowOf(activity);
		// Polls every 50 ms of real time, idling the main looper first so posted work runs; a
		// timeout returns null, which callers turn into an assertion.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			// Peeking leaves the intent queued, so a caller can still take it with
			// getNextStartedActivity or getNextStartedActivityForResult.
			Intent next = shadow.peekNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Runs the main looper until the condition holds, or the time runs out. */
	public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
		// Same polling as waitForStart; an exception from the condition ends the wait and
		// propagates, and a timeout gives false for the caller to assert on.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** The settings wizard saves this stand-in's address and the phone number. */
	public void configureThroughWizard(String phone) {
		// The four next clicks follow the wizard's page order: welcome, server address, phone
		// number, then the last step; each field is found on the activity, so it must be on the
		// step shown at that moment, and a change in page order breaks this sequence.
		MainActivity wizard = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(wizard, R.id.next_button);
		((TextView) wizard.findViewById(R.id.server_address)).setText("localhost:" + server.getPort());
		click(wizard, R.id.next_button);
		((TextView) wizard.findViewById(R.id.phone_number)).setText(phone);
		click(wizard, R.id.next_button);
		click(wizard, R.id.next_button);
	}

	/** The same, with a secondary server address (host:port) as well, when not null. */
	public void configureThroughWizard(String phone, String secondary) {
		MainActivity wizard = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(wizard, R.id.next_button);
		((TextView) wizard.findViewById(R.id.server_address)).setText("localhost:" + server.getPort());
		// The secondary address is typed on the same step as the primary, before that step's next
		// click.
		if (secondary != null) {
			((TextView) wizard.findViewById(R.id.second_server)).setText(secondary);
		}
		click(wizard, R.id.next_button);
		((TextView) wizard.findViewById(R.id.phone_number)).setText(phone);
		click(wizard, R.id.next_button);
		click(wizard, R.id.next_button);
	}

	/** Opens the screen's quick-action menu (its title-bar icon) and clicks the item with that title. */
	public static void quickAction(Activity activity, int title) {
		activity.findViewById(R.id.logout_image).performClick();
		// Robolectric keeps the last popup window the application showed; every child of its
		// content view is read as a TextView, one per entry.
		ViewGroup menu = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
		String text = activity.getString(title);
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (text.equals(((TextView) menu.getChildAt(i)).getText().toString())) {
				menu.getChildAt(i).performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Reached only when no entry's text equals the title string.
		throw new AssertionError("no quick action " + text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling after each click lets posted work, such as the wizard's page change, finish
		// before the next field is looked up.
		ShadowLooper.idleMainLooper();
	}

	/** Fills in and sends the login form; returns the screen and the intent it opened next. */
	public static LoginActivity logIn(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txt_username)).setText(user);
		((EditText) login.findViewById(R.id.txt_password)).setText(password);
		// The click only starts the login; the caller waits for its outcome with waitForStart on
		// the returned screen.
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	/**
	 * Configures the app, logs in, picks the team at the given row and returns the screen the
	 * login screen opens then (HomeActivity, or LockHomeActivity in lock mode), not yet started.
	 */
	public Intent logInToHome(String phone, String user, String password, int teamRow) throws Exception {
		configureThroughWizard(phone);
		LoginActivity login = logIn(user, password);
		// The login reaches the server off the main thread, so this waits up to 30 s of real time.
		Intent teams = waitForStart(login, 30000);
		assertNotNull("no team selection after login", teams);
		// The team selection was started for a result; keeping the request lets the selection's
		// result be delivered back below.
		ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(TeamSelectionActivity.class.getName(), teams.getComponent().getClassName());

		final TeamSelectionActivity selection = Robolectric.buildActivity(TeamSelectionActivity.class, teams).setup().get();
		ListView list = selection.getListView();
		// Idling first lets the list's adapter be filled before the row view is built.
		ShadowLooper.idleMainLooper();
		// A fresh row view from the adapter is clicked with position and id both teamRow; row 0 is
		// the first team.
		list.performItemClick(list.getAdapter().getView(teamRow, null, list), teamRow, teamRow);
		// The selection finishes once the chosen team's data has loaded.
		assertEquals("the team's data did not load", true, waitFor(() -> selection.isFinishing(), 30000));
		ShadowActivity shadowSelection = shadowOf(selection);
		// Delivering the result to the login screen makes it start home, whose intent the next
		// line takes.
		shadowOf(login).receiveResult(forResult.intent, shadowSelection.getResultCode(), shadowSelection.getResultIntent());
		return shadowOf(login).getNextStartedActivity();
	}

	/**
	 * The same for a user with a single team: the login screen passes the team in the "TeamId"
	 * extra and the team selection loads it without showing a list. Returns the home screen's intent.
	 */
	public Intent logInWithOneTeam(String phone, String user, String password) throws Exception {
		return logInWithOneTeam(phone, user, password, null);
	}

	/** As logInWithOneTeam, with this secondary server (host:port) entered in the wizard too when not null. */
	public Intent logInWithOneTeam(String phone, String user, String password, String secondary) throws Exception {
		configureThroughWizard(phone, secondary);
		LoginActivity login = logIn(user, password);
		Intent teams = waitForStart(login, 30000);
		assertNotNull("no team selection after login", teams);
		ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
		// A single-team login puts the team in the TeamId extra, so no row is clicked and the
		// selection loads that team by itself.
		assertNotNull("the login screen chose no team", teams.getStringExtra("TeamId"));
		final TeamSelectionActivity selection = Robolectric.buildActivity(TeamSelectionActivity.class, teams).setup().get();
		assertEquals("the team's data did not load", true, waitFor(() -> selection.isFinishing(), 30000));
		ShadowActivity shadowSelection = shadowOf(selection);
		shadowOf(login).receiveResult(forResult.intent, shadowSelection.getResultCode(), shadowSelection.getResultIntent());
		return shadowOf(login).getNextStartedActivity();
	}
}
