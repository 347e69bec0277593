package se.evvitor.sttmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.evvitor.sttmobile.JobScreens.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import se.evvitor.sttmobile.activity.AudioRecordActivity;
import se.evvitor.sttmobile.activity.TesMessageActivity;
import se.evvitor.sttmobile.activity.VisitActivity;
import se.evvitor.sttmobile.activity.TesMessageListActivity;
import se.evvitor.sttmobile.relay.RelayManager;
import se.evvitor.sttmobile.storage.NoteInfoStorage;
import standin.Received;

/** Message, note and sound-relay jobs from anna's home screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobTest extends HomeJobBase {

	/** The player plays what was saved at the attachment path, as a device's would. */
	private static void playableAttachment() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RelayManager.getAttachmentPath()),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** The office's messages are fetched, one is read (and marked read) and its attachment fetched. */
	@Test
	public void officeMessageIsReadWithItsAttachment() throws Exception {
		playableAttachment();
		quickAction(home, R.id.logout_image, R.string.my_messages);
		ActivityController<TesMessageListActivity> listScreen;
		// the user leaves the screen before the server answers the fetch, then comes back
		synchronized (rig.server) {
			listScreen = Robolectric.buildActivity(TesMessageListActivity.class, next(home)).setup().pause();
		}
		AppRig.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
		listScreen.resume();
		assertFalse("the progress dialog still blocks the screen", ShadowDialog.getLatestDialog().isShowing());
		TesMessageListActivity list = listScreen.get();
		final ListView messages = (ListView) list.findViewById(R.id.messagelist);
		AppRig.waitFor(() -> messages.getAdapter().getCount() == 2, 10000);
		assertEquals(2, messages.getAdapter().getCount());

		tapRow(messages, "New key box code");
		TesMessageActivity message = open(TesMessageActivity.class, next(list));
		assertTrue(text(message.getWindow().getDecorView()).contains("has a new code, see the attachment."));
		Received read = waitForPosts("TaskMessage", 1).get(0);
		assertEquals("101", read.value("RegType"));
		assertEquals("M1", read.value("VisitID"));

		message.findViewById(R.id.attachment_play).performClick();
		final File saved = new File(RelayManager.getAttachmentPath());
		AppRig.waitFor(() -> saved.length() > 0, 10000);
		assertEquals("Hej! Detta \u00e4r en bilaga.", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		final ImageButton play = (ImageButton) message.findViewById(R.id.attachment_play);
		assertTrue("not played", AppRig.waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_stop, 5000));

		// A message without an attachment shows neither the play button nor the spinner.
		tapRow(messages, "Staff meeting");
		TesMessageActivity plain = open(TesMessageActivity.class, next(list));
		assertEquals(View.GONE, plain.findViewById(R.id.attachment_play).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.attachment_loading).getVisibility());
	}

	private VisitActivity gretasMorningVisit() {
		tapRow(home.getListView(), "Greta Svensson", "Morning");
		return open(VisitActivity.class, next(home));
	}

	/** The client's notes are fetched into the visit (and the database), and a written one is sent. */
	@Test
	public void clientNotesAreReadAndWritten() throws Exception {
		VisitActivity visit = gretasMorningVisit();
		final ListView notes = (ListView) visit.findViewById(R.id.notes_list);
		assertTrue(AppRig.waitFor(() -> notes.getAdapter().getCount() == 1, 10000));
		assertTrue(rows(notes).get(0).contains("Greta was tired, slept early."));
		Cursor stored = new NoteInfoStorage(visit).getNoteInfoByServerId("C1");
		assertEquals(1, stored.getCount());
		stored.close();

		visit.findViewById(R.id.write_notes).performClick();
		((EditText) visit.findViewById(R.id.autoCompleteTextView1)).setText("Asked for her glasses & a book.");
		visit.findViewById(R.id.send_notes).performClick();
		Received note = waitForPosts("TaskMessage", 1).get(0);
		assertEquals("99", note.value("RegType"));
		assertEquals("193201011234", note.value("SSN"));
		assertEquals("Asked for her glasses & a book.", note.value("Note"));

		visit.findViewById(R.id.get_notes).performClick();
		assertTrue(AppRig.waitFor(() -> notes.getAdapter().getCount() == 2, 10000));
		assertTrue(rows(notes).toString().contains("Asked for her glasses & a book."));

		// a note with a "<" reaches the server as it was written
		visit.findViewById(R.id.write_notes).performClick();
		((EditText) visit.findViewById(R.id.autoCompleteTextView1)).setText("Blood sugar <4, gave juice.");
		visit.findViewById(R.id.send_notes).performClick();
		assertEquals("Blood sugar <4, gave juice.", waitForPosts("TaskMessage", 2).get(1).value("Note"));
	}

	/** The client's latest sound relay is fetched, played to its end and acknowledged. */
	@Test
	public void soundRelayIsPlayedAndAcknowledged() throws Exception {
		playableAttachment();
		VisitActivity visit = gretasMorningVisit();
		final View player = visit.findViewById(R.id.visit_notes_soundmessage);
		assertTrue("no relay shown", AppRig.waitFor(() -> player.getVisibility() == View.VISIBLE, 10000));
		assertTrue(text(player).contains("Anna Lind"));

		visit.findViewById(R.id.visit_notes_play_audionote).performClick();
		final View ack = visit.findViewById(R.id.soundmessage_ack);
		AppRig.waitFor(() -> new File(RelayManager.getAttachmentPath()).length() > 0, 10000);
		assertTrue("not played to the end", AppRig.waitFor(() -> {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return ack.getVisibility() == View.VISIBLE;
		}, 10000));
		visit.findViewById(R.id.soundmessage_ack_btn).performClick();
		yes();
		Received ackPost = waitForPosts("Registration", 1).get(0);
		assertEquals("CUSTOMER_RELAY_ACK", ackPost.value("EventType"));
		assertTrue(ackPost.xml, ackPost.xml.contains("C1"));
	}

	/** A recorded sound relay is sent for the visit's client and becomes the client's latest. */
	@Test
	public void recordedSoundRelayIsSent() throws Exception {
		VisitActivity visit = gretasMorningVisit();
		visit.findViewById(R.id.record_notes).performClick();
		AudioRecordActivity recorder = open(AudioRecordActivity.class, next(visit));
		// The recorder's output, written where the app asked the recorder to put it.
		byte[] recording = "#!AMR\n recorded voice".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(RelayManager.getRecordPath()).toPath(), recording);
		recorder.findViewById(R.id.stop_play_button).performClick();
		recorder.findViewById(R.id.sendsound).performClick();
		Received relay = waitForPosts("Registration", 1).get(0);
		assertEquals("CUSTOMER_RELAY", relay.value("EventType"));
		assertEquals("C1", relay.value("PersonID"));
		assertArrayEquals(recording, Base64.getMimeDecoder().decode(relay.value("AttachmentData")));
		assertTrue(AppRig.waitFor(() -> recorder.isFinishing(), 5000));
	}

	/** A message the office writes after the login is found by the poll and raises the banner. */
	@Test
	public void newMessageRaisesTheBanner() throws Exception {
		final View banner = home.findViewById(R.id.messagenotifcation);
		banner.performClick(); // the unread messages of the login are looked at
		open(TesMessageListActivity.class, next(home));
		backHome();
		assertEquals(View.GONE, banner.getVisibility());

		Thread.sleep(1100); // written after the phone last asked
		rig.server.sendMessage("1001", "Office", "Evening shift", "Can you take the evening shift?");
		assertTrue("no banner", AppRig.waitFor(() -> {
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the first poll is 45 s after the login
			return banner.getVisibility() == View.VISIBLE;
		}, 15000));
		boolean listed = false;
		for (se.evvitor.sttmobile.data.TesMessage m : AppRig.session().getVisitHandler().getTesMessageList()) {
			listed |= "Evening shift".equals(m.subject);
		}
		assertTrue(listed);
	}
}
