/*
 * Runs the settings screen built from the preferences XML, showing the DM80 addresses and the
 * phone setting as summaries. While the screen is resumed, it listens for shared-preference
 * changes and takes NFC foreground dispatch; onPause releases both. A change to either DM80 key is
 * pushed to the session's Dm80 facade and recorded as custom data for ACRA error reports. Every
 * change of any key reloads SettingsStorage.
 */
package se.evvitor.sttmobile.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Window;

import org.acra.ErrorReporter;

import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.SettingsStorage;
import se.evvitor.sttmobile.tag.NfcIntentHandler;
import se.evvitor.sttmobile.ui.TitleBarHelper;

public class SmPreferences extends SttMobilePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    
    /**
     * Keys into the default shared preferences; the two DM80 keys and the phone key get live
     * summaries here.
     */
    public static final String TAG_DEMO_FIRST_VISIT = "tag_demo_mode";
    public static final String KEY_DM80_1 = "setting_dm80_1";
    public static final String KEY_DM80_2 = "setting_dm80_2";
    public static final String KEY_PHONE = "setting_phone";
    public static final String MYMAX = "mymax_enabled";
    
    private NfcIntentHandler nfc;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The custom title feature must be requested before any content is set. The result tells
        // whether the title layout can be applied below.
        boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        nfc = new NfcIntentHandler(this, NfcIntentHandler.INTENT_NFC_TAG_VIEWER);
        if ( customTitleSupported ) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        }
        addPreferencesFromResource(R.xml.preferences);
        TitleBarHelper.setTitle(this, getText(R.string.title_settings));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The change listener only fires on later edits, so the starting summaries are filled in
        // here.
        updatePreferenceSummary(KEY_DM80_1, prefs);
        updatePreferenceSummary(KEY_DM80_2, prefs);
        updatePreferenceSummary(KEY_PHONE, prefs);
        
    }

    @Override
    public void onResume()
    {
        super.onResume();
        nfc.enableForeground();
        EventLog.add("SmPreferences visible");
        // The listener is registered in onResume and removed in onPause, so changes are only
        // handled while the screen is visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        EventLog.add("SmPreferences Notvisible");
        nfc.disableForeground();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Called for every changed key; keys that are not EditTextPreferences are skipped inside
        // the helper.
        updatePreferenceSummary(key, sharedPreferences);
        if (key.equals(KEY_DM80_1))
        {
            session().getDm80Facade().setPrimaryAddress(sharedPreferences.getString(key, ""));
            ErrorReporter.getInstance().putCustomData("KEY_DM80_1", sharedPreferences.getString(key, ""));
            
        }
        else if (key.equals(KEY_DM80_2))
        {
            session().getDm80Facade().setSecondaryAddress(sharedPreferences.getString(key, ""));
            ErrorReporter.getInstance().putCustomData("KEY_DM80_2", sharedPreferences.getString(key, ""));
        }
        
        // The settings are reloaded after every change, including keys this method does not handle
        // itself.
        SettingsStorage.get().loadSettings(this);
    }
    
    /**
     * If the key has no preference on the screen, findPreference gives null, the instanceof check
     * fails, and the summary is left untouched.
     */
    private void updatePreferenceSummary(String key, SharedPreferences sharedPreferences) {
        Preference pref = getPreferenceScreen().findPreference(key);
        if (pref instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) getPreferenceScreen().findPreference(key);
            editTextPref.setSummary(sharedPreferences.getString(key, ""));
        }
    }
    
}
