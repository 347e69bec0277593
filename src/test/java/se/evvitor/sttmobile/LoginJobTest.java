package se.evvitor.sttmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import se.evvitor.sttmobile.activity.LoginActivity;
import se.evvitor.sttmobile.activity.TeamSelectionActivity;
import se.evvitor.sttmobile.storage.SettingsStorage;
import standin.CareServer;

/**
 * L2: a care worker logs in through the login form against the care server's stand-in (started
 * in-process with the sample data) and the app goes on to team selection.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	private CareServer server;

	@Before
	public void startServer() throws Exception {
		server = new CareServer(0, 0, new File("stubs/careserver-data.xml"));
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** As the settings wizard saves its pages. */
	private void saveSettings(String address, String phone) {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("setting_dm80_1", address).putString("setting_dm80_2", "")
				.putString("setting_phone", phone).putString("phone_name", "").commit();
		Session session = ((ApplicationState) context).session();
		session.getDm80Facade().setPrimaryAddress(address);
		session.getDm80Facade().setSecondaryAddress("");
		SettingsStorage.get().loadSettings(context);
	}

	@Test
	public void logsInAndOpensTeamSelection() throws Exception {
		saveSettings("localhost:" + server.getPort(), "+46701234567");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.txt_username)).setText("anna");
		((EditText) login.findViewById(R.id.txt_password)).setText("anna123");
		login.findViewById(R.id.login_button).performClick();

		Intent next = null;
		long end = System.currentTimeMillis() + 30000;
		while (next == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			next = shadowOf(login).getNextStartedActivity();
		}
		assertNotNull("no screen after login", next);
		assertEquals(TeamSelectionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", ((ApplicationState) RuntimeEnvironment.getApplication()).session().getUser().personnelId);
	}
}
