package se.evvitor.sttmobile.lockjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.app.ProgressDialog;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import lockstandin.BleLock;
import lockstandin.ClassicLock;
import se.evvitor.sttmobile.AppRig;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.activity.AlarmActivity;
import se.evvitor.sttmobile.activity.AlarmLockActivity;
import se.evvitor.sttmobile.activity.FindlockActivity;
import se.evvitor.sttmobile.activity.HomeActivity;
import se.evvitor.sttmobile.activity.LockAdminVisitActivity;
import se.evvitor.sttmobile.activity.LockHomeActivity;
import se.evvitor.sttmobile.activity.LockSearchActivity;
import se.evvitor.sttmobile.activity.LockVisitsActivity;
import se.evvitor.sttmobile.activity.TagSearchActivity;
import se.evvitor.sttmobile.activity.VisitActivity;
import se.evvitor.sttmobile.ble.BluetoothLeService;
import se.evvitor.sttmobile.ble.ConfigurationActivity;
import se.evvitor.sttmobile.ble.FirmwareUpgradeActivity;
import se.evvitor.sttmobile.ble.LockChainActivity;
import se.evvitor.sttmobile.visit.Visit;
import se.evvitor.sttmobile.data.ServiceConsumer;
import standin.Received;

/**
 * The lock jobs from the app's start, against the care server's stand-in and the lock stand-ins
 * of team T3 (Lars Dahl's apartment door 00:02:5B:00:00:01 and street gate 00:02:5B:00:00:02).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LockRadio.class, LockAir.class })
public class LockJobsTest {

	static final String DOOR_KEY = "I5aYWM9xkY6XpNkLXAnffA==";
	static final String GATE_KEY = "yIZV9TixNu8ggBTuyAnYlg==";
	static final String BLE_KEY = "bWFqYS1ibGUta2V5LTAwMw==";

	private AppRig rig;
	private ClassicLock door;
	private ClassicLock gate;

	@Before
	public void setUp() throws Exception {
		shadowOf(AppRig.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		LockRadio.switchOn();
		door = new ClassicLock("00:02:5B:00:00:01", Base64.getDecoder().decode(DOOR_KEY), "L-0101");
		gate = new ClassicLock("00:02:5B:00:00:02", Base64.getDecoder().decode(GATE_KEY), "G-0102");
		LockRadio.install(door);
		LockRadio.install(gate);
		rig = new AppRig();
		// A new app process: the lock admin screen's current lock is kept in a static field.
		java.lang.reflect.Field current = LockAdminVisitActivity.class.getDeclaredField("currentLock");
		current.setAccessible(true);
		current.set(null, null);
	}

	@After
	public void tearDown() {
		rig.stop();
		LockRadio.clear();
	}

	private LockHomeActivity lockHome() throws Exception {
		Intent home = rig.logInWithOneTeam("+46702223344", "david", "david123");
		assertEquals(LockHomeActivity.class.getName(), home.getComponent().getClassName());
		return Robolectric.buildActivity(LockHomeActivity.class, home).setup().get();
	}

	/** Taps the client's row in a list the screen shows. */
	static void tapClient(ListView list, String lastName) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof ServiceConsumer && lastName.equals(((ServiceConsumer) item).lastName)) {
				View row = adapter.getView(i, null, list);
				if (!row.performClick()) {
					list.performItemClick(row, i, i);
				}
				return;
			}
		}
		throw new AssertionError("no client " + lastName + " in the list");
	}

	/** Lock mode's home, the client picked from the list, the door locked. */
	@Test
	public void lockModeHomeLocksTheClientsDoor() throws Exception {
		door.setLocked(false);
		final LockHomeActivity home = lockHome();
		tapClient((ListView) home.findViewById(R.id.locklist), "Dahl");
		home.findViewById(R.id.lock_home).performClick();
		assertTrue("the door was not locked", AppRig.waitFor(() -> door.isLocked(), 20000));
		final ListView recent = (ListView) home.findViewById(R.id.lastusedlocklist);
		assertTrue("not in recently used", AppRig.waitFor(() -> recent.getAdapter().getCount() == 1, 10000));
		assertTrue(AppRig.waitFor(() -> !rig.server.getReceived("LockMessage").isEmpty(), 10000));
		Received message = rig.server.getReceived("LockMessage").get(0);
		assertEquals("00025B000001", message.value("DeviceAddress"));
		assertEquals("0", message.value("Result"));
		assertEquals("7400", message.value("BatteryStatus"));
	}

	/** The message of the last alert the app showed, once an alert with a message is showing. */
	static String alertAfter(long millis) throws Exception {
		final String[] text = { null };
		AppRig.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && !(d instanceof ProgressDialog) && d.isShowing() && shadowOf(d).getMessage() != null) {
				text[0] = shadowOf(d).getMessage().toString();
				return true;
			}
			return false;
		}, millis);
		return text[0];
	}

	static void dismissAlerts() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null) {
			d.dismiss();
		}
		ShadowAlertDialog.reset();
		ShadowLooper.idleMainLooper();
	}

	private List<Received> lockMessages(int count) throws Exception {
		AppRig.waitFor(() -> rig.server.getReceived("LockMessage").size() >= count, 10000);
		return rig.server.getReceived("LockMessage");
	}

	/**
	 * Keys: a lock whose clock is outside the key's period is opened with the temporary key
	 * the care server gives; a lock that does not know the key refuses, logs the failed login and
	 * stays locked.
	 */
	@Test
	public void keyRenewalAndRefusal() throws Exception {
		door.setClockOffset(-2L * 24 * 3600 * 1000);
		LockHomeActivity home = lockHome();
		tapClient((ListView) home.findViewById(R.id.locklist), "Dahl");
		home.findViewById(R.id.unlock_home).performClick();
		assertTrue("not opened with the temporary key", AppRig.waitFor(() -> !door.isLocked(), 20000));
		assertEquals("LOGIN", door.commands().get(0));
		assertEquals("LOGIN", door.commands().get(1));
		assertEquals("the unlock", "0", lockMessages(1).get(0).value("Result"));

		ClassicLock rekeyed = new ClassicLock(door.address, new byte[16], "L-0101");
		LockRadio.install(rekeyed);
		home.findViewById(R.id.unlock_home).performClick();
		assertEquals(home.getString(R.string.search_lock__error), alertAfter(20000));
		assertTrue(rekeyed.isLocked());
		assertEquals(4, rekeyed.log().get(0).type);
		assertEquals("the failed unlock", "1", lockMessages(2).get(1).value("Result"));
	}

	/** Battery warnings: a low battery still locks and warns; a critical one cannot run the motor. */
	@Test
	public void batteryWarnings() throws Exception {
		door.setLocked(false);
		door.setBatteryMillivolts(6900);
		LockHomeActivity home = lockHome();
		tapClient((ListView) home.findViewById(R.id.locklist), "Dahl");
		home.findViewById(R.id.lock_home).performClick();
		assertEquals(home.getString(R.string.battery_low_level), alertAfter(20000));
		assertTrue(door.isLocked());
		assertEquals("1", lockMessages(1).get(0).value("BatteryCode"));
		dismissAlerts();

		door.setBatteryMillivolts(6300);
		home.findViewById(R.id.unlock_home).performClick();
		assertEquals(home.getString(R.string.battery_critical), alertAfter(20000));
		assertTrue("opened on a dead battery", door.isLocked());
		Received failed = lockMessages(2).get(1);
		assertEquals("1", failed.value("Result"));
		assertEquals("2", failed.value("BatteryCode"));
	}

	/** Lock errors: a jammed bolt fails the operation and the lock logs it. */
	@Test
	public void jammedLockFails() throws Exception {
		door.setJammed(true);
		LockHomeActivity home = lockHome();
		tapClient((ListView) home.findViewById(R.id.locklist), "Dahl");
		home.findViewById(R.id.unlock_home).performClick();
		assertEquals(home.getString(R.string.search_lock__error), alertAfter(20000));
		assertTrue(door.isLocked());
		assertEquals(8, door.log().get(0).type);
		assertEquals(2, door.log().get(0).param);
		assertEquals("1", lockMessages(1).get(0).value("Result"));
	}

	/** Gate locks: the client's gate has its own button, which opens the gate and not the door. */
	@Test
	public void gateButtonOpensTheGateOnly() throws Exception {
		LockHomeActivity home = lockHome();
		tapClient((ListView) home.findViewById(R.id.locklist), "Dahl");
		View gateButton = home.findViewById(R.id.mainunlock);
		assertEquals(View.VISIBLE, gateButton.getVisibility());
		gateButton.performClick();
		assertTrue("the gate did not open", AppRig.waitFor(() -> !gate.isLocked(), 20000));
		assertTrue(door.isLocked());
		assertEquals("00025B000002", lockMessages(1).get(0).value("DeviceAddress"));
	}

	/** Clicks the list row whose view the adapter tags with an object of that class. */
	static void tapRow(ListView list, Class<?> tagClass) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (tagClass.isInstance(row.getTag())) {
				list.performItemClick(row, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no " + tagClass.getSimpleName() + " row");
	}

	/**
	 * From home, "search locks" finds the client's door nearby; the client has a planned
	 * visit, which is chosen; the door opens and the visit starts, its presence proved by the lock.
	 */
	@Test
	public void nearbyLockOpensTheClientsVisit() throws Exception {
		Intent homeIntent = rig.logInWithOneTeam("+46703334455", "erik", "erik123");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
		AppRig.quickAction(home, R.string.search_lock);
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(FindlockActivity.class.getName(), search.getComponent().getClassName());
		FindlockActivity finder = Robolectric.buildActivity(FindlockActivity.class, search).setup().get();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		LockRadio.found(door.address, "LOCK");
		ShadowLooper.idleMainLooper();
		ListView found = (ListView) finder.findViewById(R.id.testList);
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		Intent visits = shadowOf(finder).getNextStartedActivity();
		assertEquals(LockVisitsActivity.class.getName(), visits.getComponent().getClassName());

		LockVisitsActivity chooser = Robolectric.buildActivity(LockVisitsActivity.class, visits).setup().get();
		while (shadowOf(chooser).getNextStartedActivity() != null) {
			// screens started before this one
		}
		tapRow(chooser.getListView(), Visit.class);
		Intent visit = AppRig.waitForStart(chooser, 20000);
		assertEquals(VisitActivity.class.getName(), visit.getComponent().getClassName());
		assertTrue(!door.isLocked());
		Visit active = AppRig.session().getActiveVisit();
		assertEquals("Dahl", active.consumer.lastName);
		assertEquals("STT-LOCK", active.presenceVerificationMethod);
		assertEquals("00025B000001", lockMessages(1).get(0).value("DeviceAddress"));
	}

	/** Presses a button of the alert the app shows now. */
	static void answerAlert(int which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * From lock mode's home, a client without a lock gets the new lock that discovery finds
	 * nearby; its settings are read, changed and written, and it is registered to the client on
	 * the care server.
	 */
	@Test
	public void installsNewLockAtClient() throws Exception {
		ClassicLock fresh = new ClassicLock("00:02:5B:00:00:09", null, "LK00000109");
		LockRadio.install(fresh);
		LockHomeActivity home = lockHome();
		tapClient((ListView) home.findViewById(R.id.locklist), "Ahl");
		home.findViewById(R.id.settingsbutton).performClick();
		ShadowLooper.idleMainLooper();
		Intent adminIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(LockAdminVisitActivity.class.getName(), adminIntent.getComponent().getClassName());
		LockAdminVisitActivity admin = Robolectric.buildActivity(LockAdminVisitActivity.class, adminIntent).setup().get();
		answerAlert(AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppRig.waitFor(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering(), 5000));
		LockRadio.found(fresh.address, "nSTT");
		ShadowLooper.idleMainLooper();
		LockRadio.discoveryFinished();
		final android.widget.TextView serial = (android.widget.TextView) admin.findViewById(R.id.serial_number_text);
		assertTrue("settings not read", AppRig.waitFor(() -> serial.getText().toString().startsWith("LK00000109"), 20000));
		((android.widget.RadioButton) admin.findViewById(R.id.mounting_right_button)).setChecked(true);
		((android.widget.EditText) admin.findViewById(R.id.waiting_time_text)).setText("7");
		admin.findViewById(R.id.regsiterlock).performClick();
		answerAlert(AlertDialog.BUTTON_POSITIVE);
		assertTrue("not registered", AppRig.waitFor(() -> !rig.server.getReceived("RegisterLock").isEmpty(), 20000));
		Received register = rig.server.getReceived("RegisterLock").get(0);
		assertEquals("00025B000009", register.value("DeviceAddress"));
		assertEquals("C6", register.value("PersonGuid"));
		assertEquals("LK00000109", register.value("SerialNumber"));
		assertTrue(fresh.isMountedRight());
		assertEquals(7, fresh.holdTime());
	}

	/**
	 * Runs the BLE operation screen the app started for a result, with the lock advertising
	 * nearby, and hands its result back to the screen that asked; returns the result.
	 */
	static ShadowActivityResult runBleScreen(Activity caller, final BleLock lock, Class<? extends Activity> screen) throws Exception {
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(screen.getName(), asked.intent.getComponent().getClassName());
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(AppRig.app()).setComponentNameAndServiceForBindService(
				new ComponentName(AppRig.app(), BluetoothLeService.class), service.onBind(asked.intent));
		org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, asked.intent).setup();
		final Activity running = controller.get();
		// the lock advertises while the screen scans
		assertTrue(screen.getSimpleName() + " did not finish", screenTime(() -> {
			LockRadio.advertise(lock);
			return running.isFinishing();
		}, 20000));
		ShadowActivityResult result = new ShadowActivityResult(shadowOf(running).getResultCode(), shadowOf(running).getResultIntent());
		// Android destroys the finished screen, which unregisters its receivers
		controller.pause().stop().destroy();
		shadowOf(caller).receiveResult(asked.intent, result.code, result.data);
		ShadowLooper.idleMainLooper();
		return result;
	}

	/**
	 * Waits like AppRig.waitFor, letting the main looper's clock run 100 ms a round, for the
	 * screens that close a moment after the lock answered.
	 */
	static boolean screenTime(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return true;
			}
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		return false;
	}

	static final class ShadowActivityResult {
		final int code;
		final Intent data;

		ShadowActivityResult(int code, Intent data) {
			this.code = code;
			this.data = data;
		}
	}

	/** Lock mode's home opens a client's BLE lock through LockChainActivity. */
	@Test
	public void bleLockOpensThroughLockChain() throws Exception {
		LockRadio.withLowEnergy();
		BleLock ble = new BleLock("18:E2:88:00:00:03", Base64.getDecoder().decode(BLE_KEY), "S0103", 6);
		LockRadio.install(ble);
		LockHomeActivity home = lockHome();
		tapClient((ListView) home.findViewById(R.id.locklist), "Ek");
		home.findViewById(R.id.unlock).performClick();
		ShadowActivityResult result = runBleScreen(home, ble, LockChainActivity.class);
		assertEquals(Activity.RESULT_OK, result.code);
		assertTrue(!ble.isLocked());
		Received message = lockMessages(1).get(0);
		assertEquals("18E288000003", message.value("DeviceAddress"));
		assertEquals("3000", message.value("BatteryStatus"));
	}

	/**
	 * The lock admin screen of a client's door, opened from lock mode's settings button,
	 * reports a battery change and removes the lock from the client on the care server.
	 */
	@Test
	public void batteryChangeAndRemoval() throws Exception {
		LockHomeActivity home = lockHome();
		tapClient((ListView) home.findViewById(R.id.locklist), "Dahl");
		home.findViewById(R.id.settingsbutton).performClick();
		ShadowLooper.idleMainLooper();
		ListView choices = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialoglist);
		// the rows: the door (its description), the gate (the client's street address), "install new lock"
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			View row = choices.getAdapter().getView(i, null, choices);
			if ("Kyrkvägen 5, 3 tr".equals(((android.widget.TextView) row.findViewById(R.id.findlocktext)).getText().toString())) {
				choices.performItemClick(row, i, i);
			}
		}
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(LockAdminVisitActivity.class.getName(), asked.intent.getComponent().getClassName());
		LockAdminVisitActivity admin = Robolectric.buildActivity(LockAdminVisitActivity.class, asked.intent).setup().get();

		admin.findViewById(R.id.batterychangebutton).performClick();
		answerAlert(AlertDialog.BUTTON_POSITIVE);
		Received change = lockMessages(1).get(0);
		assertEquals("2", change.value("Event"));
		assertEquals("00025B000001", change.value("DeviceAddress"));

		admin.findViewById(R.id.lockremovalbutton).performClick();
		answerAlert(AlertDialog.BUTTON_POSITIVE);
		assertTrue(admin.isFinishing());
		assertTrue(shadowOf(admin).getResultIntent().getBooleanExtra("lockremoval", false));
		assertTrue(shadowOf(admin).getResultIntent().getBooleanExtra("batterychange", false));
		assertTrue(AppRig.waitFor(() -> !rig.server.getReceived("RegisterLock").isEmpty(), 10000));
		Received removal = rig.server.getReceived("RegisterLock").get(0);
		assertEquals("", removal.value("PersonGuid"));
		assertEquals("C4", removal.value("PrevPersonGUID"));
		assertEquals("00025B000001", removal.value("DeviceAddress"));
	}

	/** Chooses the item with that title from the options menu the screen creates. */
	static void menu(Activity screen, int title) {
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (screen.getString(title).equals(menu.getItem(i).getTitle().toString())) {
				screen.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no menu item " + screen.getString(title));
	}

	private Intent logInAsFrida() throws Exception {
		// the alarm ring, R.raw.alarm, a short sound
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(AppRig.app(),
				android.net.Uri.parse("android.resource://" + AppRig.app().getPackageName() + "/" + R.raw.alarm)),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
		Intent home = rig.logInWithOneTeam("+46704445566", "frida", "frida123");
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		return home;
	}

	/** The alarm screen the app opens for an alarm from the client with the door (frida logged in). */
	private AlarmActivity alarmFromTheDoorsClient() throws Exception {
		Robolectric.buildActivity(HomeActivity.class, logInAsFrida()).setup();
		shadowOf(AppRig.app()).clearNextStartedActivities();
		rig.server.pushAlarm("C4", "Fall");
		final Intent[] started = new Intent[1];
		assertTrue(AppRig.waitFor(() -> (started[0] = shadowOf(AppRig.app()).getNextStartedActivity()) != null, 10000));
		return Robolectric.buildActivity(AlarmActivity.class, started[0]).setup().get();
	}

	/** An alarm from the client; the care worker unlocks the client's door from the alarm. */
	@Test
	public void unlocksFromAnAlarm() throws Exception {
		AlarmActivity alarm = alarmFromTheDoorsClient();
		menu(alarm, R.string.button_unlock);
		assertTrue("the door was not opened", AppRig.waitFor(() -> !door.isLocked(), 20000));
		assertEquals("00025B000001", lockMessages(1).get(0).value("DeviceAddress"));
		assertEquals("0", lockMessages(1).get(0).value("Result"));
	}

	/** On a low battery: the lock from the alarm succeeds, is reported so, and warns of the battery. */
	@Test
	public void locksFromAnAlarmOnALowBattery() throws Exception {
		door.setLocked(false);
		door.setBatteryMillivolts(6800);
		AlarmActivity alarm = alarmFromTheDoorsClient();
		menu(alarm, R.string.button_lock);
		assertEquals(alarm.getString(R.string.battery_low_level), alertAfter(20000));
		assertTrue(door.isLocked());
		assertEquals("0", lockMessages(1).get(0).value("Result"));
	}

	/** Alarm-only mode (frida): home's search for the client opens the client's lock screen. */
	private AlarmLockActivity clientLockScreen(String lastName) throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, logInAsFrida()).setup().get();
		// the search box's suggestion, as the search dialog offers it
		android.database.Cursor suggestions = AppRig.app().getContentResolver().query(
				android.net.Uri.parse("content://se.evvitor.sttmobile.PersonInfoContentProvider/search_suggest_query"),
				null, " ?", new String[] { lastName }, null);
		assertTrue(suggestions.moveToFirst());
		String rowId = suggestions.getString(suggestions.getColumnIndexOrThrow(android.app.SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		suggestions.close();
		shadowOf(AppRig.app()).clearNextStartedActivities();
		Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("content://se.evvitor.sttmobile.PersonInfoContentProvider/rowid/" + rowId));
		Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup().newIntent(view);
		Intent clientScreen = shadowOf(AppRig.app()).getNextStartedActivity();
		assertEquals(AlarmLockActivity.class.getName(), clientScreen.getComponent().getClassName());
		return Robolectric.buildActivity(AlarmLockActivity.class, clientScreen).setup().get();
	}

	/**
	 * In alarm-only mode, searching a client opens the client's lock screen, whose menu locks
	 * the client's door.
	 */
	@Test
	public void alarmModeClientLockScreen() throws Exception {
		door.setLocked(false);
		AlarmLockActivity lockScreen = clientLockScreen("Dahl");
		menu(lockScreen, R.string.button_lock);
		assertTrue("the door was not locked", AppRig.waitFor(() -> door.isLocked(), 20000));
		assertEquals("1", lockMessages(1).get(0).value("Event"));
	}

	/**
	 * From home, "search tags" finds the Bluetooth presence tag at the client's door; the
	 * client's planned visit is chosen and starts with the tag as proof of presence.
	 */
	@Test
	public void presenceTagStartsTheVisit() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, rig.logInWithOneTeam("+46703334455", "erik", "erik123")).setup().get();
		AppRig.quickAction(home, R.string.search_tags);
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(TagSearchActivity.class.getName(), search.getComponent().getClassName());
		final TagSearchActivity tags = Robolectric.buildActivity(TagSearchActivity.class, search).setup().get();
		assertTrue(AppRig.waitFor(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering(), 5000));
		LockRadio.found("00:A0:96:00:00:04", "nSTT");
		ShadowLooper.idleMainLooper();
		AppRig.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertTrue("no visits offered", AppRig.waitFor(() -> tags.getListView().getAdapter() != null && tags.getListView().getAdapter().getCount() > 0, 10000));
		while (shadowOf(tags).getNextStartedActivity() != null) {
			// screens started before this one
		}
		tapRow(tags.getListView(), Visit.class);
		Intent visit = shadowOf(tags).getNextStartedActivity();
		assertEquals(VisitActivity.class.getName(), visit.getComponent().getClassName());
		Visit active = AppRig.session().getActiveVisit();
		assertEquals("Ahl", active.consumer.lastName);
		assertEquals("STT-BT-TAG", active.presenceVerificationMethod);
		assertEquals("00a096000004", active.btDeviceAddress);
	}

	/** Opens the lock admin screen of the client's lock from lock mode's settings button. */
	private LockAdminVisitActivity lockAdmin(LockHomeActivity home, String client, String row) {
		tapClient((ListView) home.findViewById(R.id.locklist), client);
		home.findViewById(R.id.settingsbutton).performClick();
		ShadowLooper.idleMainLooper();
		ListView choices = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialoglist);
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			View view = choices.getAdapter().getView(i, null, choices);
			if (row.equals(((android.widget.TextView) view.findViewById(R.id.findlocktext)).getText().toString())) {
				choices.performItemClick(view, i, i);
			}
		}
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(LockAdminVisitActivity.class.getName(), asked.intent.getComponent().getClassName());
		return Robolectric.buildActivity(LockAdminVisitActivity.class, asked.intent).setup().get();
	}

	/**
	 * The settings of a client's BLE lock (in admin mode, by its own button) are read, changed
	 * to a latch lock with a 9 s hold time, written and registered; then the lock is tested.
	 */
	@Test
	public void configuresAndTestsBleLock() throws Exception {
		LockRadio.withLowEnergy();
		BleLock ble = new BleLock("18:E2:88:00:00:03", Base64.getDecoder().decode(BLE_KEY), "S0103", 6);
		ble.setLocked(false);
		ble.setAdminMode(true);
		LockRadio.install(ble);
		LockAdminVisitActivity admin = lockAdmin(lockHome(), "Ek", "Maja Ek");
		admin.getTabHost().setCurrentTab(1);
		ShadowLooper.idleMainLooper();
		answerAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, runBleScreen(admin, ble, ConfigurationActivity.class).code);
		assertEquals("S0103", ((android.widget.TextView) admin.findViewById(R.id.serial_number_text)).getText().toString());

		((android.widget.RadioButton) admin.findViewById(R.id.locklatch)).setChecked(true);
		((android.widget.EditText) admin.findViewById(R.id.hold_time)).setText("9");
		admin.findViewById(R.id.regsiterlock).performClick();
		answerAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, runBleScreen(admin, ble, ConfigurationActivity.class).code);
		assertEquals(2, ble.register(0x08));
		assertEquals(9, ble.register(0x0C));
		assertTrue(AppRig.waitFor(() -> !rig.server.getReceived("RegisterLock").isEmpty(), 10000));
		Received register = rig.server.getReceived("RegisterLock").get(0);
		assertEquals("S0103", register.value("SerialNumber"));
		assertEquals("9", register.value("HoldTime"));
		assertEquals("C5", register.value("PersonGuid"));

		admin.findViewById(R.id.lockdoor).performClick();
		answerAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, runBleScreen(admin, ble, LockChainActivity.class).code);
		assertTrue("not locked in the test", ble.isLocked());
	}

	/**
	 * BLE: the client's lock screen offers the recommended firmware, fetched from the care
	 * server after login; the lock restarts in upgrade mode, takes the image, checks it and runs
	 * it, and the upgrade is reported to the server.
	 */
	@Test
	public void upgradesBleLockFirmware() throws Exception {
		LockRadio.withLowEnergy();
		BleLock ble = new BleLock("18:E2:88:00:00:03", Base64.getDecoder().decode(BLE_KEY), "S0103", 6);
		LockRadio.install(ble);
		AlarmLockActivity lockScreen = clientLockScreen("Ek");
		// the firmware comes from the care server in the background after login
		final se.jalrizo.mobile.commonlock.FirmwareVersion recommended = se.jalrizo.mobile.commonlock.FirmwareVersion.parse("H1_S6_NEC1.5.0");
		assertTrue("firmware not fetched", AppRig.waitFor(
				() -> new se.jalrizo.mobile.lock.LockFirmwareRecordStoreStorage().checkIfFirmwareFileExist2(recommended), 10000));
		menu(lockScreen, R.string.button_Upgradelock);
		assertEquals(Activity.RESULT_OK, runBleScreen(lockScreen, ble, FirmwareUpgradeActivity.class).code);
		assertEquals("1.5.0", ble.firmware());
		assertTrue(AppRig.waitFor(() -> !rig.server.getReceived("FirmwareUpgradeReport").isEmpty(), 10000));
		Received report = rig.server.getReceived("FirmwareUpgradeReport").get(0);
		assertEquals("18E288000003", report.value("DeviceAddress"));
		assertEquals("H1_S6_NEC1.5.0", report.value("Version"));
	}

	/**
	 * Classic: the lock screen of a client whose door has a recommended firmware upgrades
	 * it: the lock's log is read, the signed image is sent and the lock restarts with it; the
	 * upgrade is reported to the care server.
	 */
	@Test
	public void upgradesClassicLockFirmware() throws Exception {
		ClassicLock front = new ClassicLock("00:02:5B:00:00:07", Base64.getDecoder().decode("hfoEZ3gk2BdECYeYSC415Q=="), "LK00000107");
		LockRadio.install(front);
		AlarmLockActivity lockScreen = clientLockScreen("Sand");
		final se.jalrizo.mobile.commonlock.FirmwareVersion recommended = se.jalrizo.mobile.commonlock.FirmwareVersion.parse("H1_S1_NEC2.1.0");
		assertTrue("firmware not fetched", AppRig.waitFor(
				() -> new se.jalrizo.mobile.lock.LockFirmwareRecordStoreStorage().checkIfFirmwareFileExist2(recommended), 10000));
		// four operations fill the lock's log past the three entries of one chunk of the log read
		for (int i = 0; i < 4; i++) {
			final boolean lock = i % 2 == 1;
			menu(lockScreen, lock ? R.string.button_lock : R.string.button_unlock);
			assertTrue(AppRig.waitFor(() -> front.isLocked() == lock, 20000));
		}
		int logged = front.log().size();
		menu(lockScreen, R.string.button_Upgradelock);
		// the app restarts the phone's Bluetooth (10 s) before it sends the image
		assertTrue("not reported", AppRig.waitFor(() -> !rig.server.getReceived("FirmwareUpgradeReport").isEmpty(), 30000));
		Received report = rig.server.getReceived("FirmwareUpgradeReport").get(0);
		assertEquals("the whole log is reported", logged, report.xml.split("<LogEntry>").length - 1);
		assertEquals("00025B000007", report.value("DeviceAddress"));
		assertEquals("H1_S1_NEC2.1.0", report.value("Version"));
		assertEquals("2.1", front.firmwareVersion());
		assertTrue(front.commands().containsAll(java.util.Arrays.asList("GET_LOG", "FIRMWARE_UPGRADE", "FIRMWARE_CHUNK", "FIRMWARE_FINALIZE")));
	}

	/** LockSearchActivity, started by its own intent: the lock found nearby leads to its client's visit. */
	@Test
	public void lockSearchStartedByItsAction() throws Exception {
		Robolectric.buildActivity(HomeActivity.class, rig.logInWithOneTeam("+46703334455", "erik", "erik123")).setup();
		Intent intent = new Intent("se.evvitor.sttmobile.activity.LockSearchActivity").setPackage(AppRig.app().getPackageName());
		android.content.pm.ActivityInfo resolved = AppRig.app().getPackageManager().resolveActivity(intent, 0).activityInfo;
		assertEquals(LockSearchActivity.class.getName(), resolved.name);
		final LockSearchActivity search = Robolectric.buildActivity(LockSearchActivity.class,
				intent.setClassName(resolved.packageName, resolved.name)).setup().get();
		assertTrue(AppRig.waitFor(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering(), 5000));
		LockRadio.found(door.address, "LOCK");
		ShadowLooper.idleMainLooper();
		LockRadio.discoveryFinished();
		assertTrue("no visits listed", AppRig.waitFor(() -> search.getListAdapter() != null && search.getListAdapter().getCount() > 0, 10000));
		shadowOf(AppRig.app()).clearNextStartedActivities();
		tapRow(search.getListView(), Visit.class);
		Intent visit = AppRig.waitForStart(search, 20000);
		assertEquals(VisitActivity.class.getName(), visit.getComponent().getClassName());
		assertTrue(!door.isLocked());
		assertEquals("Dahl", AppRig.session().getActiveVisit().consumer.lastName);
		assertEquals("STT-LOCK", AppRig.session().getActiveVisit().presenceVerificationMethod);

		// two visits to one client without a name or planned services are both listed, under the
		// client's name and before the unplanned visit
		Visit first = new Visit(), second = new Visit();
		first.consumer = second.consumer = AppRig.session().getActiveVisit().consumer;
		search.populateListView(new java.util.Vector<Visit>(java.util.Arrays.asList(first, second)));
		assertEquals(4, search.getListAdapter().getCount());
	}
}
