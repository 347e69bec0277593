/*
 * Drives the MainActivity wizard through its steps with the next button (welcome, server, phone,
 * review) and checks what finishing writes: four default preferences and the session's primary
 * server address. A second test checks that backing out at the start writes nothing.
 */
package se.evvitor.sttmobile.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Idles the main looper after the click, so work the click posted is done before the test
	 * looks.
	 */
	private static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Only sets the text, with no looper idle, so anything reacting to the text must react at
	 * once.
	 */
	private static void type(MainActivity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	@Test
	public void finishWritesTheFourPreferencesAndTheSessionAddresses() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Finishes work posted during setup before the first click.
		ShadowLooper.idleMainLooper();
		Button next = (Button) activity.findViewById(R.id.next_button);

		click(activity, R.id.next_button); // welcome -> server
		assertFalse("server address is required", next.isEnabled());
		// The spaces around it must be trimmed: the saved value and the session address have none.
		type(activity, R.id.server_address, " dm80.example:4000 ");
		activity.findViewById(R.id.add_new_server).performClick();
		type(activity, R.id.second_server, "dm80b.example:4000");
		// Next is enabled once the server address is filled in.
		assertTrue(next.isEnabled());

		click(activity, R.id.next_button); // server -> phone
		type(activity, R.id.phone_number, "+4670123");
		type(activity, R.id.phone_name, "Phone 7");
		click(activity, R.id.next_button); // phone -> review
		// On the last step the next button reads done; one more click finishes.
		assertEquals(activity.getString(R.string.done), next.getText().toString());
		click(activity, R.id.next_button); // done

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("dm80.example:4000", prefs.getString("setting_dm80_1", null));
		assertEquals("dm80b.example:4000", prefs.getString("setting_dm80_2", null));
		assertEquals("+4670123", prefs.getString("setting_phone", null));
		assertEquals("Phone 7", prefs.getString("phone_name", null));
		// The session's facade gets the first server, trimmed, as its primary address.
		assertEquals("dm80.example:4000",
				((ApplicationState) activity.getApplication()).session().getDm80Facade().getPrimaryAddress());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backOnFirstStepSavesNothing() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// Back on the welcome step finishes the wizard without writing setting_dm80_1.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("setting_dm80_1"));
	}
}
