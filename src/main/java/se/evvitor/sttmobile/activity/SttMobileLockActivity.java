/*
 * Plain Activity base that hands out the shared Session and checks on every resume whether the PIN
 * panel must cover the screen. When the session is already locked, the panel is shown right away.
 * Otherwise the recorded screen-off and screen-on times are compared with keyLockTimeout, and the
 * panel is shown when the gap is too long. Incoming or handled alarms bypass the check. Each path
 * that does not return early resets both times to -1.
 */
package se.evvitor.sttmobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.log.EventLog;

public class SttMobileLockActivity extends Activity implements ActivityWithSession{


	/**
	 * Lazily created and reused across resumes; a logout from it finishes this activity.
	 */
	PinUnlockPanel panel = null;
    
    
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
    
    @Override
    //should be overwritten if needed
    protected void onResume(){
    	super.onResume();
    	Session mSession = ((ApplicationState)getApplication()).session();
    	
    	if (mSession.isLoggedIn()) {
    		if (mSession.getSettings().pinCodeEnabled) {
    			// An alarm in progress or already handled must not be hidden behind the lock.
    			if (!mSession.getAlarmController().isIncommingAlarm()
    					&& !mSession.getAlarmController().isAlarmHandled()) {
    				long timeDif;

    				// A lock already set stays in force whatever the times say. The times are
    				// cleared so the next resume does not measure a stale gap.
    				if (Session.isLocked()) {
    					if (panel == null) {
    						panel = new PinUnlockPanel(this, mSession, new onLogoutListner());
    					}

    					if (!panel.isShowing()) {
    						panel.show();
    					}
    					mSession.setOnTime(-1);
    					mSession.setOffTime(-1);
    					return;
    				}

    				long onTime = mSession.getOnTime();
    				long offTime = mSession.getOffTime();

    				// Both times at -1 means nothing was recorded, so a panel left open is closed
    				// and no lock applies.
    				if (onTime == -1 && offTime == -1) {
    					//no screen lock needed; dismiss the panel if it shows
    					if (panel != null && panel.isShowing())
    						panel.dismiss();
    					return;
    				}

    				if (offTime > onTime) {
    					EventLog.add("the time is: " + SystemClock.elapsedRealtime());
    					// The off time is newer, so the gap runs up to now on the elapsedRealtime
    					// clock. For example, offTime 50000 and now 95000 give 45000 ms.
    					timeDif = SystemClock.elapsedRealtime() - offTime;
    				} else {
    					// Only the on time is known: the lock flag is set again while the panel
    					// shows, and the on time is left in place for the next resume.
    					if (offTime == -1) {
    						if (panel != null && panel.isShowing()) {
    							Session.setLocked(true);
    						}
    						return;
    					}
    					// Both times are known with the on time later, so the gap is the measured
    					// off period, for example 90000 - 20000 = 70000 ms.
    					timeDif = onTime - offTime;
    				}

    				// Converting into milliseconds
    				int dealyTime = mSession.getSettings().keyLockTimeout * 1000;
    				// keyLockTimeout is in seconds; 60 gives 60000 ms, and only a longer gap shows
    				// the panel.
    				if (timeDif > dealyTime) {
    					if (panel == null) {
    						panel = new PinUnlockPanel(this,
    								mSession, new onLogoutListner());
    					}

    					if (!panel.isShowing()) {
    						panel.show();
    					}
    				}
    			}
    			mSession.setOnTime(-1);
    			mSession.setOffTime(-1);
    		}
    	}
  
    }
 
   	private class onLogoutListner implements PinUnlockPanel.LogoutListner {
   		@Override
  		public void logout() {
   			SttMobileLockActivity.this.finish();
   		}
  
  	}
}
