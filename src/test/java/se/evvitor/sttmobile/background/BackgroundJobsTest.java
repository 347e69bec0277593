/*
 * Runs the app's broadcast receivers, scheduled alarms and services the way Android would, and
 * checks what the local test server counted or recorded. A Device helper fires scheduled alarms by
 * their action, switches mobile data and Wi-Fi, and runs the services started so far. rig() starts
 * an AppRig and also points the session's status-message connection at the server's status port.
 * Tests that need no server never call rig(), so tearDown always stops the services but touches
 * the session and server only when rig was set. Tests run in name order, and most of them log in,
 * trigger one background path and poll with waitFor until the server has seen the expected
 * request.
 */
package se.evvitor.sttmobile.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.List;

import org.acra.ErrorReporter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Notification;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.BaseColumns;

import se.evvitor.sttmobile.AppRig;
import se.evvitor.sttmobile.PersonInfoContentProvider;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.activity.LoginActivity;
import se.evvitor.sttmobile.service.ConnectionStatusService;
import se.evvitor.sttmobile.service.SenderService;
import se.evvitor.sttmobile.service.StartStatusConnectionService;
import se.evvitor.sttmobile.service.SttMobileService;
import se.evvitor.sttmobile.storage.StatusMessageStorage;
import standin.Received;

