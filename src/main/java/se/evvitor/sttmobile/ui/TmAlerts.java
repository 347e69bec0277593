/*
 * Holds at most one AlertDialog in a static slot that code in this package sets. Hiding it
 * dismisses the dialog and empties the slot.
 */
package se.evvitor.sttmobile.ui;

import android.app.AlertDialog;

public class TmAlerts {

    static AlertDialog alert = null;

    public static void hideCurrentAlert() {
        if (alert != null) {
            alert.dismiss();
            alert = null;
        }
    }

    public static boolean isAlertShown() {
        // Reports whether the slot is filled, not whether the dialog is actually visible.
        return alert != null;
    }
}
