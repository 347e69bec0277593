/*
 * A tab activity base that gets the session on every call from the application object, which must
 * be an ApplicationState.
 */
package se.evvitor.sttmobile.visit;

import android.app.TabActivity;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.Session;

public abstract class SttMobileTabVisit extends TabActivity implements VisitWithSession {

	@Override
	public Session session() {
		return ((ApplicationState) getApplication()).session();
	}
}
