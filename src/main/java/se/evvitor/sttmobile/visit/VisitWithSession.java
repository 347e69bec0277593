/*
 * Exposes the current Session, as SttMobileTabVisit does through its application.
 */
package se.evvitor.sttmobile.visit;

import se.evvitor.sttmobile.Session;

/**
 * Gives access to the session.
 */
public interface VisitWithSession {
	public Session session();
}
