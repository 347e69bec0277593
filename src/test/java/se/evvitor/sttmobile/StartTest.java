/*
 * Checks a cold start under Robolectric. AppStart.start fills the given list with the screens it
 * brings up, in order, and returns what was shown. With no server saved, login must come first and
 * the wizard's MainActivity second, and a session must already exist.
 */
package se.evvitor.sttmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import se.evvitor.sttmobile.activity.LoginActivity;
import se.evvitor.sttmobile.wizard.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsAtLoginAndOpensTheWizardWithNoServerSaved() throws Exception {
		List<Activity> screens = new ArrayList<Activity>();
		List<String> shown = AppStart.start(screens);

		assertTrue(((ApplicationState) ApplicationState.getContext()).session() != null);
		assertEquals(LoginActivity.class, screens.get(0).getClass());
		assertEquals(MainActivity.class, screens.get(1).getClass());
		// The first shown entry must mention txt_username, and it doubles as the failure message.
		assertTrue(shown.get(0), shown.get(0).contains("txt_username"));
	}
}
