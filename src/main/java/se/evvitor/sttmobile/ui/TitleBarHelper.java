/*
 * Installs a custom title bar on an activity and then polls the session's dual connection every 30
 * seconds, showing a warning icon in that bar when a configured connection stays down. All state
 * is static and shared by every activity: one Handler, the most recent polling task, the
 * consecutive-failure counter and the two flags that say which addresses are configured. A
 * registration call must run in onCreate, because it requests the window feature before it sets
 * the content view. Each registration replaces the polling task, so polling follows the activity
 * that registered last.
 */
package se.evvitor.sttmobile.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import se.evvitor.sttmobile.Dm80ProxyWithDualConnections;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;

public class TitleBarHelper {

    /**
     * Created lazily on the first registration and bound to the looper of the thread that creates
     * it, which is the UI thread when called from onCreate.
     */
    private static Handler timeHandler;
    /**
     * Replaced on every registration or scheduleUpdate call, so it always targets the latest
     * activity and session.
     */
    private static Runnable updateTimeTask;
    private static final int UPDATE = 49;

    /**
     * Counts consecutive failing checks across all failure kinds and all activities, and is reset
     * to 0 by any healthy check.
     */
    private static int updateIndex = 0;
    private static final int threshold = 6;

    /**
     * Set only by the three-argument overload from the session's addresses, and read by onUpdate
     * to decide which connections to watch.
     */
    private static boolean validPrimaryClient = false;
    private static boolean validSecondaryClient = false;

    /**
     * Loads the XML layout for the activity and a customized title bar, feature
     * must be set before the title of the activity is set in onCreate
     */
    public static void registerContentAndCustomTitle(final int resource, final Activity activity, final Session session) {
        // An address counts as configured only when it is non-null and not blank after trimming.
        // The session must be non-null here, unlike in the other overloads.
        final Dm80ProxyWithDualConnections dm80 = session.getDm80Facade();

        if (dm80.getPrimaryAddress() != null && dm80.getPrimaryAddress().trim().length() > 0) {
            validPrimaryClient = true;
        } else {
            validPrimaryClient = false;
        }

        if (dm80.getSecondaryAddress() != null && dm80.getSecondaryAddress().trim().length() > 0) {
            validSecondaryClient = true;
        } else {
            validSecondaryClient = false;
        }

        registerContentAndCustomTitle(resource, activity, R.layout.titlebar, session);

    }

    /**
     * Loads the XML layout for the activity and a customized title bar, feature
     * must be set before the title of the activity is set in onCreate
     */
    public static void registerContentAndCustomTitle(int resource, Activity activity, int customTitleBarResource, final Session session) {

        // requestWindowFeature returns false when the custom title is unavailable, and in that
        // case the title layout is never installed.
        boolean customTitleSupported = activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        // A resource of -1 means only the title bar is wanted, which is how registerCustomTitle
        // calls this.
        if (resource != -1) {
            activity.setContentView(resource);
        }

        if (customTitleSupported) {
            activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, customTitleBarResource);
            // setTitle can only find the title text view after setFeatureInt has inflated the
            // title layout.
            setTitle(activity, activity.getTitle());
        }

        if (timeHandler == null) {
            timeHandler = new Handler(); // android.os.Handler
        }

        // The task is posted so the first check runs as soon as the looper is free, and onUpdate
        // then reschedules it.
        updateTimeTask = new Runnable() {
            public void run() {
                onUpdate(activity, session);
            }
        };

