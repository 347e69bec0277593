/*
 * Preference screen that loads app_preference and mirrors two checkbox settings into static
 * Session flags. The change listener is registered in onResume and removed in onPause, so edits
 * only update the flags while this screen is in the foreground. Changing the planned-time key sets
 * Session.REMOVE_TIME_FROM_PLANNED_VISIT to the opposite of the checkbox. Any other changed key
 * sets Session.SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE to the checkbox state.
 */
package se.evvitor.sttmobile.activity;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Window;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.TitleBarHelper;

/**
 * 
 * <code>Application Preference Activity</code>
 * 
 */
public class ApplicationPrefernces extends SttMobilePreferenceActivity implements OnSharedPreferenceChangeListener {

    /**
     * These keys must match those in app_preference, or findPreference returns null for them.
     */
    public static final String KEY_SHOW_PLANNED_TIME = "settings_show_time";
    public static final String KEY_SORT_LIST = "settings_sort_list";
    private NfcIntentHandler nfc;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Must be requested before super.onCreate; the titlebar layout is only applied when the
        // feature was granted.
        final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        super.onCreate(savedInstanceState);
        nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_NFC_TAG_VIEWER);
        if (customTitleSupported) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        }
        addPreferencesFromResource(R.xml.app_preference);
        TitleBarHelper.setTitle(this, getText(R.string.customise));

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        updatePreferenceSummary(KEY_SHOW_PLANNED_TIME, sharedPreferences);
        updatePreferenceSummary(KEY_SORT_LIST, sharedPreferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        nfc.enableForeground();
        EventLog.add("ApplicationPrefernces visible");
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventLog.add("ApplicationPrefernces Notvisible");
        nfc.disableForeground();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

        // The result is cast to CheckBoxPreference, so every key changed on this screen is
        // expected to be a checkbox.
        final CheckBoxPreference editTextPref = (CheckBoxPreference) getPreferenceScreen().findPreference(key);

        // Inverted flag: a checked box (show time) means time is not removed from planned visits.
        if (editTextPref.getKey().equals(KEY_SHOW_PLANNED_TIME)) {
            if (editTextPref.isChecked()) {
                Session.REMOVE_TIME_FROM_PLANNED_VISIT = false;
            } else {
                Session.REMOVE_TIME_FROM_PLANNED_VISIT = true;
            }
        } else {
            // Any key other than the planned-time one is treated as the sort setting.
            if (editTextPref.isChecked()) {
                Session.SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE = true;
            } else {
                Session.SORT_ACTION_LIST_ACCORDING_TO_SUBTYPE = false;
            }
        }
    }

    /**
     * Re-applies each checkbox's stored state to itself and leaves other preference types alone.
     * It does not write the Session flags, which change only through onSharedPreferenceChanged.
     */
    private void updatePreferenceSummary(final String key, final SharedPreferences sharedPreferences) {
        final Preference pref = getPreferenceScreen().findPreference(key);

        if (pref instanceof CheckBoxPreference) {
            final CheckBoxPreference editTextPref = (CheckBoxPreference) getPreferenceScreen().findPreference(key);
            editTextPref.setChecked(editTextPref.isChecked());
        }
    }
}
