/*
 * Acts out, through Robolectric's shadows, the platform events the background code reacts to. It
 * fires the app's alarms, starts the services the app asked for and changes mobile and Wi-Fi
 * state. It also tells phone listeners about data connections and builds SMS deliveries. An
 * instance keeps the services it created by class name, so repeated runStartedServices calls reuse
 * them until stopServices destroys them. The static helpers share no state beyond the
 * application's system services.
 */
package se.evvitor.sttmobile.background;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import se.evvitor.sttmobile.AppRig;
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.visit.Visit;

/**
 * What Android does for the background jobs, done through Robolectric's shadows: AlarmManager fires
 * the app's scheduled PendingIntents, started services are created and started as the manifest
 * resolves their intents, and SMS arrive as SMS_RECEIVED with GSM deliver PDUs.
 */
final class Device {

	/**
	 * Keyed by fully qualified class name, so each service class gets one instance across all
	 * starts, as the platform keeps one running service.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Counts across every start this device makes, beginning at 1, so each onStartCommand sees a
	 * new id.
	 */
	private int startId = 1;

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) AppRig.app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The scheduled alarm whose intent has this action or targets this class; null when none. */
	static ScheduledAlarm scheduled(String actionOrClass) {
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
			// The shadow PendingIntent keeps the intent it was made from, which is how an alarm is
			// matched without sending it.
			Intent i = shadowOf(a.operation).getSavedIntent();
			// An action match is tried before the explicit component's class name, and the first
			// matching alarm in schedule order wins.
			if (actionOrClass.equals(i.getAction())
					|| i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())) {
				return a;
			}
		}
		return null;
	}

	/** AlarmManager's time comes: the alarm's PendingIntent is sent and the main looper runs. */
	static void fire(String actionOrClass) {
		ScheduledAlarm a = scheduled(actionOrClass);
		// A missing alarm fails the test here instead of surfacing later as a null.
		assertNotNull("no alarm scheduled for " + actionOrClass, a);
		alarms().fireAlarm(a);
		// Idling lets receivers and handlers that sending the PendingIntent posted run before the
		// caller asserts anything.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Creates (once) and starts each service the app asked for, resolved through the manifest as
	 * Android does; returns the class names started, in order.
	 */
	@SuppressWarnings("unchecked")
	List<String> runStartedServices() throws Exception {
		List<String> started = new ArrayList<String>();
		// The list is copied before clearing it, so services started while this loop runs stay
		// recorded for the next call rather than being iterated now.
		List<Intent> intents = new ArrayList<Intent>(shadowOf(AppRig.app()).getAllStartedServices());
		shadowOf(AppRig.app()).clearStartedServices();
		for (Intent intent : intents) {
			String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
			if (name == null) {
				// An implicit intent is resolved against the manifest, and an intent no service
				// declares fails the test.
				ResolveInfo info = AppRig.app().getPackageManager().resolveService(intent, 0);
				assertNotNull("no service for " + intent, info);
				name = info.serviceInfo.name;
			}
			ServiceController<? extends Service> c = running.get(name);
			if (c == null) {
				// Class.forName throws if the resolved name is not on the test classpath, and
				// create() runs onCreate once, with the first intent.
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				running.put(name, c);
			}
			// Every intent, including ones for an already created service, reaches onStartCommand
			// with flags 0 and the next id.
			c.withIntent(intent).startCommand(0, startId++);
			// Idling after each start lets work one service posts finish before the next intent is
			// handled.
			ShadowLooper.idleMainLooper();
			started.add(name);
		}
		return started;
	}

	Service service(Class<? extends Service> cls) {
		ServiceController<? extends Service> c = running.get(cls.getName());
		// Null for a class never started by runStartedServices, or after stopServices.
		return c == null ? null : c.get();
	}

	/** Stops the services this device created, as Android does when the process ends. */
	void stopServices() {
		for (ServiceController<? extends Service> c : running.values()) {
			c.destroy();
		}
		// Clearing after destroy makes the next runStartedServices create fresh instances, as
		// after a process restart.
		running.clear();
	}

	/** The mobile data connection comes or goes (Wi-Fi stays off), as ConnectivityManager reports it. */
	static void mobileData(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) AppRig.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detail = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		// One NetworkInfo object serves both as the active network and as the TYPE_MOBILE entry,
		// so both lookups agree.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_MOBILE, 0, true, state);
		// First: setting no active network clears every type's info, and a phone still reports its Wi-Fi and mobile.
		shadowOf(cm).setActiveNetworkInfo(connected ? mobile : null);
		// The mobile entry is set even when disconnected, so a lookup by type returns a
		// DISCONNECTED info instead of nothing.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	/** Wi-Fi connects (mobile data stays off): ConnectivityManager reports it and the Wi-Fi broadcasts come. */
	static void wifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) AppRig.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Wi-Fi becomes the active network while the mobile entry below is marked disconnected.
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		// The supplicant broadcast goes before the network state broadcast, and both are delivered
		// by the idle that follows.
		AppRig.app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
		AppRig.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		ShadowLooper.idleMainLooper();
	}

	/** The telephony registry tells the listeners of LISTEN_DATA_CONNECTION_STATE that mobile data is connected or not. */
	static void dataConnection(boolean connected) throws Exception {
		// ConnectivityManager is updated first, so a listener that queries it from its callback
		// already sees the new state.
		mobileData(connected);
		int state = connected ? TelephonyManager.DATA_CONNECTED : TelephonyManager.DATA_DISCONNECTED;
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) AppRig.app().getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDataState(state);
		// getListenersForFlags is not public on the shadow, so it is reached by reflection, and a
		// shadow without it throws NoSuchMethodException.
		Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
		listeners.setAccessible(true);
		// Each listener registered for data connection state is called directly with LTE as the
		// network type.
		for (Object l : (Iterable<?>) listeners.invoke(phone, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE)) {
			((PhoneStateListener) l).onDataConnectionStateChanged(state, TelephonyManager.NETWORK_TYPE_LTE);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The first planned visit of the logged-in user's work list. */
	static Visit plannedVisit() {
		// Entries that are not a Visit are skipped, and when none is a Visit the AssertionError
		// fails the test.
		for (PersonnelActivity pa : AppRig.session().getVisitHandler().getPlannedActivities()) {
			if (pa instanceof Visit) {
				return (Visit) pa;
			}
		}
		throw new AssertionError("no planned visit");
	}

	/** SMS_RECEIVED as the telephony stack sends it: one GSM SMS-DELIVER PDU in "pdus", format 3gpp. */
	static Intent smsReceived(String from, String body) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// pdus holds one byte[] per message part; this message has a single part.
		sms.putExtra("pdus", new Object[] { deliverPdu(from, body) });
		sms.putExtra("format", "3gpp");
		return sms;
	}

	/** A GSM 03.40 SMS-DELIVER PDU: no SMSC, international sender, 7-bit default alphabet. */
	static byte[] deliverPdu(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		// Only plus signs are removed, and the pairs are parsed as hex below, so any other non-hex
		// character throws NumberFormatException.
		String digits = from.replace("+", "");
		// The address length counts digits, not octets.
		pdu.write(digits.length());
		pdu.write(0x91); // international number
		// An odd count is padded with F so the digits pair up; "123" becomes "123F" and is written
		// as 0x21, 0xF3.
		String semi = digits.length() % 2 == 1 ? digits + "F" : digits;
		for (int i = 0; i < semi.length(); i += 2) {
			// Each pair is written swapped, low digit in the low nibble: "46" is written as 0x64.
			pdu.write(Integer.parseInt("" + semi.charAt(i + 1) + semi.charAt(i), 16));
		}
		pdu.write(0x00); // protocol id
		pdu.write(0x00); // GSM 7-bit
		pdu.write(new byte[] { 0x62, 0x21, 0x41, 0x31, 0x00, 0x00, 0x00 }, 0, 7); // 2026-12-14 13:00:00
		// The user data length counts characters, meaning septets, and write keeps only its low 8
		// bits.
		pdu.write(body.length());
		int bits = 0;
		int acc = 0;
		for (char c : body.toCharArray()) {
			// Only the low 7 bits of each char are kept, packed least significant first. For "hi"
			// (0x68, 0x69), acc becomes 0x34E8 at 14 bits, so 0xE8 is written and 0x34 is left
			// over.
			acc |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(acc & 0xff);
				acc >>>= 8;
				bits -= 8;
			}
		}
		// Leftover bits fill one last octet, which is the 0x34 in the "hi" example.
		if (bits > 0) {
			pdu.write(acc & 0xff);
		}
		return pdu.toByteArray();
	}
}
