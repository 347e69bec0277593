/*
 * Holds the logged-in user and the application version in one lazily created, process-wide
 * instance that callers read and write through its public fields.
 */
package se.evvitor.sttmobile.storage;

import se.evvitor.sttmobile.data.User;

/**
 * The user logged in to this process. The instance always exists; user is null until a login.
 */
public class LoggedInUser {

	private static LoggedInUser onlyInstance;

	public User user;
	public String applicationVersion;

	public static synchronized LoggedInUser getInstance() {
		if (onlyInstance == null) {
			onlyInstance = new LoggedInUser();
		}
		return onlyInstance;
	}
}
