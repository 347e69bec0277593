/*
 * Base class that logs in before each test of a subclass and stops the server after it: it clears
 * the app's static database helper, lets the subclass prepare the device, starts an AppRig, logs
 * in through the real screens with the first team row and builds the home screen from the intent
 * the login produced. Subclasses act on rig, home and homeScreen, and wait for what the app sent
 * with waitForPosts.
 */
package se.evvitor.sttmobile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;

import se.evvitor.sttmobile.activity.HomeActivity;
import standin.Received;

/**
 * Start of the planning, visit, message, history and tag job tests: the stand-in runs with the
 * sample data, anna logs in (Action mode, team T1) and the home screen the login opened is shown.
 */
public abstract class HomeJobBase {

	protected AppRig rig;
	protected ActivityController<HomeActivity> homeScreen;
	protected HomeActivity home;
	/** The day the stand-in put the schedule on, as in its visit ids. */
	protected final String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());

	@Before
	public void logIn() throws Exception {
		// Cleared first, before anything in this test can open storage through the helper left by
		// an earlier test.
		freshDatabase();
		// Runs before the rig exists, so a subclass's device setup is in place when the app first
		// starts.
		beforeLogIn();
		rig = new AppRig();
		// Row 0 picks the first team in the selection list.
		Intent intent = rig.logInToHome("+46701234567", "anna", "anna123", 0);
		homeScreen = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		home = homeScreen.get();
	}

	/**
	 * The app keeps its database helper in a static field, which outlives Robolectric's app of an
	 * earlier test in this process; each test starts with the database of its own (new) app.
	 */
	private static void freshDatabase() throws Exception {
		// The field is static, so set(null, null) writes it without an instance.
		java.lang.reflect.Field helper = se.evvitor.sttmobile.storage.AbstractStorage.class.getDeclaredField("databaseHelper");
		helper.setAccessible(true);
		helper.set(null, null);
	}

	/** The device as it is before the app starts; the phone as Robolectric makes it by default. */
	protected void beforeLogIn() {
	}

	@After
	public void stopServer() {
		rig.stop();
	}

	/**
	 * What the stand-in stored of a kind once it has at least count of them (or after 15 s); the
	 * phone's clock runs on meanwhile, so its delayed sends happen.
	 */
	protected List<Received> waitForPosts(final String kind, final int count) throws Exception {
		AppRig.waitFor(() -> {
			// Each poll advances the main looper's clock by 100 ms, so messages the app posted
			// with a delay become due while real time also passes.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return rig.server.getReceived(kind).size() >= count;
		}, 15000);
		// Returned even when fewer than count arrived by the deadline, so the caller must check
		// the size; with count 2 and one post after 15 s, the list has one entry.
		return rig.server.getReceived(kind);
	}

	/** Shows the home screen again, as after going back to it. */
	protected void backHome() {
		// Pausing and resuming runs the screen's onResume again, as on returning to it.
		homeScreen.pause().resume();
		ShadowLooper.idleMainLooper();
	}
}
