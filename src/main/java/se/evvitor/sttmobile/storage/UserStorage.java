/*
 * get hands out one lazily created instance. loadUserList always returns a new empty Vector, and
 * storeUser only writes a log line, so no user data reaches storage.
 */
package se.evvitor.sttmobile.storage;

import java.util.Vector;

import se.evvitor.sttmobile.data.User;
import se.evvitor.sttmobile.log.EventLog;

public class UserStorage {

	private static UserStorage onlyInstance;
	
	public static UserStorage get() {

		if (onlyInstance == null)
			onlyInstance = new UserStorage();

		return onlyInstance;
	}
	
	public Vector<User> loadUserList() {
		Vector<User> users;

		try {
			users = new Vector<User>();
		} catch (Exception e) {
			EventLog.addError("Failed to load stored users.", e);
			users = new Vector<User>();
		}

		return users;
	}

	/**
	 * The user argument is not read.
	 */
	public void storeUser(User user) {
		try {
			EventLog.add("Saved user info to storage.");
		} catch (Exception e) {

			EventLog.addError("Failed to save user.", e);
		}
	}
}
