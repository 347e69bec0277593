/*
 * Base FragmentActivity that looks up the Session through ApplicationState on every session() call
 * instead of keeping its own copy.
 */
package se.evvitor.sttmobile.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.Session;

/**
 * Superclass that gives access to the session.
 */
public abstract class SttMobileActivity extends FragmentActivity implements ActivityWithSession
{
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