/**
 * The background jobs as Android runs them: broadcasts and AlarmManager intents
 * reach the receivers the manifest and the service register, services start as their intents
 * resolve, against the care server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class BackgroundJobsTest {

	/**
	 * Device phone number used by the logins in most tests here.
	 */
	private static final String ANNA = "+46701234567";

	private AppRig rig;
	/**
	 * Created per test instance; it keeps the services it has run so tearDown can stop them.
	 */
	private final Device device = new Device();

	private AppRig rig() throws Exception {
		rig = new AppRig();
		// The app's status server host with the stand-in's status port (status.example is this machine in stubs/hosts).
		AppRig.session().getStatusMessageConnection().setPrimaryAddress("status.example:" + rig.server.getStatusPort());
		return rig;
	}

	@After
	public void tearDown() {
		// Services are stopped first, so none of them reconnects while the connections below are
		// closed.
		device.stopServices();
		if (rig != null) {
			// The status connection was pointed at the server separately by rig(), so it is closed
			// here before the server stops.
			AppRig.session().getStatusMessageConnection().disconnect();
			rig.stop();
		}
	}

	/**
	 * Private preference file holding the primary and secondary login flags and the log-mailing
	 * level.
	 */
	private static SharedPreferences loginFile() {
		return AppRig.app().getSharedPreferences(Session.PREF_LOGIN_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Polls the server's request count for one message kind for up to 60 s. It returns false on a
	 * timeout, so callers can assert with a message. Example: after one login the count is 1, and
	 * requests("MELoginRequest", 2) waits for one more login.
	 */
	private boolean requests(final String kind, final int atLeast) throws Exception {
		return AppRig.waitFor(() -> rig.server.getRequestCount(kind) >= atLeast, 60000);
	}

	@Test
	public void applicationStartSetsUpCrashReportingAndStartsTheForegroundService() throws Exception {
		// Application start installs ACRA's ErrorReporter as the default handler for uncaught
		// exceptions.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
		assertNotNull(AppRig.session());

		// SttMobileService is the first service started. Once run, its foreground notification
		// opens LoginActivity, and the next runStartedServices call returns
		// StartStatusConnectionService first.
		assertEquals(SttMobileService.class.getName(), device.runStartedServices().get(0));
		Notification n = shadowOf(device.service(SttMobileService.class)).getLastForegroundNotification();
		assertEquals(LoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(StartStatusConnectionService.class.getName(), device.runStartedServices().get(0));
	}

	@Test
	public void serviceLogsInAgainWithStoredCredentialsAndFollowsTheDeviceBroadcasts() throws Exception {
		rig().logInToHome(ANNA, "anna", "anna123", 0);
		// The login sends exactly one login request; any further request in this test comes from
		// the background service.
		assertEquals(1, rig.server.getRequestCount("MELoginRequest"));

		// Running the started service makes it log in again with the stored user, so the count
		// must reach 2.
		device.runStartedServices();
		assertTrue("no re-login with the stored user", requests("MELoginRequest", 2));

		Context app = AppRig.app();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		// The screen-off receiver records the current elapsedRealtime as the session's off time.
		// Robolectric's clock moves only when advanced, so the two values are equal.
		assertEquals(SystemClock.elapsedRealtime(), AppRig.session().getOffTime());

		// The flag is set first so that the time-change receiver is seen clearing it while no
		// visit is in progress.
		AppRig.session().setTimeChanged(true);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		ShadowLooper.idleMainLooper();
		assertFalse("no visit is going on", AppRig.session().isTimeChaned());

		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		ShadowLooper.idleMainLooper();
		// getBoolean defaults to true, so only a stored false passes; the shutdown receiver must
		// have written it.
		assertFalse(loginFile().getBoolean(Session.PREF_LOGIN_PRIMARY, true));
	}

	/** In alarm mode: losing mobile data closes the connection; data or Wi-Fi coming back logs in again. */
	@Test
	public void connectionFollowsMobileDataAndWifi() throws Exception {
		rig().logInWithOneTeam("+46707654321", "bertil", "bertil123");
		// Mobile data is switched on before the services run, so the service's second login comes
		// over it.
		Device.mobileData(true);
		device.runStartedServices();
		assertTrue(requests("MELoginRequest", 2));
		Session session = AppRig.session();
		assertTrue(connectedAndIdle());

		// Losing the data connection must clear the session's internet flag and close the DM80
		// connection at once.
		Device.dataConnection(false);
		assertFalse(session.internetConnected);
		assertFalse(session.getDm80Facade().isConnected());
		Device.dataConnection(true);
		// Each return of a connection adds one more login, so the count goes 2, 3 and then 4 for
		// Wi-Fi.
		assertTrue("no login when mobile data came back", requests("MELoginRequest", 3));
		assertTrue(connectedAndIdle());

		Device.dataConnection(false);
		Device.wifiConnected();
		assertTrue("no login when Wi-Fi connected", requests("MELoginRequest", 4));
		assertTrue(connectedAndIdle());
	}

	/** The primary connection is logged in and has nothing more to send or wait for. */
	private static boolean connectedAndIdle() throws Exception {
		se.evvitor.sttmobile.Dm80ProxyWithDualConnections dm80 = AppRig.session().getDm80Facade();
		// Waits up to 10 s until the primary connection is up and its client has no message left
		// in its queue.
		return AppRig.waitFor(() -> dm80.getPrimaryConnectionStatus() && dm80.getPrimaryClient().getFirstMsgInQueue() == null, 10000);
	}

	@Test
	public void bootClearsTheLoginFlagsAndStartsTheService() throws Exception {
		// Clears the services queued at application start, so the service found below was started
		// by the boot broadcast.
		shadowOf(AppRig.app()).clearStartedServices();
		// Both flags are set true, so reading false afterwards proves the boot receiver cleared
		// each of them.
		loginFile().edit().putBoolean(Session.PREF_LOGIN_PRIMARY, true).putBoolean(Session.PREF_LOGIN_SECONDARY, true).commit();

		AppRig.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();

		assertFalse(loginFile().getBoolean(Session.PREF_LOGIN_PRIMARY, true));
		assertFalse(loginFile().getBoolean(Session.PREF_LOGIN_SECONDARY, true));
		assertEquals(SttMobileService.class.getName(), device.runStartedServices().get(0));
	}

	@Test
	public void keepAliveAlarmSendsAKeepAliveInAlarmMode() throws Exception {
		rig().logInWithOneTeam("+46707654321", "bertil", "bertil123");
		ScheduledAlarm keepAlive = Device.scheduled("com.sttcondigi.com.KeepAlive");
		// The keep-alive alarm repeats every 80000 ms in alarm mode.
		assertEquals(80000, keepAlive.interval);
		// The count is taken before firing, since keep-alives may already have been sent since the
		// login.
		int before = rig.server.getRequestCount("KeepAlive");

		// Firing the alarm starts SenderService, which sends the keep-alive to the server.
		Device.fire("com.sttcondigi.com.KeepAlive");
		assertTrue(device.runStartedServices().contains(SenderService.class.getName()));
		assertTrue(requests("KeepAlive", before + 1));
	}

	@Test
	public void sendDataAlarmFlushesTheTaskQueueKeptWhileOffline() throws Exception {
		rig().logInToHome(ANNA, "anna", "anna123", 0);
		Session session = AppRig.session();
		Device.mobileData(false);
		session.getDm80Facade().disconnect();
		// With mobile data off and the connection closed, the note cannot be sent and is kept in
		// the offline task queue.
		session.getVisitHandler().sendNote(Device.plannedVisit(), "first");
		// The log-out is made with empty callbacks; the server must still have received no task
		// message.
		session.logoutUser(new Session.LogoutCallback() {
			public void onSuccess() {
			}

			public void onFailure(int reason, String msg) {
			}
		});
		assertEquals(0, rig.server.getReceived("TaskMessage").size());

		Device.mobileData(true);
		ScheduledAlarm flush = Device.scheduled("com.senderservice.SEND_MESSAGE_DATA");
		// 4 * 60 * 1000 is 240000 ms, a four-minute flush interval.
		assertEquals(4 * 60 * 1000, flush.interval);
		Device.fire("com.senderservice.SEND_MESSAGE_DATA");
		assertTrue(device.runStartedServices().contains(SenderService.class.getName()));
		assertTrue("the stored task was not sent", AppRig.waitFor(() -> rig.server.getReceived("TaskMessage").size() == 1, 60000));
		// The single task message sent is the note kept while offline.
		assertTrue(rig.server.getReceived("TaskMessage").get(0).xml.contains("first"));
	}

	@Test
	public void connectEventLogsInAgainThroughTheServiceReceiver() throws Exception {
		rig().logInToHome(ANNA, "anna", "anna123", 0);
		device.runStartedServices();
		assertTrue(requests("MELoginRequest", 2));

		// The scheduled alarm's intent carries client number 1 as its DM80Client extra.
		// getIntExtra's default of 0 would show the extra missing.
		AppRig.session().scheduleConnectEvent(1);
		ScheduledAlarm connect = Device.scheduled("com.sttcondigi.com.Connect");
		assertEquals(1, shadowOf(connect.operation).getSavedIntent().getIntExtra("DM80Client", 0));
		Device.fire("com.sttcondigi.com.Connect");
		// The connect alarm reaches the service's receiver, which logs in a third time.
		assertTrue(requests("MELoginRequest", 3));
	}

	@Test
	public void connectionStatusIsSnapshotAndSentToTheStatusServer() throws Exception {
		rig().logInToHome(ANNA, "anna", "anna123", 0);
		device.runStartedServices();
		// With logging turned on, the connection-status service fired next stores one status
		// message in the handler's queue.
		AppRig.session().turnonLog();

		Device.fire(ConnectionStatusService.class.getName());
		assertTrue(device.runStartedServices().contains(ConnectionStatusService.class.getName()));
		assertTrue(AppRig.waitFor(() -> AppRig.session().getStatusMessageHandler().getQueueSize() == 1, 60000));
		// the service's receivers of the app's own actions take no other app's broadcasts
		for (ShadowApplication.Wrapper w : shadowOf(AppRig.app()).getRegisteredReceivers()) {
			// Masking with RECEIVER_NOT_EXPORTED keeps only that bit, so each receiver of the mail
			// action must have been registered as not exported.
			if (w.intentFilter.hasAction("com.sttcondigi.com.Mail")) {
				assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
			}
		}

		// with the status server out of reach the message is not sent, and stays stored
		int closedPort;
		// Port 0 picks a free port. The socket is closed at the end of the try, so connecting to
		// that port is refused unless something else takes it.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		AppRig.session().getStatusMessageConnection().disconnect();
		AppRig.session().getStatusMessageConnection().setPrimaryAddress("status.example:" + closedPort);
		Device.fire("com.sttcondigi.com.Mail");
		// Three seconds without the storage becoming empty proves the unsent status message stayed
		// stored.
		assertFalse(AppRig.waitFor(() -> new StatusMessageStorage().loadAll().isEmpty(), 3000));
		AppRig.session().getStatusMessageConnection().setPrimaryAddress("status.example:" + rig.server.getStatusPort());

		// queued behind two online check-ins, it is sent once they are answered
		synchronized (rig.server) {
			AppRig.session().loginOnlineServer();
			AppRig.session().loginOnlineServer();
			AppRig.session().getStatusMessageHandler().sendStatusMessage();
		}
		assertTrue(AppRig.waitFor(() -> rig.server.getReceived("StatusMessage").size() == 1, 60000));
		Received status = rig.server.getReceived("StatusMessage").get(0);
		assertEquals("anna", status.value("User"));
		assertEquals(ANNA, status.value("PhoneNumber"));
		assertEquals("localhost:" + rig.server.getPort(), status.value("DM80_1"));
		// The message reports the user, the device number, the primary DM80 address as localhost
		// plus the server's port, and a live DM80 connection.
		assertEquals("true", status.value("DM80_connected"));
		// once sent, it is no longer stored to be sent again
		assertTrue(AppRig.waitFor(() -> new StatusMessageStorage().loadAll().isEmpty(), 10000));
	}

	@Test
	public void onlineCheckInAppliesTheRemoteConfigurationAndComesBack() throws Exception {
		// This user's check-in answer carries a remote configuration: a message to the user,
		// auto-update, a required version and URL, and log-mailing level 200.
		rig().logInToHome("+46705556677", "hanna", "hanna123", 0);
		assertTrue(requests("OnlineHandeldRequest", 1));
		assertEquals("Please update the app this week", AppRig.session().getSettings().messageToUser);
		assertTrue(AppRig.session().getSettings().autoUpdateApp);
		assertEquals("3.12.0", AppRig.session().getSettings().requiredAppVersion);
		assertEquals("http://localhost/apk/", AppRig.session().getSettings().requiredAppUrl);
		assertEquals("log mailing turned on", 200, loginFile().getInt(Session.PREF_MAIL_LOG, 0));
		// Log-mailing level 200 also schedules the mail alarm.
		assertNotNull(Device.scheduled("com.sttcondigi.com.Mail"));

		ScheduledAlarm next = Device.scheduled("com.sttcondigi.com.ConnectOnlineReceiver");
		long ahead = next.triggerAtTime - SystemClock.elapsedRealtime();
		// The next check-in must be scheduled within 100 s below 43200 s (12 hours) ahead. The
		// slack allows for the time the test itself has spent since scheduling.
		assertTrue("next check-in in " + ahead + " ms", ahead > 43100 * 1000L && ahead <= 43200 * 1000L);
		device.runStartedServices();
		Device.fire("com.sttcondigi.com.ConnectOnlineReceiver");
		assertTrue("the check-in did not come back", requests("MEOnlineLoginRequest", 2));
	}

	@Test
	public void onlineServerErasesTheDataAndTurnsTheLogOff() throws Exception {
		// The check-in comes at login, before any team is chosen.
		rig().configureThroughWizard("+46706667788");
		// This user's check-in, made at login, tells the app to erase its data. The app logs out,
		// sets log-mailing to 100 and clears the primary login flag.
		AppRig.logIn("ivar", "ivar123");
		assertTrue("no logout after the erase", AppRig.waitFor(() -> rig.server.getReceived("MELogoutMessage").size() == 1, 60000));
		assertEquals(100, loginFile().getInt(Session.PREF_MAIL_LOG, 0));
		assertFalse(loginFile().getBoolean(Session.PREF_LOGIN_PRIMARY, true));
		boolean home = false;
		Intent started;
		// Drains every activity started on the application. One of them must be HomeActivity
		// carrying FLAG_ACTIVITY_NEW_TASK, as a start from outside an activity needs.
		while ((started = shadowOf(AppRig.app()).getNextStartedActivity()) != null) {
			home |= started.getComponent().getClassName().endsWith(".HomeActivity")
					&& (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
		}
		assertTrue("home was not opened", home);
	}

	@Test
	public void providerFindsClientsByTagRowAndSearch() throws Exception {
		rig().logInToHome(ANNA, "anna", "anna123", 0);
		Uri base = PersonInfoContentProvider.CONTENT_URI;

		// The search term is passed as the selection argument, and exactly one client matches it.
		// Its full name is in the first suggestion column, and its _ID is reused below for the row
		// lookup.
		Cursor search = AppRig.app().getContentResolver().query(base, null, null, new String[] { "Olle" }, null);
		assertEquals(1, search.getCount());
		search.moveToFirst();
		assertEquals("Olle Nilsson", search.getString(search.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		String rowId = search.getString(search.getColumnIndex(BaseColumns._ID));

		Cursor byRow = AppRig.app().getContentResolver().query(Uri.withAppendedPath(PersonInfoContentProvider.CONTENT_URI_ROWID, rowId), null, null, null, null);
		assertTrue(byRow.moveToFirst());
		assertEquals("Olle", byRow.getString(byRow.getColumnIndex(PersonInfoContentProvider.FIRST_NAME)));

		// A known tag finds its client, while an unknown tag gives an empty cursor rather than
		// null.
		Cursor byTag = AppRig.app().getContentResolver().query(Uri.withAppendedPath(PersonInfoContentProvider.CONTENT_URI_TAG_ID, "04a1b2c3d4000225"), null, null, null, null);
		assertTrue(byTag.moveToFirst());
		assertEquals("Greta", byTag.getString(byTag.getColumnIndex(PersonInfoContentProvider.FIRST_NAME)));
		Cursor unknown = AppRig.app().getContentResolver().query(Uri.withAppendedPath(PersonInfoContentProvider.CONTENT_URI_TAG_ID, "ffff"), null, null, null, null);
		assertEquals(0, unknown.getCount());
		// All four cursors are closed once the checks are done.
		for (Cursor c : new Cursor[] { search, byRow, byTag, unknown }) {
			c.close();
		}
	}

	/**
	 * The home screen resumes with an expired client list (none is held in memory after the
	 * login) and has the team's client list fetched again; the answer refills the stored clients.
	 */
	@Test
	public void homeScreenRefetchesAnExpiredClientList() throws Exception {
		Intent home = rig().logInToHome(ANNA, "anna", "anna123", 0);
		se.evvitor.sttmobile.storage.PersonInfoStorage stored = new se.evvitor.sttmobile.storage.PersonInfoStorage(AppRig.app());
		// The client count after login is kept, so the refetch can be shown to restore exactly
		// that many.
		final int clients = count(stored);
		assertTrue(clients > 0);
		// Emptying the storage leaves no clients held after the login, so the rebuilt home screen
		// has to fetch the list again.
		stored.deleteAllPersonInfo();
		int lists = rig.server.getRequestCount("RequestData");

		org.robolectric.Robolectric.buildActivity(se.evvitor.sttmobile.activity.HomeActivity.class, home).setup();
		// One more RequestData than before means the rebuilt home screen asked for the client
		// list.
		assertTrue(requests("RequestData", lists + 1));
		// The import closes the shared database when it ends, which may cut short a count running then.
		assertTrue("the clients were not stored again", AppRig.waitFor(() -> {
			try {
				return count(stored) == clients;
			} catch (IllegalStateException closedDuringTheCount) {
				return false;
			}
		}, 10000));
	}

	/**
	 * The cursor is closed in finally, also when getCount throws, so polling does not leak
	 * cursors.
	 */
	private static int count(se.evvitor.sttmobile.storage.PersonInfoStorage stored) {
		Cursor all = stored.getAllPersonInfo();
		try {
			return all.getCount();
		} finally {
			all.close();
		}
	}

	@Test
	public void bluetoothConnectionShowsAToast() throws Exception {
		BluetoothDevice lock = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:16:A4:C0:FF:EE");
		shadowOf(lock).setName("MyMax 12");
		// The connected broadcast carries the device, and the toast shows "Connected" followed by
		// its name; the disconnect toast follows the same pattern.
		AppRig.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, lock));
		ShadowLooper.idleMainLooper();
		assertEquals("Connected MyMax 12", ShadowToast.getTextOfLatestToast());
		AppRig.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, lock));
		ShadowLooper.idleMainLooper();
		assertEquals("Disconnected MyMax 12", ShadowToast.getTextOfLatestToast());
	}

	/** CallActivity and SmPreferences, which nothing in the app opens, open by their own intent action. */
	@Test
	public void screensWithNoCallerOpenByTheirOwnIntent() throws Exception {
		// The secondary address is stored first, so the settings screen has a summary to show on
		// opening.
		android.preference.PreferenceManager.getDefaultSharedPreferences(AppRig.app()).edit().putString("setting_dm80_2", "localhost:7001").commit();
		Intent settings = new Intent("se.evvitor.sttmobile.activity.SmPreferences");
		// The intent is resolved by its action alone. The resolved component is then set on it, so
		// the activity is built with the intent that resolution gives.
		android.content.pm.ResolveInfo found = AppRig.app().getPackageManager().resolveActivity(settings, 0);
		assertEquals(se.evvitor.sttmobile.activity.SmPreferences.class.getName(), found.activityInfo.name);
		se.evvitor.sttmobile.activity.SmPreferences prefs = org.robolectric.Robolectric.buildActivity(se.evvitor.sttmobile.activity.SmPreferences.class,
				settings.setClassName(found.activityInfo.packageName, found.activityInfo.name)).setup().get();
		assertEquals("localhost:7001", prefs.getPreferenceScreen().findPreference("setting_dm80_2").getSummary());
		// Changing the stored value, followed by an idle looper, must reach the DM80 facade's
		// secondary address.
		prefs.getPreferenceScreen().getSharedPreferences().edit().putString("setting_dm80_2", "localhost:7002").commit();
		ShadowLooper.idleMainLooper();
		assertEquals("localhost:7002", AppRig.session().getDm80Facade().getSecondaryAddress());

		// The login happens before CallActivity is opened.
		rig().logInToHome(ANNA, "anna", "anna123", 0);
		Intent call = new Intent("se.evvitor.sttmobile.activity.CallActivity");
		found = AppRig.app().getPackageManager().resolveActivity(call, 0);
		assertEquals(se.evvitor.sttmobile.activity.CallActivity.class.getName(), found.activityInfo.name);
		android.app.Activity dialer = org.robolectric.Robolectric.buildActivity(se.evvitor.sttmobile.activity.CallActivity.class,
				call.setClassName(found.activityInfo.packageName, found.activityInfo.name)).setup().get();
		((android.widget.EditText) dialer.findViewById(se.evvitor.sttmobile.R.id.txt_phone_number)).setText("+46709998877");
		dialer.findViewById(se.evvitor.sttmobile.R.id.call_button).performClick();
		Intent dial = shadowOf(dialer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		// The typed number becomes a tel: URI on an ACTION_CALL intent.
		assertEquals("tel:+46709998877", dial.getDataString());
	}

	/** Time passes between two reports: the device clock the task queue reads and the calendar the DM80 queue reads. */
	private static void later() throws InterruptedException {
		// Two seconds on the shadow clock plus 20 ms of real time give each later note a later
		// time in both queues.
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(2));
		Thread.sleep(20);
	}

	/** The task queue's rules: stored messages go in the order they were queued, each once, and leave storage when acked. */
	@Test
	public void taskQueueFlushesInQueueOrderAndEmptiesTheStore() throws Exception {
		rig().logInToHome(ANNA, "anna", "anna123", 0);
		Session session = AppRig.session();
		Device.mobileData(false);
		session.getDm80Facade().disconnect();
		session.getVisitHandler().sendNote(Device.plannedVisit(), "one");
		later();
		session.getVisitHandler().sendNote(Device.plannedVisit(), "two");
		later();
		session.getVisitHandler().sendNote(Device.plannedVisit(), "three");
		// All three notes are stored by now, because the connection was closed and mobile data off
		// while they were written.
		Device.mobileData(true);

		// Sending the offline data and scheduling the queue check together start the flush of the
		// stored task messages.
		session.getDm80FacadeOffline().sendDataWhenNotConnected();
		session.getTaskHandler().scheduleTmQueueCheckOFF();
		assertTrue(AppRig.waitFor(() -> rig.server.getReceived("TaskMessage").size() == 3, 60000));
		List<Received> sent = rig.server.getReceived("TaskMessage");
		assertTrue(sent.get(0).xml.contains("one"));
		assertTrue(sent.get(1).xml.contains("two"));
		// The server received the notes in the order they were queued: one, two, three.
		assertTrue(sent.get(2).xml.contains("three"));
		// Each message leaves the task storage once it is acknowledged, so the storage ends empty.
		assertTrue(AppRig.waitFor(() -> new se.evvitor.sttmobile.storage.TaskMessageStorage().loadAll().isEmpty(), 60000));
	}

}
