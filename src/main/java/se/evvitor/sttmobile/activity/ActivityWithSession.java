/*
 * Contract for activities that expose the current Session through session().
 */
package se.evvitor.sttmobile.activity;

import se.evvitor.sttmobile.Session;

public interface ActivityWithSession {
    Session session();
}