        timeHandler.removeCallbacks(updateTimeTask);
        timeHandler.post(updateTimeTask);

    }

    /**
     * Restarts polling for the given activity and session without touching the title bar or the
     * address flags.
     */
    public static void scheduleUpdate(final Activity activity, final Session session) {

        if (timeHandler == null) {
            timeHandler = new Handler(); // android.os.Handler
        }

        updateTimeTask = new Runnable() {
            public void run() {
                onUpdate(activity, session);
            }
        };

        timeHandler.removeCallbacks(updateTimeTask);
        timeHandler.post(updateTimeTask);

    }

    /**
     * Loads only a customized title bar, feature must be set before the title
     * of the activity is set in onCreate
     */
    public static void registerCustomTitle(final Activity activity) {
        registerContentAndCustomTitle(-1, activity, R.layout.titlebar, null);
    }

    /**
     * Loads only a customized title bar, feature must be set before the title
     * of the activity is set in onCreate
     */
    public static void registerCustomTitle(final Activity activity, int customTitleBarResource) {
        registerContentAndCustomTitle(-1, activity, customTitleBarResource, null);
    }

    /**
     * Sets the string displayed in the customized title bar
     */
    public static void setTitle(final Activity activity, final CharSequence titleText) {
        // The installed title layout must contain activity_title_text, or findViewById returns
        // null and setText throws.
        TextView tv = (TextView)activity.findViewById(R.id.activity_title_text);
        tv.setText(titleText);
    }

    public static void setTitleColor(final Activity activity, final int color) {
        TextView tv = (TextView)activity.findViewById(R.id.activity_title_text);
        tv.setTextColor(color);
    }

    /**
     * Shows the title stored by the activity in the customized title bar.
     * Can be used to update the title mid-Activity
     */
    public static void updateTitle(final Activity activity) {
        setTitle(activity, activity.getTitle());
    }

    private static void onUpdate(Activity activity, Session session) {
        ImageView image = (ImageView)activity.findViewById(R.id.warning);
        Dm80ProxyWithDualConnections dm80 = session != null ? session.getDm80Facade() : null;
        // Polling continues only while the user is logged in and alarm mode is on. Otherwise
        // nothing is rescheduled and the loop stops, and a null session from registerCustomTitle
        // leads to a single pass that does nothing.
        if (session != null && session.isLoggedIn() && session.getSettings().isAlarmMode()) {
            // With both addresses configured, both down shows warning, primary down shows
            // warning1, secondary down shows warning2, and both up clears the icon.
            if (validPrimaryClient && validSecondaryClient) {
                if (!dm80.getPrimaryConnectionStatus() && !dm80.getSecondaryConnectionStatus()) {
                    // The icon appears only once the counter has reached threshold. From 0,
                    // failing checks one to six only count, so the seventh consecutive failure
                    // (about three minutes at 30 s) shows it. Switching between failure kinds
                    // keeps counting.
                    if (updateIndex >= threshold) {
                        image.setImageResource(R.drawable.warning);
                    }
                    updateIndex++;
                } else if (!dm80.getPrimaryConnectionStatus()) {
                    if (updateIndex >= threshold) {
                        image.setImageResource(R.drawable.warning1);
                    }
                    updateIndex++;
                } else {
                    if (validSecondaryClient ) {
                        if (!dm80.getSecondaryConnectionStatus()) {
                            if (updateIndex >= threshold) {
                                image.setImageResource(R.drawable.warning2);
                            }
                            updateIndex++;
                        } else {
                            image.setImageDrawable(null);
                            updateIndex = 0;
                        }
                    } else {
                        updateIndex = 0;
                        image.setImageDrawable(null);
                    }
                }
            } else {
                // With only one address configured, only that connection is watched. With none
                // configured, the icon is always cleared.
                if (validPrimaryClient) {
                    if (!dm80.getPrimaryConnectionStatus()) {
                        if (updateIndex >= threshold) {
                            image.setImageResource(R.drawable.warning1);
                        }
                        updateIndex++;
                    } else {
                        updateIndex = 0;
                        image.setImageDrawable(null);
                    }
                } else {
                    if (validSecondaryClient) {
                        if (!dm80.getSecondaryConnectionStatus()) {
                            if (updateIndex >= threshold) {
                                image.setImageResource(R.drawable.warning2);
                            }
                            updateIndex++;
                        } else {
                            image.setImageDrawable(null);
                            updateIndex = 0;
                        }
                    } else {
                        updateIndex = 0;
                        image.setImageDrawable(null);
                    }
                }
            }

            if (timeHandler != null && updateTimeTask != null) {
                timeHandler.removeCallbacks(updateTimeTask);
            }
            // Any pending copy of the current task is removed first, so only one check is ever
            // queued, 30 000 ms from now.
            timeHandler.postDelayed(updateTimeTask, 30000);
        }
    }
}
