/*
 * Tests NFC tag handling from a logged-in home screen built by HomeJobBase, using its inherited
 * fields and the statically imported JobScreens helpers. beforeLogIn turns on NFC in the shadowed
 * adapter and package manager before login. holdTag then delivers a tag through the foreground
 * dispatch intent of the screen in front. One test follows a tag to its client's visit and checks
 * the TaskMessage post. The other registers the tag to a visit's client and checks the
 * RegisterRFID post and the local person store.
 */
package se.evvitor.sttmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evvitor.sttmobile.JobScreens.*;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import se.evvitor.sttmobile.activity.NfcTagViewer;
import se.evvitor.sttmobile.activity.TagRegistrationActivity;
import se.evvitor.sttmobile.activity.VisitActivity;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.storage.PersonInfoStorage;
import standin.Received;

/** NFC tag jobs from anna's home screen: tags are held to the phone as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class TagJobTest extends HomeJobBase {

	/** Olle Nilsson's tag, as the stand-in's data has it. */
	private static final byte[] OLLES_TAG = { 0x04, (byte) 0xF0, (byte) 0xE1, (byte) 0xD2, (byte) 0xC3 };

	/**
	 * Overrides the base's hook run before login. Both the adapter's hardware flag and the package
	 * feature are set, so either kind of NFC check finds NFC.
	 */
	@Override
	protected void beforeLogIn() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(AppRig.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	/**
	 * A tag held to the phone: the NFC service sends the foreground screen's dispatch intent with
	 * the discovered tag filled in, as NfcAdapter's foreground dispatch does.
	 */
	private static void holdTag(Activity foreground, byte[] uid) throws Exception {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(foreground);
		assertNotNull(adapter);
		// Only the activity that enabled foreground dispatch gets the tag; holding a tag while
		// another screen is in front fails here with the message.
		assertEquals("the screen in front does not take tags", foreground, shadowOf(adapter).getEnabledActivity());
		PendingIntent dispatch = shadowOf(adapter).getIntent();
		// An NFC_A tag needs its tech extras, an sak short and an atqa byte array; the values are
		// fixed for the test.
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x08);
		nfcA.putByteArray("atqa", new byte[] { 0x04, 0x00 });
		// Tag.createMockTag is hidden from the SDK stubs, so reflection reaches it. It gets the
		// uid, the single technology NFC_A with its extras, and 0 as the last long argument.
		Method mock = Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class);
		Tag tag = (Tag) mock.invoke(null, uid, new int[] { TagTechnology.NFC_A }, new Bundle[] { nfcA }, 0L);
		// The intent carries the tag and its id. send fills it into the registered PendingIntent,
		// and idling the main looper delivers it before holdTag returns.
		Intent discovered = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
		discovered.putExtra(NfcAdapter.EXTRA_TAG, tag);
		discovered.putExtra(NfcAdapter.EXTRA_ID, uid);
		dispatch.send(foreground, 0, discovered);
		ShadowLooper.idleMainLooper();
	}

	/** A client's tag held to the phone on the home screen leads to that client's planned visit. */
	@Test
	public void scannedTagLeadsToTheClientsVisit() throws Exception {
		holdTag(home, OLLES_TAG);
		NfcTagViewer viewer = open(NfcTagViewer.class, next(home));
		assertTrue(text(viewer.findViewById(R.id.activity_info_text)).contains("Olle Nilsson"));
		// For the tag's client, the viewer's rows must include the unplanned-visit entry next to
		// the planned ones.
		assertTrue(rows(viewer.getListView()).toString().contains(home.getString(R.string.title_unplanned_visit)));
		tapRow(viewer.getListView(), "Lunch");
		open(VisitActivity.class, next(viewer));

		// Exactly one TaskMessage post is awaited. It must have RegType 31, a VisitID of V3-
		// followed by today, and RFID as the presence method.
		Received started = waitForPosts("TaskMessage", 1).get(0);
		assertEquals("31", started.value("RegType"));
		assertEquals("V3-" + today, started.value("VisitID"));
		assertEquals("RFID", started.value("PresenceVerificationMethod"));
	}

	/** A tag registered to the visit's client is sent to the server and moves to that client. */
	@Test
	public void tagIsRegisteredToTheVisitsClient() throws Exception {
		tapRow(home.getListView(), "Greta Svensson", "Morning");
		VisitActivity visit = open(VisitActivity.class, next(home));
		// Menu item 2 of the visit screen must open TagRegistrationActivity.
		assertTrue(shadowOf(visit).clickMenuItem(2));
		ActivityController<TagRegistrationActivity> screen =
				Robolectric.buildActivity(TagRegistrationActivity.class, next(visit)).setup();
		TagRegistrationActivity registration = screen.get();

		// Holding the tag starts a TagRegistrationActivity intent. The test hands it back to the
		// same screen through pause, newIntent and resume rather than building a new screen.
		holdTag(registration, OLLES_TAG);
		Intent tagIntent = next(registration);
		assertEquals(TagRegistrationActivity.class.getName(), tagIntent.getComponent().getClassName());
		screen.pause().newIntent(tagIntent).resume();
		// The id field shows the tag id with | separators, which are removed before the compare.
		assertEquals("04f0e1d2c3000225", text(registration.findViewById(R.id.idtextview)).replace("|", ""));
		registration.findViewById(R.id.register).performClick();

		// Register must post RegisterRFID with the tag id and C1, the person id of the visit's
		// client.
		Received post = waitForPosts("RegisterRFID", 1).get(0);
		assertEquals("04f0e1d2c3000225", post.value("TagID"));
		assertEquals("C1", post.value("PersonGUID"));
		// The success dialog can appear after the reply, so the test polls up to 10000 ms for a
		// showing dialog whose window text contains register_rfid_done.
		assertTrue("no success shown", AppRig.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(home.getString(R.string.register_rfid_done)), 10000));

		// The local person store must now find C1 by the new tag id and find no one by
		// 04a1b2c3d4000225.
		ServiceConsumer owner = PersonInfoStorage.getPersonInfoFromCursor(
				new PersonInfoStorage(registration).getPersonInfoCursorByRfid("04f0e1d2c3000225"));
		assertEquals("C1", owner.serverId);
		assertNull(PersonInfoStorage.getPersonInfoFromCursor(new PersonInfoStorage(registration).getPersonInfoCursorByRfid("04a1b2c3d4000225")));
	}
}
