/*
 * Test that walks the app's startup the way Android would: it resolves the launcher activity
 * through the package manager, builds it in Robolectric, records a text description of its view
 * tree, and repeats for each activity that screen starts, until one starts nothing. The
 * description lists visible text views with their text and hint, and other controls by class and
 * resource id, indented by depth.
 */
package se.evvitor.sttmobile;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


/**
 * Starts the app in Robolectric as Android does: the manifest's Application is created, then the
 * launcher activity, then each screen it opens. `mvn test -Dtest=AppStart` prints each screen's texts
 * and controls (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** The screens the start shows, the launcher's first, each with its texts and controls. */
	public static List<String> start(List<Activity> screens) throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first activity the package manager resolves for the launcher intent; with
		// none, get(0) throws.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		Intent intent = new Intent(main).setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		List<String> shown = new ArrayList<String>();
		// Follows only explicit intents; an intent without a component ends the walk, as does a
		// screen that starts nothing.
		while (intent != null && intent.getComponent() != null) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup runs create, start and resume, and idling then lets posted work change the
			// screen before it is described.
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			ShadowLooper.idleMainLooper();
			screens.add(activity);
			shown.add(describe(activity));
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return shown;
	}

	static String describe(Activity activity) {
		// The header reads as "== " followed by the activity's class name and its quoted title,
		// then one line per listed view.
		StringBuilder text = new StringBuilder("== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"\n");
		describe(activity.getWindow().getDecorView(), text, "");
		return text.toString();
	}

	private static void describe(View view, StringBuilder text, String indent) {
		// An invisible view is skipped with its whole subtree, since the return comes before the
		// children are visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, so they are printed here with their text and
		// any hint.
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			CharSequence hint = textView.getHint();
			text.append(indent).append(view.getClass().getSimpleName()).append(' ').append(idName(view))
					.append(": \"").append(textView.getText()).append('"')
					.append(hint != null ? " (hint \"" + hint + "\")" : "").append('\n');
		} else if (view.isClickable() || view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
			// Because && binds tighter than ||, a non-text view is listed when it is clickable or
			// when it is a leaf with an id; a group with an id but not clickable only passes on
			// its children.
			text.append(indent).append(view.getClass().getSimpleName()).append(' ').append(idName(view)).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Each level of depth adds two spaces of indent.
				describe(group.getChildAt(i), text, indent + "  ");
			}
		}
	}

	private static String idName(View view) {
		try {
			// A view with no id gives an empty name; an id the resources do not know, such as one
			// made at runtime, makes the lookup throw and also gives an empty name.
			return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	@Test
	public void printScreens() throws Exception {
		for (String screen : start(new ArrayList<Activity>())) {
			System.out.println(screen);
		}
	}
}
