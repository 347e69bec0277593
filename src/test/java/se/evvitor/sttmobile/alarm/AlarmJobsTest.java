/*
 * Drives the alarm flow end to end under Robolectric. setUp builds an AppRig whose server allows
 * signing alarms with the client's tag, turns on NFC and Bluetooth, starts SttMobileService,
 * empties stored alarms and records every MediaPlayer created. Each test logs in bertil, has
 * rig.server push alarms and statuses, and drives AlarmActivity, ReasonSelectionActivity,
 * HistoryActivity, HomeActivity and SenderService. The helper receive waits for the launched
 * AlarmActivity and builds it into alarmScreen, take clicks the take button and waits for the
 * Assigned row, and stored reads AlarmInfoStorage. What the app sent is read back through
 * getReceived, and stop shuts down both connections after each test.
 */
package se.evvitor.sttmobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import se.evvitor.sttmobile.AppRig;
import se.evvitor.sttmobile.Dm80ProxyWithDualConnections;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.activity.AlarmActivity;
import se.evvitor.sttmobile.activity.HistoryActivity;
import se.evvitor.sttmobile.activity.HomeActivity;
import se.evvitor.sttmobile.activity.ReasonSelectionActivity;
import se.evvitor.sttmobile.dm80.Dm80Client;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.service.SenderService;
import se.evvitor.sttmobile.service.SttMobileService;
import se.evvitor.sttmobile.storage.AlarmInfoStorage;

import standin.CareServer;
import standin.Received;

