package se.evvitor.sttmobile.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import se.evvitor.sttmobile.R;

/**
 * Shared view helpers for activities.
 */
public class ActivityUtil {

    /**
     * Looks for a TextView with id and updates the text
     * 
     * @param activity
     *            activity to find the TextView in
     * @param id
     *            id of text view to update
     * @param text
     *            new text, if not specified the string value resource "not available" is used.
     */
    public static void setTextView(final Activity activity, final int id, final CharSequence text) {
        final TextView t = (TextView) activity.findViewById(id);
        // Null or empty text shows the "not available" string rather than a blank field.
        if ((text != null) && (text.length() > 0)) {
            t.setText(text);
        } else {
            t.setText(R.string.value_not_available);
        }
    }

    /**
     * Utility function that changes style the tab indicators
     * 
     * @param tw
     *            Tab widget
     */
    public static void changeTabWidgetStyle(final TabWidget tw) {

        for (int i = 0; i < tw.getChildCount(); i++) {
            final View v = tw.getChildAt(i);
            final float scale = tw.getContext().getResources().getDisplayMetrics().density;
            // Sets each tab to 50 dp in pixels, rounded; at density 1.5 that is 75.
            v.getLayoutParams().height = (int) (50 * scale + 0.5f);
            v.setBackgroundDrawable(tw.getContext().getResources().getDrawable(R.drawable.tab_indicator));
        }
    }
}
