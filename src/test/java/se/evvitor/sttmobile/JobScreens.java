/*
 * Static helpers for job tests that act on Robolectric screens through their views: open builds
 * the activity a produced intent names, text and rows read what views show, tapRow and quickAction
 * click by visible text, and the dialog and result helpers answer the latest dialog or pass a
 * finished screen's result back to its caller. Every action idles the main looper afterwards, so
 * the app's posted work has run before the test looks again, and every miss fails the test with
 * what was found.
 */
package se.evvitor.sttmobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * What the user does on the app's screens in the job tests of the planning, visit, message,
 * history and tag jobs: pick a row by its text, pick a quick-action entry, answer a dialog.
 */
public final class JobScreens {

	private JobScreens() {
	}

	/** Builds and shows the screen an intent the app produced asks for. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertNotNull("no screen was opened", intent);
		// Compares full class names, so a screen of the wrong class fails the test before it is
		// built.
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			fail("opened " + intent.getComponent().getClassName() + ", not " + type.getName());
		}
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Lets work posted during setup finish before the caller reads the screen.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** All the text shown inside a view, joined by '|'. */
	public static String text(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			// Visits depth-first and puts a '|' after each text, so a row showing A and then B
			// gives "A|B|".
			sb.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The text of each row of a list, as its adapter shows it. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built anew by the adapter with no recycled view, so it shows the
			// adapter's state rather than the on-screen row's.
			rows.add(text(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/**
	 * Taps the first row of the list that shows all the given texts: the row on screen when the list
	 * shows it (so its checked state follows the list's), else the row the adapter makes for it.
	 */
	public static void tapRow(ListView list, String... texts) {
		// Makes the list lay out its rows, so on-screen children exist to be matched and clicked.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Converts an adapter position to a child index: with first visible position 3,
			// position 5 is child 2; outside 0 to childCount-1 a fresh adapter view is used
			// instead.
			int child = i - list.getFirstVisiblePosition();
			View row = child >= 0 && child < list.getChildCount() ? list.getChildAt(child) : list.getAdapter().getView(i, null, list);
			String shown = text(row);
			boolean all = true;
			for (String t : texts) {
				// A row matches only if it contains every given text as a substring; with no texts
				// every row matches, so the first one is tapped.
				all &= shown.contains(t);
			}
			if (all) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// The failure lists every row's text, to show what the list held.
		fail("no row with " + String.join(", ", texts) + " in " + rows(list));
	}

	/** Opens the quick-action popup from its anchor and taps the entry with that title. */
	public static void quickAction(Activity activity, int anchorId, int titleId) {
		activity.findViewById(anchorId).performClick();
		ShadowLooper.idleMainLooper();
		// The popup is the last one the application showed, which is the one the anchor's click
		// just opened.
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertNotNull("no quick-action popup", popup);
		ViewGroup items = (ViewGroup) popup.getContentView();
		String title = activity.getString(titleId);
		for (int i = 0; i < items.getChildCount(); i++) {
			// Each entry of the popup is read as a TextView and matched on the exact title text.
			if (title.equals(((TextView) items.getChildAt(i)).getText().toString())) {
				items.getChildAt(i).performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no quick action " + title);
	}

	/** Presses a button of the dialog shown last. */
	public static void answer(int button) {
		// Takes the latest dialog Robolectric recorded; the cast fails if it is not an
		// AlertDialog.
		AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		// button is a DialogInterface constant such as BUTTON_POSITIVE.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static void yes() {
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** The screen the activity opened last, or fails. */
	public static Intent next(Activity activity) {
		// Takes the intent out of the queue, so a second call returns the one started after it.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull("nothing opened from " + activity.getClass().getSimpleName(), next);
		return next;
	}

	/** Opens the screen the caller asked a result from; returns the request for giveBack. */
	public static ShadowActivity.IntentForResult askedFor(Activity caller) {
		// Consumes the queued request; its intent is what giveBack delivers the result for.
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		assertNotNull("no screen opened for a result", request);
		return request;
	}

	/** Hands the result a finished screen set back to the screen that asked for it. */
	public static void giveBack(Activity caller, ShadowActivity.IntentForResult request, Activity callee) {
		// The callee must have finished, which is when its result code and data are final.
		assertTrue(callee.getClass().getSimpleName() + " did not finish", callee.isFinishing());
		// receiveResult calls the caller's onActivityResult with the callee's result code and
		// data.
		shadowOf(caller).receiveResult(request.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Types into an edit field of the dialog shown last. */
	public static void typeInDialog(int editId, String text) {
		// Sets the text without idling, so nothing posted in reaction has run when this returns;
		// the field must be an EditText in that dialog.
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) dialog.findViewById(editId)).setText(text);
	}
}
