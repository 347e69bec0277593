/*
 * Checks that visit and work-time posts made while the server is down and Wi-Fi is off are stored
 * on the phone, then sent in order once a server listens on the same port again and Wi-Fi returns.
 * beforeLogIn creates SttMobileService from the intent the app queued at startup, so its
 * background sending runs during the test. wifi sets both connection types in the
 * ConnectivityManager shadow and, when Wi-Fi comes up, broadcasts the state change the app reacts
 * to. The replacement server is held in a field so the @After method stops it even when an
 * assertion fails.
 */
package se.evvitor.sttmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evvitor.sttmobile.JobScreens.*;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import se.evvitor.sttmobile.activity.TimeStampActivity;
import se.evvitor.sttmobile.activity.VisitActivity;
import se.evvitor.sttmobile.service.SttMobileService;
import se.evvitor.sttmobile.storage.RegistrationStorage;
import se.evvitor.sttmobile.storage.TaskMessageStorage;
import standin.CareServer;
import standin.Received;

/** The offline queues (TaskHandler, RegistrationMessageHandler): posts made offline go out when the connection returns. */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest extends HomeJobBase {

	/**
	 * The server started partway through the test on the original port; null until then.
	 */
	private CareServer back;

	@After
	public void stopReturnedServer() {
		if (back != null) {
			back.stop();
		}
	}

	/** The app's service runs from the app's start, as ApplicationState starts it. */
	@Override
	protected void beforeLogIn() {
		// Robolectric records started services instead of running them, so the queued start intent
		// is taken and the service is created here by hand.
		Intent start = shadowOf(AppRig.app()).getNextStartedService();
		assertEquals("stt.com.service.START", start.getAction());
		Robolectric.buildService(SttMobileService.class, start).create();
	}

	/** The phone's data connection as the connectivity service reports it: Wi-Fi only, or none. */
	private void wifi(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// Mobile data is always reported as disconnected, so Wi-Fi alone decides whether the app
		// sees a connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		// Only a connect is broadcast; going down changes nothing but the reported state.
		if (up) {
			// What Android broadcasts when Wi-Fi has connected.
			Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			changed.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi);
			home.sendBroadcast(changed);
			// Delivers the broadcast to the app's receivers at once.
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * A visit and a work-time stamp made with no connection are kept on the phone, and reach the
	 * server once it is back, each queue in the order it was made; then nothing is left stored.
	 */
	@Test
	public void postsMadeOfflineGoOutInOrderWhenTheConnectionReturns() throws Exception {
		// Kept so that the returned server listens where the app already points.
		int port = rig.server.getPort();
		wifi(false);
		rig.server.stop();
		// Waits until the facade notices the loss, so the posts below go to the offline queues; a
		// timeout surfaces only through the counts asserted later.
		AppRig.waitFor(() -> !AppRig.session().getDm80Facade().isConnected(), 10000);

		tapRow(home.getListView(), "Olle Nilsson", "Lunch");
		VisitActivity visit = open(VisitActivity.class, next(home));
		// The first click starts the visit and the second stops it; a stop this soon after the
		// start needs the confirmation.
		visit.findViewById(R.id.visit_button).performClick();
		visit.findViewById(R.id.visit_button).performClick();
		yes();
		quickAction(home, R.id.logout_image, R.string.timestamp);
		TimeStampActivity stamp = open(TimeStampActivity.class, next(home));
		stamp.findViewById(R.id.start_time).performClick();
		stamp.findViewById(R.id.stop_time).performClick();
		// Gives the main-thread handlers two seconds to store what was made.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		// Kept on the phone meanwhile.
		assertEquals(3, new TaskMessageStorage().loadAll().size());
		assertEquals("WORK_START", new RegistrationStorage(home).getFirstMessage().eventType);

		// A new server on the saved port, loading its data from the stubs file.
		back = new CareServer(port, 0, new File("stubs/careserver-data.xml"));
		back.start();
		wifi(true);

		AppRig.waitFor(() -> {
			// Each poll advances the looper by 100 ms so the queues can retry; if this times out,
			// the exact counts below report it.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return back.getReceived("TaskMessage").size() >= 3 && back.getReceived("Registration").size() >= 2;
		}, 20000);
		List<Received> tasks = back.getReceived("TaskMessage");
		assertEquals(3, tasks.size());
		for (int i = 0; i < 3; i++) {
			// The three posts must arrive in the order they were made: 31, then 36, then 33, all
			// for the same visit.
			assertEquals(new String[] { "31", "36", "33" }[i], tasks.get(i).value("RegType"));
			assertEquals("V3-" + today, tasks.get(i).value("VisitID"));
		}
		List<Received> regs = back.getReceived("Registration");
		assertEquals(2, regs.size());
		assertEquals("WORK_START", regs.get(0).value("EventType"));
		assertEquals("WORK_STOP", regs.get(1).value("EventType"));
		// The stored copies are removed only after delivery, so this waits for both queues to
		// empty.
		assertTrue("still stored", AppRig.waitFor(() -> new TaskMessageStorage().loadAll().isEmpty()
				&& new RegistrationStorage(home).getFirstMessage() == null, 10000));
	}
}
