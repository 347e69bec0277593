/*
 * Sends SMS bodies from one sender through the same ordered SMS_RECEIVED broadcast the platform
 * uses. The tests then check what each command changed: the login preferences, the stored person
 * info, the started activity and the reply SMS. The inbox list collects the bodies that got past
 * the app's receiver. The rig exists only in a test that logs in, and tearDown stops it.
 */
package se.evvitor.sttmobile.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import se.evvitor.sttmobile.AppRig;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.activity.HomeActivity;
import se.evvitor.sttmobile.storage.PersonInfoStorage;

/**
 * Remote commands by SMS. The SMS arrives as Android delivers it, an ordered SMS_RECEIVED
 * broadcast with GSM PDUs; a lower-priority receiver stands for the phone's inbox, so a command
 * the app takes never reaches it and any other message does.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsCommandsTest {

	/**
	 * Sender of every message, and the address replies are expected to go to.
	 */
	private static final String OFFICE = "+46701230000";
	private final List<String> inbox = new ArrayList<String>();
	/**
	 * Left null by tests that never log in, which is why tearDown checks it.
	 */
	private AppRig rig;

	@Before
	public void inbox() {
		// The telephony stack holds the permission the SMS receiver asks of its sender.
		shadowOf(AppRig.app()).grantPermissions("android.permission.BROADCAST_SMS");
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Priority 0 puts this receiver after the app's receiver in the ordered delivery.
		filter.setPriority(0);
		// The permission argument means only senders holding BROADCAST_SMS reach this receiver,
		// which is why the grant above is needed.
		AppRig.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				for (Object pdu : (Object[]) intent.getExtras().get("pdus")) {
					// Each PDU is decoded as the phone would decode it, so the inbox holds the
					// delivered body text.
					inbox.add(SmsMessage.createFromPdu((byte[]) pdu).getMessageBody());
				}
			}
		}, filter, "android.permission.BROADCAST_SMS", null);
	}

	@After
	public void tearDown() {
		if (rig != null) {
			rig.stop();
		}
	}

	private void receive(String body) {
		// An ordered broadcast lets a receiver stop delivery; no receiver permission is required
		// of the receivers.
		AppRig.app().sendOrderedBroadcast(Device.smsReceived(OFFICE, body), null);
		// Idling runs both receivers, and whatever they post, before the test asserts.
		ShadowLooper.idleMainLooper();
	}

	private static int clients() {
		android.database.Cursor all = new PersonInfoStorage(AppRig.app()).getAllPersonInfo();
		try {
			return all.getCount();
		} finally {
			// The cursor is closed even if getCount throws.
			all.close();
		}
	}

	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	private static SharedPreferences loginFile() {
		return AppRig.app().getSharedPreferences(Session.PREF_LOGIN_FILE, Context.MODE_PRIVATE);
	}

	@Test
	public void b9_deletePersonInfoWipesTheDataLogsOutOpensHomeAndAnswersOk() throws Exception {
		rig = new AppRig();
		rig.logInToHome("+46701234567", "anna", "anna123", 0);
		assertTrue(clients() > 0);
		// Drains the activities started during login, so the next one read is the one the command
		// starts.
		while (shadowOf(AppRig.app()).getNextStartedActivity() != null) {
		}

		receive("SttDeletePersonInfo");

		assertTrue(inbox.isEmpty());
		assertEquals(0, clients());
		assertFalse(loginFile().getBoolean(Session.PREF_LOGIN_PRIMARY, true));
		Intent home = shadowOf(AppRig.app()).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(OFFICE, sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("OK", sms().getLastSentTextMessageParams().getText());
		// The server sees the logout later, so the test polls for up to 60000 ms until exactly one
		// logout has arrived.
		assertTrue("no logout on the server", AppRig.waitFor(() -> rig.server.getReceived("MELogoutMessage").size() == 1, 60000));
	}

	/** The log, update and login-time commands, matched whatever their case; anything else goes to the inbox. */
	@Test
	public void commandsAreTakenWhateverTheirCaseAndOtherMessagesAreLeftAlone() throws Exception {
		// Mixed case still matches the command.
		receive("stttURNONlog");
		assertEquals(200, loginFile().getInt(Session.PREF_MAIL_LOG, 0));
		receive("SttTurnOffLog");
		assertEquals(100, loginFile().getInt(Session.PREF_MAIL_LOG, 0));

		// The flag is reset first, so reading true afterwards proves the command set it.
		loginFile().edit().putBoolean(Session.PREF_UPPGRADE_ACTION, false).commit();
		receive("SttResetUpdate");
		assertTrue(loginFile().getBoolean(Session.PREF_UPPGRADE_ACTION, false));

		receive("SttGetLoginoutinfo");
		assertEquals(OFFICE, sms().getLastSentTextMessageParams().getDestinationAddress());
		// With no login ever recorded, both times read empty in the reply.
		assertEquals("LoginTid: empty  LogoutTime: empty", sms().getLastSentTextMessageParams().getText());

		receive("SttGetLogFromPhone");
		assertTrue(inbox.isEmpty());

		// Clearing the last reply lets the null check below prove none of the next three messages
		// got an answer.
		sms().clearLastSentTextMessageParams();
		// Primary is set so that a delete command taken by mistake would show up as false.
		loginFile().edit().putBoolean(Session.PREF_LOGIN_PRIMARY, true).commit();
		// An empty body, a command followed by more words and plain text all reach the inbox,
		// because a command matches only as the whole body.
		receive("");
		receive("SttDeletePersonInfo please");
		receive("Hello, see you at eight");
		assertEquals(3, inbox.size());
		assertEquals("SttDeletePersonInfo please", inbox.get(1));
		assertNull(sms().getLastSentTextMessageParams());
		assertTrue(loginFile().getBoolean(Session.PREF_LOGIN_PRIMARY, false));
	}
}
