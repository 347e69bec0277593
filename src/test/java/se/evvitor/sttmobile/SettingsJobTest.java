/*
 * Exercises the settings screens reached from the home or login screen, each against its own local
 * test server. Every test builds its own AppRig, sometimes with a server configuration fragment
 * that turns on one feature such as the PIN lock or changing the alarm signal, and stopServer ends
 * it afterwards. The home helper builds HomeActivity from the intent that logInToHome returns and
 * clears the application's started-activity queue, so getNextStartedActivity sees only what the
 * tested menu action opens. The mail test also runs an in-process GreenMail SMTP server, points
 * the mail.smtp.host and mail.smtp.port system properties at it, and restores their earlier values
 * in finally.
 */
package se.evvitor.sttmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import se.evvitor.sttmobile.activity.AboutActivity;
import se.evvitor.sttmobile.activity.AlarmRingTone;
import se.evvitor.sttmobile.activity.ApplicationPrefernces;
import se.evvitor.sttmobile.activity.HomeActivity;
import se.evvitor.sttmobile.activity.LoginActivity;
import se.evvitor.sttmobile.activity.MailActivity;
import se.evvitor.sttmobile.activity.PinUnlockPanel;
import se.evvitor.sttmobile.service.SttMobileService;

/**
 * The settings jobs from the home or login screen, against the care server's stand-in:
 * PIN lock, list display, alarm signal, about and the log mail (to a GreenMail SMTP server here).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	private AppRig rig;

	@After
	public void stopServer() {
		rig.stop();
	}

	/**
	 * Activities started during login are still queued on the application. Clearing them keeps the
	 * tests' getNextStartedActivity calls from returning a login-time screen.
	 */
	private HomeActivity home(Intent intent) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		shadowOf(AppRig.app()).clearNextStartedActivities();
		return home;
	}

	/** After the screen was off longer than the server's lock time, only the password unlocks. */
	@Test
	public void pinLockAfterScreenOff() throws Exception {
		// Turns the PIN code on with a KeyLockTimeout of 30. The screen-off time below is advanced
		// by 31 s, one second past it.
		rig = new AppRig("<PINCodeEnabled>true</PINCodeEnabled><KeyLockTimeout>30</KeyLockTimeout>");
		// The app's service, started by the app at its start, receives the screen's on and off.
		Intent service = shadowOf(AppRig.app()).getNextStartedService();
		// The app queues this service start at application start; create() on the built service
		// lets it receive the screen broadcasts sent below.
		assertEquals("stt.com.service.START", service.getAction());
		Robolectric.buildService(SttMobileService.class, service).create();
		Intent intent = rig.logInToHome("+46701234567", "anna", "anna123", 0);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();

		AppRig.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		// Between screen off and screen on the shadow clock moves 31 s, just longer than the 30 s
		// lock time.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		AppRig.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		// The pause and resume cycle is what brings up the PIN panel checked below.
		home.pause().resume();

		Dialog panel = ShadowDialog.getLatestDialog();
		assertTrue("no PIN panel", panel instanceof PinUnlockPanel && panel.isShowing());
		assertTrue(Session.isLocked());
		((EditText) panel.findViewById(R.id.entry)).setText("anna124");
		panel.findViewById(R.id.unlock).performClick();
		// The entry differs from the login password by one character, and both the panel and the
		// lock must stay in place.
		assertTrue("a wrong password unlocked", panel.isShowing() && Session.isLocked());
		((EditText) panel.findViewById(R.id.entry)).setText("anna123");
		panel.findViewById(R.id.unlock).performClick();
		// The dismissal is posted, so the looper is idled before the panel is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(panel.isShowing());
		assertFalse(Session.isLocked());
	}

	/** The customise screen stores both list settings and puts them into the session. */
	@Test
	public void listDisplaySettingsReachTheSession() throws Exception {
		rig = new AppRig();
		HomeActivity home = home(rig.logInToHome("+46701234567", "anna", "anna123", 0));
		// The static flags are set to false first, so a true value afterwards must come from the
		// settings screen and not from another test's leftover value.
		Session.REMOVE_TIME_FROM_PLANNED_VISIT = false;
		Session.SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE = false;
		AppRig.quickAction(home, R.string.customise);
		Intent next = shadowOf(home).getNextStartedActivity();
		ApplicationPrefernces settings = Robolectric.buildActivity(ApplicationPrefernces.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = settings.getListView();
		// Clicking the first two rows toggles one setting each. Show-planned-time ends false and
		// sort-list ends true. Note the inversion: show-planned-time false turns
		// REMOVE_TIME_FROM_PLANNED_VISIT true.
		for (int row = 0; row < 2; row++) {
			list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
			ShadowLooper.idleMainLooper();
		}
		assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean(ApplicationPrefernces.KEY_SHOW_PLANNED_TIME, true));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean(ApplicationPrefernces.KEY_SORT_LIST, false));
		assertTrue("hidden times not in the session", Session.REMOVE_TIME_FROM_PLANNED_VISIT);
		assertTrue("sorting not in the session", Session.SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE);
	}

	/** The signal picked in the system's sound picker becomes the alarm controller's signal. */
	@Test
	public void pickedAlarmSignalIsStored() throws Exception {
		rig = new AppRig("<ChangeAlarmSignal>true</ChangeAlarmSignal>");
		HomeActivity home = home(rig.logInWithOneTeam("+46707654321", "bertil", "bertil123"));
		AppRig.quickAction(home, R.string.menu_larm_signal);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(AlarmRingTone.class.getName(), next.getComponent().getClassName());

		AlarmRingTone ringTone = Robolectric.buildActivity(AlarmRingTone.class, next).setup().get();
		// AlarmRingTone opens the system ringtone picker for a result as soon as it is set up.
		ShadowActivity.IntentForResult picker = shadowOf(ringTone).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri picked = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "STTAlarmSignal.wav"));
		// The picker's answer is faked with a file URI in the public ringtones directory. The
		// activity then finishes and the URI is stored as the signal.
		shadowOf(ringTone).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		assertTrue(ringTone.isFinishing());
		// The signal reaches the alarm controller asynchronously, so it is polled for up to 5 s.
		assertTrue("the signal was not stored",
				AppRig.waitFor(() -> picked.equals(AppRig.session().getAlarmController().getSignalURI()), 5000));
	}

	/** About from the login screen shows the version name and revision. */
	@Test
	public void aboutShowsVersion() throws Exception {
		rig = new AppRig();
		// Without a saved address the login screen would hand over to the wizard instead of
		// staying open for the menu.
		rig.configureThroughWizard("+46701234567");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppRig.quickAction(login, R.string.title_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals(BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.version_text)).getText().toString());
		// The revision text is BuildConfig.SVN_REVISION prefixed with "Rev ".
		assertEquals("Rev " + BuildConfig.SVN_REVISION, ((TextView) about.findViewById(R.id.revision_text)).getText().toString());
		about.findViewById(R.id.about_ok).performClick();
		assertTrue(about.isFinishing());
	}

	/** The log with the user's reason is mailed over SMTP to a mail server on this machine. */
	@Test
	public void logIsMailed() throws Exception {
		// A dynamic port avoids clashes with other servers, and disabled authentication lets the
		// app deliver mail without logging in.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		// The earlier values are saved so that finally can put them back for the tests that run
		// later in this JVM.
		String host = System.getProperty("mail.smtp.host");
		String port = System.getProperty("mail.smtp.port");
		try {
			// The properties are set before the app is started and sends the log, so its SMTP
			// client reaches GreenMail on this machine.
			System.setProperty("mail.smtp.host", "localhost");
			System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
			rig = new AppRig();
			HomeActivity home = home(rig.logInToHome("+46701234567", "anna", "anna123", 0));
			AppRig.quickAction(home, R.string.menu_send_log);
			// the screenshot for the mail is kept in the app's own files, not in shared storage
			assertTrue(new File(home.getFilesDir(), "picture.jpg").exists());
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(MailActivity.class.getName(), next.getComponent().getClassName());
			MailActivity mail = Robolectric.buildActivity(MailActivity.class, next).setup().get();
			((EditText) mail.findViewById(R.id.sendmailtext)).setText("The plan did not load");
			mail.findViewById(R.id.send_mail).performClick();

			// MailActivity finishes only once sending is done, so its finishing is polled for up
			// to 20 s.
			assertTrue("no mail", AppRig.waitFor(() -> mail.isFinishing(), 20000));
			MimeMessage log = null;
			// Among the mails received for the recipient domain, the one whose body holds the
			// reason typed above is picked.
			for (MimeMessage m : smtp.getReceivedMessagesForDomain("company.example")) {
				if (GreenMailUtil.getBody(m).contains("The plan did not load")) {
					log = m;
				}
			}
			assertNotNull("no log mail with the reason", log);
			// The subject starts with the user name and the device phone number.
			assertTrue(log.getSubject(), log.getSubject().startsWith("STT-logg user: anna telnr: +46701234567"));
		} finally {
			smtp.stop();
			restore("mail.smtp.host", host);
			restore("mail.smtp.port", port);
		}
	}

	/**
	 * A null value means the property was unset before. It is cleared instead, since
	 * System.setProperty throws on a null value.
	 */
	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}
}
