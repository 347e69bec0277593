/*
 * PreferenceActivity base that gets the Session through ApplicationState on each session() call
 * and has no PIN lock handling.
 */
package se.evvitor.sttmobile.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.Session;

public class SttMobilePreferenceActivity extends PreferenceActivity implements ActivityWithSession {

    @Override
    public Session session()
    {
        // the session is looked up via the application instead of storing a reference to it
        return ((ApplicationState)getApplication()).session();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

}