/**
 * The alarm jobs of a care worker logged in in an alarm mode (bertil, AlarmAction, one team),
 * on alarms the care server's stand-in pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

	/**
	 * Built anew in setUp for every test; its server pushes alarms and statuses and records what
	 * the app sends, read back with getReceived.
	 */
	private AppRig rig;
	/**
	 * Set by receive to the controller of the latest alarm screen, so a test can later pause it
	 * and hand it a new intent, as the NFC test does.
	 */
	private ActivityController<AlarmActivity> alarmScreen;
	/**
	 * The intent logIn returns; monitoredAlarmIsOnHomeAndReminded builds HomeActivity from it.
	 */
	private Intent homeIntent;
	/**
	 * Every MediaPlayer shadow created during the test, in creation order, filled by the listener
	 * set in setUp; index 0 is the first alarm's ring, and a size increase counts a new sound.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() throws Exception {
		// The server lets alarms be signed with the client's tag.
		rig = new AppRig("<SignAlarmRFID>true</SignAlarmRFID>");
		// NFC hardware and the NFC system feature, plus an enabled Bluetooth adapter, give
		// AlarmActivity the adapters the presence tests rely on for tag dispatch and device
		// discovery.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(AppRig.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The service the app starts as it starts (it listens to the call state).
		Robolectric.buildService(SttMobileService.class, shadowOf(AppRig.app()).getNextStartedService()).create();
		// A new phone: the app's database (a static of its storages) may still hold another test's alarms.
		new AlarmInfoStorage(AppRig.app()).deleteAllAlarms();
		// The ring: R.raw.alarm of this package, a short sound.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppRig.app(), ringUri()), new ShadowMediaPlayer.MediaInfo(500, 0));
		// The listener is set before any login, so players.size() counts every sound the app made
		// since setUp.
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
	}

	/** bertil logs in (AlarmAction, team T1), with this secondary server when not null. */
	private void logIn(CareServer secondary) throws Exception {
		// With no secondary the fourth argument is null; otherwise it is localhost plus the
		// secondary server's port, so a port of 40123 gives "localhost:40123".
		homeIntent = rig.logInWithOneTeam("+46707654321", "bertil", "bertil123", secondary == null ? null : "localhost:" + secondary.getPort());
		// Later steps need the home intent, so a null result fails the test at the login.
		assertNotNull(homeIntent);
	}

	@After
	public void stop() {
		// In an alarm mode the connections are kept alive and re-made, and a failing one disconnects
		// Session's static facade, which the next test's session owns: this test's connections stop
		// for good here.
		Dm80ProxyWithDualConnections facade = AppRig.session().getDm80Facade();
		// Both clients are handled the same way, the secondary included even in tests that never
		// configured one.
		for (Dm80Client client : new Dm80Client[] { facade.getPrimaryClient(), facade.getSecondaryClient() }) {
			// Leaving the keep-alive mode and emptying the queues before the disconnect leaves the
			// client nothing to reconnect for or send afterwards.
			client.setConnectionMode(Dm80Client.CONNECTION_MODE_DISCONNECT_AFTER_SOME_INACTIVITY);
			client.purgeOutAllQueues();
		}
		// Disconnects only after both clients were switched and purged, since in the alarm mode a
		// dropped connection is re-made.
		facade.disconnect();
		// The rig stops last, after the session's connections are down.
		rig.stop();
	}

	private static Uri ringUri() {
		return Uri.parse("android.resource://" + AppRig.app().getPackageName() + "/" + R.raw.alarm);
	}

	/** Pushes an alarm about the client and returns the AlarmActivity the app opened for it. */
	private AlarmActivity receive(String clientId, String text) throws Exception {
		// A plain alarm, not a voice alarm.
		return receive(clientId, text, false);
	}

	private AlarmActivity receive(String clientId, String text, boolean voice) throws Exception {
		final ShadowApplication app = shadowOf(AppRig.app());
		// Clearing first means the activity found below was started by this push, not left over
		// from the login or an earlier alarm.
		app.clearNextStartedActivities();
		rig.server.pushAlarm(clientId, text, voice);
		// A one-element array lets the lambda hand back the intent it found, since a lambda can
		// only capture effectively final locals.
		final Intent[] started = new Intent[1];
		// Waits up to 10000 ms for the app to start an activity; the message names the failure
		// when none comes.
		assertTrue("no alarm screen", AppRig.waitFor(() -> (started[0] = app.getNextStartedActivity()) != null, 10000));
		assertEquals(AlarmActivity.class.getName(), started[0].getComponent().getClassName());
		// The flags must equal NEW_TASK | MULTIPLE_TASK exactly; any extra flag fails the check.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, started[0].getFlags());
		// setup takes the activity through create, start and resume as a launch would; the
		// controller is kept in alarmScreen.
		alarmScreen = Robolectric.buildActivity(AlarmActivity.class, started[0]).setup();
		return alarmScreen.get();
	}

	private static String text(AlarmActivity a, int id) {
		// A view id that is not a TextView throws ClassCastException here.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The alarm as AlarmInfoStorage has it with that status, null when it has no such row. */
	private static Alarm stored(String status, String alarmNr) {
		AlarmInfoStorage storage = new AlarmInfoStorage(AppRig.app());
		// A fresh storage per call, so each lookup reflects what the app has written by now;
		// waitFor lambdas call this repeatedly.
		Cursor c = storage.getAlarmsCursor(new String[] { status });
		try {
			// Reads only rows with the given status and returns the first whose alarmNr matches;
			// with several matches the earlier cursor row wins.
			while (c.moveToNext()) {
				Alarm a = storage.getSimpleAlarmFromCursor(c);
				// The argument is the receiver of equals, so a row with a null alarmNr compares
				// false instead of throwing.
				if (alarmNr.equals(a.alarmNr)) {
					return a;
				}
			}
			return null;
		} finally {
			// Closed on every path, including the return from inside the loop.
			c.close();
		}
	}

	/** The pushed alarm rings, wakes the screen and opens AlarmActivity about the client. */
	@Test
	public void receivesAlarm() throws Exception {
		logIn(null);
		AlarmActivity screen = receive("C1", "Fall alarm");

		// Exactly one player since setUp: the ring of this alarm, so the login made no sound.
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(DataSource.toDataSource(AppRig.app(), ringUri()), players.get(0).getDataSource());
		// The most recent wake lock Robolectric recorded; it must still be held while the alarm
		// screen is up, under the tag "ALARM".
		PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wake.isHeld());
		assertEquals("ALARM", shadowOf(wake).getTag());

		// The type line is the pushed text followed by the alarm code in parentheses: "Fall alarm"
		// and A1001 give "Fall alarm(A1001)"; client C1 shows as Greta Svensson.
		assertEquals("Fall alarm(A1001)", text(screen, R.id.alarm_type_text));
		assertEquals("Greta Svensson", text(screen, R.id.consumer_name_text));
		assertEquals(screen.getString(R.string.take_alarm), text(screen, R.id.take_alarm_button));
	}

	/** Takes the alarm on its screen; the stand-in assigns it. */
	private void take(AlarmActivity screen, String alarmNr) throws Exception {
		// Only clicks; the Assigned row appears once the server has answered the take, so the wait
		// covers that round trip.
		screen.findViewById(R.id.take_alarm_button).performClick();
		// alarmNr is the server's number for the alarm; the tests' numbers show alarms numbered in
		// push order from 1 within each login.
		assertTrue("not assigned", AppRig.waitFor(() -> stored("Assigned", alarmNr) != null, 10000));
	}

	/**
	 * A denied alarm is rejected to the server and its screen closes; a taken one is assigned by
	 * the server, and its pushed statuses are stored.
	 */
	@Test
	public void rejectsOrTakesAlarmAndFollowsItsStatus() throws Exception {
		logIn(null);
		AlarmActivity denied = receive("C2", "Door alarm");
		// Rejecting an unhandled alarm finishes the screen and clears the session's active alarm
		// at once; only then is the AlarmHandling message awaited.
		denied.findViewById(R.id.reject_alarm_button).performClick();
		assertTrue(denied.isFinishing());
		assertNull(AppRig.session().getActiveAlarm());
		assertTrue(AppRig.waitFor(() -> !rig.server.getReceived("AlarmHandling").isEmpty(), 10000));
		// Index 0 is this rejection, the first AlarmHandling of the login.
		assertEquals("Rejected", rig.server.getReceived("AlarmHandling").get(0).value("Status"));

		// The second push of the login, so the server numbers it 2.
		AlarmActivity screen = receive("C1", "Fall alarm");
		take(screen, "2");
		// Index 1 is the second AlarmHandling, sent by the take after the rejection at index 0.
		Received taken = rig.server.getReceived("AlarmHandling").get(1);
		assertEquals("Accepted", taken.value("Status"));
		assertEquals("2", taken.value("AlarmNr"));
		assertEquals("A1001", taken.value("AlarmCode"));
		// A taken alarm is stored as monitored.
		assertTrue(stored("Assigned", "2").isMonitored);
		// After the take the two buttons are relabelled: take becomes acknowledge and reject
		// becomes monitor, which later tests click to close and to monitor.
		assertEquals(screen.getString(R.string.button_acknowledge), text(screen, R.id.take_alarm_button));
		assertEquals(screen.getString(R.string.button_monitor), text(screen, R.id.reject_alarm_button));

		// Each pushed status lands as a stored row with that status; the waits cover delivery over
		// the connection.
		rig.server.pushAlarmStatus("2", "CallAnswered");
		assertTrue(AppRig.waitFor(() -> stored("CallAnswered", "2") != null, 10000));
		rig.server.pushAlarmStatus("2", "Completed");
		assertTrue(AppRig.waitFor(() -> stored("Completed", "2") != null, 10000));
		// Completed ends the monitored flag of the stored row.
		assertFalse(stored("Completed", "2").isMonitored);
	}

	/** Answers the reason screen the alarm screen opened with the reason at that row. */
	private static String chooseReason(AlarmActivity screen, int row) {
		// The reason screen is started for a result, so it is recorded as an IntentForResult, not
		// among plain started activities.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ReasonSelectionActivity.class.getName(), request.intent.getComponent().getClassName());
		ReasonSelectionActivity reasons = Robolectric.buildActivity(ReasonSelectionActivity.class, request.intent).setup().get();
		ListView list = reasons.getListView();
		// populateItems lays out the adapter's rows so getChildAt(row) has a view to read and
		// click.
		shadowOf(list).populateItems();
		// The returned text is read from the rendered row, so it is what the user saw.
		String text = ((TextView) list.getChildAt(row)).getText().toString();
		shadowOf(list).performItemClick(row);
		// Hands the reason screen's result code and intent back to the alarm screen under the
		// original request intent.
		shadowOf(screen).receiveResult(request.intent, shadowOf(reasons).getResultCode(), shadowOf(reasons).getResultIntent());
		// Runs what the result handling posted to the main looper before the caller checks its
		// effects.
		ShadowLooper.idleMainLooper();
		return text;
	}

	/** The taken alarm is closed with a reason from the server's list, sent back as a task message. */
	@Test
	public void closesAlarmWithServersReason() throws Exception {
		logIn(null);
		AlarmActivity screen = receive("C1", "Fall alarm");
		take(screen, "1");
		// The same button, now labelled acknowledge, opens the reason screen.
		screen.findViewById(R.id.take_alarm_button).performClick();
		// Row 2 is the third reason in the server's list; its id is R3, as the TaskMessage below
		// confirms.
		assertEquals("Alarm by mistake", chooseReason(screen, 2));

		assertTrue(AppRig.waitFor(() -> !rig.server.getReceived("TaskMessage").isEmpty(), 10000));
		Received closed = rig.server.getReceived("TaskMessage").get(0);
		// 1002 is bertil's personnel id in the server's data.
		assertEquals("1002", closed.personnelId);
		assertEquals("1", closed.value("AlarmNr"));
		assertEquals("A1001", closed.value("AlarmCode"));
		assertEquals("R3", closed.value("AlarmReasonID"));
		// None: nothing proved presence before closing; the presence tests get RFID, STT-BT-TAG
		// and STT-LOCK instead.
		assertEquals("None", closed.value("PresenceVerificationMethod"));
		assertTrue(screen.isFinishing());
		assertNull(AppRig.session().getActiveAlarm());

		// The closed alarm is in History with its reason.
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// Built after the closing, so the list includes the reason text of the alarm just closed.
		ListView historyList = history.getListView();
		shadowOf(historyList).populateItems();
		assertTrue(shadowOf(historyList).findIndexOfItemContainingText("Alarm by mistake") >= 0);
	}

	/** A monitored alarm the user never signed, completed by the server, is listed in History. */
	@Test
	public void completedMonitoredAlarmIsInHistory() throws Exception {
		logIn(null);
		AlarmActivity screen = receive("C1", "Fall alarm");
		take(screen, "1");
		// After the take this button is labelled monitor: the alarm stays open as monitored
		// instead of being closed with a reason.
		screen.findViewById(R.id.reject_alarm_button).performClick();
		assertTrue(stored("Monitored", "1").isMonitored);
		// Completion comes only from the server here; the user never chose a reason.
		rig.server.pushAlarmStatus("1", "Completed");
		assertTrue(AppRig.waitFor(() -> stored("Completed", "1") != null, 10000));

		ListView historyList = Robolectric.buildActivity(HistoryActivity.class).setup().get().getListView();
		shadowOf(historyList).populateItems();
		// History lists the alarm by its client's name, Greta Svensson being C1.
		assertTrue(shadowOf(historyList).findIndexOfItemContainingText("Greta Svensson") >= 0);
	}

	/**
	 * The taken alarm is on Home's monitored list; the reminder AlarmManager fires reaches
	 * SenderService, which reminds the user (sound and toast) and sets the next reminder.
	 */
	@Test
	public void monitoredAlarmIsOnHomeAndReminded() throws Exception {
		logIn(null);
		AlarmActivity screen = receive("C2", "Door alarm");
		take(screen, "1");

		// Built from the login's home intent, so Home shows the team's monitored alarms.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
		ListView homeList = home.getListView();
		shadowOf(homeList).populateItems();
		// C2's client name contains Nilsson; the taken alarm shows on Home's list.
		assertTrue(shadowOf(homeList).findIndexOfItemContainingText("Nilsson") >= 0);

		ShadowApplication app = shadowOf(AppRig.app());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) AppRig.app().getSystemService(Context.ALARM_SERVICE));
		// The reminder the monitor scheduled at the take; firing it below delivers its
		// PendingIntent.
		ShadowAlarmManager.ScheduledAlarm reminder = reminder(alarms);
		// Clears earlier services so getNextStartedService returns the one the fired reminder
		// started.
		app.clearStartedServices();
		// Players counted before the reminder, so one more afterwards is the reminder's sound.
		int played = players.size();
		alarms.fireAlarm(reminder);
		// Runs the broadcast delivery the fired alarm queued, whose receiver starts SenderService.
		ShadowLooper.idleMainLooper();
		Intent service = app.getNextStartedService();
		assertEquals(SenderService.HANDLE_ALARM, service.getAction());
		// Robolectric does not run a started service by itself; the test creates it and calls
		// onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(SenderService.class, service).create().startCommand(0, 1);
		assertTrue(AppRig.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals(home.getString(R.string.forgot_monitored_alarm), ShadowToast.getTextOfLatestToast());
		assertEquals(played + 1, players.size());
		// Handling the reminder scheduled the next one, so a reminder is still registered.
		assertNotNull(reminder(alarms));

	}

	/** The reason the stand-in got the closed alarm with, and how presence was shown. */
	private String closedWithPresence(AlarmActivity screen) throws Exception {
		// Row 0: any reason serves, since only the presence field of the first TaskMessage of the
		// login is returned.
		chooseReason(screen, 0);
		assertTrue(AppRig.waitFor(() -> !rig.server.getReceived("TaskMessage").isEmpty(), 10000));
		return rig.server.getReceived("TaskMessage").get(0).value("PresenceVerificationMethod");
	}

	/** The client's NFC tag, read at the alarm, opens the closing with presence "RFID". */
	@Test
	public void provesPresenceByNfcTag() throws Exception {
		logIn(null);
		AlarmActivity screen = receive("C1", "Fall alarm");
		take(screen, "1");

		// Android hands the tag to the screen that asked for tags in the foreground.
		byte[] uid = { 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4 };
		// The NfcA extras the mock tag carries, so it reports NFC-A with these values.
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x08);
		nfcA.putByteArray("atqa", new byte[] { 0x04, 0x00 });
		// A mock tag with the uid above, one technology and its extras.
		Tag tag = Tag.createMockTag(uid, new int[] { TagTechnology.NFC_A }, new Bundle[] { nfcA }, 0L);
		// The PendingIntent the alarm screen registered for NFC foreground dispatch.
		PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(screen)).getIntent();
		ShadowApplication app = shadowOf(AppRig.app());
		// Cleared so the next started activity is the one the dispatch caused.
		app.clearNextStartedActivities();
		// send fills the PendingIntent's intent with the tag and id extras, as Android's dispatch
		// would.
		dispatch.send(AppRig.app(), 0, new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, uid));
		Intent delivered = app.getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), delivered.getComponent().getClassName());
		// A foreground activity gets a new intent through pause, onNewIntent and resume; the
		// controller replays that order.
		alarmScreen.pause().newIntent(delivered).resume();

		// The tag belongs to the alarm's client, so the closing reports RFID.
		assertEquals("RFID", closedWithPresence(screen));
	}

	/** Finds the device by Bluetooth discovery, as Android reports it to the screen. */
	private static void discover(AlarmActivity screen, String address) {
		// Checked first so a hidden button fails here rather than the click doing nothing.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ack_alarm_bt).getVisibility());
		screen.findViewById(R.id.ack_alarm_bt).performClick();
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		// The click must have started discovery on the default adapter.
		assertTrue(bt.isDiscovering());
		// Reported as Android's discovery reports a found device; the screen's receiver gets it
		// once the looper runs.
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bt.getRemoteDevice(address)));
		ShadowLooper.idleMainLooper();
	}

	/** The client's Bluetooth tag, found by discovery, opens the closing with presence "STT-BT-TAG". */
	@Test
	public void provesPresenceByBluetoothTag() throws Exception {
		logIn(null);
		AlarmActivity screen = receive("C6", "Fall alarm");
		take(screen, "1");
		// This address is the Bluetooth tag the server data lists for C6.
		discover(screen, "00:A0:96:00:00:04");
		assertEquals("STT-BT-TAG", closedWithPresence(screen));
	}

	/** The client's lock, found by discovery, opens the closing with presence "STT-LOCK". */
	@Test
	public void provesPresenceByLockAddress() throws Exception {
		logIn(null);
		AlarmActivity screen = receive("C1", "Fall alarm");
		take(screen, "1");
		// This address is the lock the server data lists for C1; BackgroundJobsTest's toast test
		// uses the same address for a lock.
		discover(screen, "00:16:A4:C0:FF:EE");
		assertEquals("STT-LOCK", closedWithPresence(screen));
	}

	/**
	 * A voice alarm, once assigned, waits for the alarm centre's call; the call comes and ends
	 * as Android reports the call state, and the alarm screen comes back with the alarm monitored.
	 */
	@Test
	public void voiceAlarmWaitsForTheCallAndReturnsAfterIt() throws Exception {
		logIn(null);
		AlarmActivity screen = receive("C2", "Voice alarm", true);
		take(screen, "1");
		// The latest dialog at this point is the waiting progress dialog the take of a voice alarm
		// opened.
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		assertEquals(screen.getString(R.string.ALERT_WAITING_FOR_CALL), shadowOf((ProgressDialog) waiting).getMessage().toString());

		ShadowTelephonyManager phone = shadowOf((TelephonyManager) AppRig.app().getSystemService(Context.TELEPHONY_SERVICE));
		// Ringing then off-hook, as Android reports an answered incoming call; the number is the
		// caller's.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+46812345678");
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		rig.server.pushAlarmStatus("1", "CallAnswered");
		// With the call off-hook and CallAnswered pushed, the waiting dialog must close within
		// 10000 ms.
		assertTrue(AppRig.waitFor(() -> !waiting.isShowing(), 10000));

		ShadowApplication app = shadowOf(AppRig.app());
		// Cleared so the activity found after the call ends is the returning alarm screen.
		app.clearNextStartedActivities();
		// Idle ends the call; once the looper runs, the active alarm is Monitored and
		// AlarmActivity is started again.
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		ShadowLooper.idleMainLooper();
		assertEquals("Monitored", AppRig.session().getActiveAlarm().status);
		Intent back = app.getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), back.getComponent().getClassName());

		// CallFinished is stored like any other pushed status.
		rig.server.pushAlarmStatus("1", "CallFinished");
		assertTrue(AppRig.waitFor(() -> stored("CallFinished", "1") != null, 10000));
	}

	/**
	 * AlarmActivity's rules for a revoked alarm: revoked while unhandled, the ring stops and the
	 * screen closes; revoked while the take is on its way, the screen says it was taken and closes
	 * on OK. Without a secondary connection a new alarm replaces one being handled.
	 */
	@Test
	public void revokedAlarmsAndAlarmDuringAnother() throws Exception {
		logIn(null);
		AlarmActivity first = receive("C1", "Fall alarm");
		// Revoked before any take: the screen must finish, the ring must end and the stored row
		// must not be monitored.
		rig.server.pushAlarmStatus("1", "Revoked");
		assertTrue(AppRig.waitFor(() -> first.isFinishing(), 10000));
		assertNull(AppRig.session().getActiveAlarm());
		// players.get(0) is this first alarm's ring; END is the state a released player ends in.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertFalse(stored("Revoked", "1").isMonitored);

		AlarmActivity second = receive("C2", "Door alarm");
		// Kept to compare with the session's active alarm while the dialog is up.
		Alarm secondAlarm = AppRig.session().getActiveAlarm();
		// The centre revokes the alarm while the carer's take is on its way: the stand-in handles
		// the take only after the revoke has gone out. The revoke goes out once the phone is sending
		// the take (a message that reaches the phone before its post has an id is lost).
		synchronized (rig.server) {
			second.findViewById(R.id.take_alarm_button).performClick();
			// Waits until "DM80-1: Sending message" is logged after the latest "Taking alarm.",
			// meaning the take is going out on the primary connection, before the revoke is
			// pushed.
			assertTrue(AppRig.waitFor(() -> loggedAfter("Taking alarm.", "DM80-1: Sending message"), 10000));
			rig.server.pushAlarmStatus("2", "Revoked");
		}
		// ProgressDialog extends AlertDialog, so the second condition skips the waiting dialog and
		// waits for the plain alert.
		assertTrue(AppRig.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing(), 10000));
		AlertDialog taken = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(second.getString(R.string.ALERT_ALARM_ALREADY_TAKEN), shadowOf(taken).getMessage().toString());
		// The take still reaches the server as AlarmHandling, and the alarm stays active until the
		// user answers the dialog.
		assertTrue(AppRig.waitFor(() -> !rig.server.getReceived("AlarmHandling").isEmpty(), 10000));
		assertEquals(secondAlarm, AppRig.session().getActiveAlarm());
		// OK finishes the screen and drops the alarm from both the session and the monitor.
		taken.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(second.isFinishing());
		assertNull(AppRig.session().getActiveAlarm());
		// The revoked alarm is not left among the monitored alarms.
		assertFalse(AppRig.session().getAlarmMonitor().getMonitoredAlarms(null).contains(secondAlarm));

		AlarmActivity third = receive("C1", "Fall alarm");
		// The third push of the login, number 3, taken so it is being handled when the next one
		// arrives.
		take(third, "3");
		receive("C2", "Door alarm");
		// With no secondary connection the fourth alarm replaces the third as the active alarm.
		assertEquals("4", AppRig.session().getActiveAlarm().alarmNr);
	}

	/**
	 * AlarmController's rule: while an alarm is being handled and the secondary connection is up, a
	 * new alarm is skipped; once the handled alarm is only monitored, the next one opens.
	 */
	@Test
	public void alarmDuringAnotherIsSkippedWithSecondaryConnection() throws Exception {
		// A second server owned by this test and stopped in finally.
		CareServer secondary = new CareServer(0, 0, new File("stubs/careserver-data.xml"));
		secondary.start();
		try {
			logIn(secondary);
			// The app logs in on the secondary server after the primary login.
			assertTrue(AppRig.waitFor(() -> secondary.getRequestCount("MELoginRequest") == 1
					&& AppRig.session().getDm80Facade().getSecondaryConnectionStatus(), 10000));
			AlarmActivity handled = receive("C1", "Fall alarm");
			take(handled, "1");
			// The handled alarm, compared after the skipped push.
			Alarm handledAlarm = AppRig.session().getActiveAlarm();

			ShadowApplication app = shadowOf(AppRig.app());
			app.clearNextStartedActivities();
			// Earlier skip entries are counted first, since the event log may already hold some; a
			// larger count afterwards means this push was skipped.
			int skipped = count(EventLog.getEntryStrings(), "Skipped alarm due to current ongoing alarm.");
			secondary.pushAlarm("C2", "Door alarm");
			assertTrue(AppRig.waitFor(() -> count(EventLog.getEntryStrings(), "Skipped alarm due to current ongoing alarm.") > skipped, 10000));
			// Skipped means no alarm screen was started and the active alarm is unchanged.
			assertNull(app.getNextStartedActivity());
			assertEquals(handledAlarm, AppRig.session().getActiveAlarm());

			// Monitoring the handled alarm ends its handling, so the next push may open a screen.
			handled.findViewById(R.id.reject_alarm_button).performClick();
			assertTrue(stored("Monitored", "1").isMonitored);
			app.clearNextStartedActivities();
			secondary.pushAlarm("C2", "Door alarm");
			assertTrue(AppRig.waitFor(() -> app.getNextStartedActivity() != null, 10000));
			assertEquals("2", AppRig.session().getActiveAlarm().alarmNr);
			// The new alarm came over the secondary connection and is marked DM80-2.
			assertEquals("DM80-2", AppRig.session().getActiveAlarm().dm80Source);
		} finally {
			// Stopped even when an assertion fails, so its port is not left open for later tests.
			secondary.stop();
		}
	}

	/** Whether the app's event log has an entry with the text after its last entry with the event. */
	private static boolean loggedAfter(String event, String text) {
		List<String> entries = EventLog.getEntryStrings();
		// Scans from the newest entry back and stops at the first one containing event; true if
		// text was found before that. [.., "Taking alarm.", "DM80-1: Sending message"] gives true,
		// [.., "DM80-1: Sending message", "Taking alarm."] stops at once and gives false; with no
		// event entry the whole log is scanned.
		for (int i = entries.size() - 1; i >= 0 && !entries.get(i).contains(event); i--) {
			if (entries.get(i).contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static int count(List<String> entries, String text) {
		// Substring match, so an entry holding the text twice still counts once.
		int n = 0;
		for (String e : entries) {
			n += e.contains(text) ? 1 : 0;
		}
		return n;
	}

	private static ShadowAlarmManager.ScheduledAlarm reminder(ShadowAlarmManager alarms) {
		// The first scheduled alarm whose PendingIntent carries the monitor's reminder action, or
		// null when none is scheduled.
		for (ShadowAlarmManager.ScheduledAlarm s : alarms.getScheduledAlarms()) {
			if (AlarmMonitor.ACTION_MONITOR_REMINDER.equals(shadowOf(s.operation).getSavedIntent().getAction())) {
				return s;
			}
		}
		return null;
	}
}
