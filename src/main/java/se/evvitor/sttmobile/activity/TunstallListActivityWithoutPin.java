/*
 * Abstract ListActivity base that supplies session() by casting the application object to
 * ApplicationState and returning its Session; its onCreate only calls the superclass.
 */
package se.evvitor.sttmobile.activity;

import android.app.ListActivity;
import android.os.Bundle;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.Session;

public abstract class TunstallListActivityWithoutPin extends ListActivity implements ActivityWithSession
{

	@Override 
	public Session session() 
	{ 
		return ((ApplicationState) getApplication()).session(); 		
	}

	
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
}
