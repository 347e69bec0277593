/*
 * Drives the login screens end to end under Robolectric against a local test server. AppRig builds
 * a fresh server before every test and stops it after. Each test first saves the server address
 * through the setup wizard, or goes through rig.logInToHome, and then works on real activities
 * built by Robolectric. The checks read what the app stored in the default preferences and in its
 * session, and which activity it started next. The attempt helper types into the login form,
 * clicks login, waits up to 30 seconds for the matching alert dialog and then dismisses it, so the
 * next attempt finds no stale dialog showing.
 */
package se.evvitor.sttmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import se.evvitor.sttmobile.activity.HomeActivity;
import se.evvitor.sttmobile.activity.LoginActivity;
import se.evvitor.sttmobile.activity.TeamSelectionActivity;
import se.evvitor.sttmobile.activity.UserSelectionActivity;
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.data.RequiredVisitData;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.storage.RequiredVisitDataStorage;
import se.evvitor.sttmobile.wizard.MainActivity;
import standin.Received;

/**
 * The login jobs from the app's start against the care server's stand-in: the wizard's address,
 * the login form and its error dialogs, earlier user names, the team's data, a resumed session and
 * the log-out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	/**
	 * Device phone number the wizard stores. The server accepts a login with it for one user and
	 * answers a wrong-phone error for another user, as loginShowsEachErrorDialog shows.
	 */
	private static final String ANNAS_PHONE = "+46701234567";
	private AppRig rig;

	@Before
	public void startServer() throws Exception {
		// Built before every test, so each test talks to its own server instance and finds its
		// received-request lists empty; stopServer ends it.
		rig = new AppRig();
	}

	@After
	public void stopServer() {
		rig.stop();
	}

	/**
	 * The wizard writes setting_dm80_1 and setting_phone here, and LoginActivity writes its login
	 * and logout times here.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(AppRig.app());
	}

	/** Sends the form and waits for the message dialog LoginActivity shows; closes it with OK. */
	private static void attempt(LoginActivity login, String user, String password, int message) throws Exception {
		((EditText) login.findViewById(R.id.txt_username)).setText(user);
		((EditText) login.findViewById(R.id.txt_password)).setText(password);
		// The click only starts the login. The dialog can come either from the form check or later
		// from the server's reply, so it is polled for rather than read at once.
		login.findViewById(R.id.login_button).performClick();
		final String expected = login.getString(message);
		// A one-element array lets the lambda hand the dialog it found back to this method,
		// because a lambda may only capture effectively final locals.
		final AlertDialog[] shown = new AlertDialog[1];
		// waitFor repeats the check until it is true or 30000 ms pass. The dialog of an earlier
		// attempt may still be the latest one, but it was dismissed, so isShowing() rejects it
		// even before its message is compared.
		assertTrue("no dialog: " + expected, AppRig.waitFor(() -> {
			shown[0] = ShadowAlertDialog.getLatestAlertDialog();
			return shown[0] != null && shown[0].isShowing() && expected.equals(String.valueOf(shadowOf(shown[0]).getMessage()));
		}, 30000));
		// Closing with the positive button and then idling the main looper runs the dismissal now,
		// so the next attempt does not see this dialog as showing.
		shown[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The first start opens the wizard; the address it saves is the session's and the login reaches it. */
	@Test
	public void wizardAddressReachesSessionAndLogin() throws Exception {
		// With no server address saved yet, the login screen hands over to the wizard's
		// MainActivity.
		LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

		rig.configureThroughWizard(ANNAS_PHONE);
		// The wizard saves "localhost:" plus the server's port. The same string must also be the
		// session's primary DM80 address, so the value reaches the session as well as the
		// preferences.
		String address = "localhost:" + rig.server.getPort();
		assertEquals(address, prefs().getString("setting_dm80_1", null));
		assertEquals(ANNAS_PHONE, prefs().getString("setting_phone", null));
		assertEquals(address, AppRig.session().getDm80Facade().getPrimaryAddress());

		LoginActivity login = AppRig.logIn("anna", "anna123");
		Intent next = AppRig.waitForStart(login, 30000);
		assertNotNull("no screen after login", next);
		assertEquals(TeamSelectionActivity.class.getName(), next.getComponent().getClassName());
		// The personnel ID "1001" is what the server returns for this user; logoutReachesTheServer
		// expects the same ID in the logout message.
		assertEquals("1001", AppRig.session().getUser().personnelId);
		// A getLong default of 0 means any positive value proves that a login time was written.
		assertTrue(prefs().getLong(LoginActivity.PREF_LOGGIN_TIME, 0) > 0);
	}

	/** Each error of the form and of the server shows its dialog and opens no screen. */
	@Test
	public void loginShowsEachErrorDialog() throws Exception {
		rig.configureThroughWizard(ANNAS_PHONE);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The order matters: the two missing-field cases are caught in the form, then bad
		// credentials, then a user the phone number does not belong to.
		attempt(login, "", "anna123", R.string.missin_username);
		attempt(login, "anna", "", R.string.missing_password);
		attempt(login, "anna", "wrong", R.string.ALERT_ERROR_BAD_CREDENTIALS);
		attempt(login, "bertil", "bertil123", R.string.ALERT_ERROR_BAD_PHONE_NUMBER);
		// Re-running the wizard with another number lets the phone check pass for the last user,
		// so the server answers with its no-permissions error instead.
		rig.configureThroughWizard("+46701112233");
		attempt(login, "cecilia", "cecilia123", R.string.login_no_permissions);
		// After all five failed attempts, no screen was started and the session is still logged
		// out.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		assertFalse(AppRig.session().isLoggedIn());
	}

	/** The names tried are offered newest first, and the one picked fills the login form. */
	@Test
	public void previousUserNameFillsTheForm() throws Exception {
		rig.configureThroughWizard(ANNAS_PHONE);
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		// Failed logins still record the user names. Bertil is tried first and anna second, so
		// newest first puts anna at index 0 of the two entries.
		attempt(login, "bertil", "wrong", R.string.ALERT_ERROR_BAD_CREDENTIALS);
		attempt(login, "anna", "wrong", R.string.ALERT_ERROR_BAD_CREDENTIALS);

		AppRig.quickAction(login, R.string.menu_get_user);
		Intent users = shadowOf(login).getNextStartedActivity();
		UserSelectionActivity selection = Robolectric.buildActivity(UserSelectionActivity.class, users).setup().get();
		ListView list = selection.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("anna", list.getAdapter().getItem(0));
		// typed into the list's text filter: only bertil is left, shown and picked
		((Filterable) list.getAdapter()).getFilter().filter("b");
		// The adapter's filter runs asynchronously, so the row count is polled for up to 5 s until
		// only the single match is left.
		assertTrue(AppRig.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("bertil", ((TextView) row).getText().toString());
		list.performItemClick(row, 0, 0);

		Intent back = shadowOf(selection).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		// Delivering the returned intent to the same controller through newIntent lets the
		// existing form receive the picked name. A newly built LoginActivity would start with an
		// empty form.
		controller.newIntent(back);
		assertEquals("bertil", ((EditText) login.findViewById(R.id.txt_username)).getText().toString());
	}

	/** The team picked in the list is stored, and its clients and the day's plan are loaded. */
	@Test
	public void chosenTeamsDataIsStored() throws Exception {
		// The last argument picks row 1 of the team list. The team ID is stored in two preference
		// parts, and joined they must read "T2".
		Intent home = rig.logInToHome(ANNAS_PHONE, "anna", "anna123", 1);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

		SharedPreferences login = AppRig.app().getSharedPreferences("logginfile", Context.MODE_PRIVATE);
		assertEquals("T2", login.getString(TeamSelectionActivity.PREF_TEAM_ID_FIRST_PART, "")
				+ login.getString(TeamSelectionActivity.PREF_TEAM_ID__SECOND_PART, ""));
		PersonInfoStorage clients = new PersonInfoStorage(AppRig.app());
		Cursor c = clients.getAllPersonInfo();
		List<String> names = new ArrayList<String>();
		for (ServiceConsumer sc : clients.getUsers(c)) {
			names.add(sc.firstName + " " + sc.lastName);
		}
		// The cursor is closed only after getUsers has read all rows from it.
		c.close();
		assertTrue(names.toString(), names.contains("Karin Berg"));
		// Only clients of the chosen team may be stored; a name from the other team would mean
		// that list was imported too.
		assertFalse("a client of the other team: " + names, names.contains("Greta Svensson") || names.contains("Olle Nilsson"));

		RequiredVisitData plan = new RequiredVisitDataStorage().loadData();
		List<String> day = new ArrayList<String>();
		for (PersonnelActivity a : plan.plannedActivities) {
			day.add(a.name);
		}
		assertTrue(day.toString(), day.containsAll(Arrays.asList("Morning", "Team meeting", "Lunch", "Evening")));
		// indexOf would return -1 for a missing name, but containsAll above already proved all
		// names are present, so this only checks the time order.
		assertTrue(day.indexOf("Morning") < day.indexOf("Lunch") && day.indexOf("Lunch") < day.indexOf("Evening"));
		assertFalse(plan.serviceList.isEmpty());
	}

	/** With a session going, the login screen sends the user straight to the home screen. */
	@Test
	public void runningSessionResumesAtHome() throws Exception {
		rig.logInToHome(ANNAS_PHONE, "anna", "anna123", 0);
		// A new login screen built while the session is running forwards to HomeActivity and
		// finishes itself, without showing the form.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	/** Log-out from the home screen reaches the server and opens the login screen. */
	@Test
	public void logoutReachesTheServer() throws Exception {
		Intent intent = rig.logInToHome(ANNAS_PHONE, "anna", "anna123", 0);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		// The queue still holds activities started during the login. Clearing it makes
		// waitForStart return only the screen the log-out opens.
		shadowOf(AppRig.app()).clearNextStartedActivities();
		AppRig.quickAction(home, R.string.log_out);
		Intent next = AppRig.waitForStart(home, 30000);
		// The latest dialog's message is added to the failure text, since a failed log-out shows a
		// dialog instead of opening a screen.
		assertNotNull("no screen after log-out; latest dialog: " + (ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), next);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The logout message reaches the server asynchronously, so it is polled for up to 10 s.
		assertTrue(AppRig.waitFor(() -> !rig.server.getReceived("MELogoutMessage").isEmpty(), 10000));
		Received logout = rig.server.getReceived("MELogoutMessage").get(0);
		assertEquals("1001", logout.personnelId);
		assertFalse(AppRig.session().isLoggedIn());
		assertTrue(prefs().getLong(LoginActivity.PREF_LOGOUT_TIME, 0) > 0);
	}
}
