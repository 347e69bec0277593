/*
 * Opens LockConnection instances to a lock identified by a MAC string, optionally with a key and a
 * challenge code. It also starts lock searches that report back through a LockSearchEventListener.
 */
package se.jalrizo.mobile.commonlock;

import java.io.IOException;

public interface LockConnector {
	LockConnection open(String mac, boolean keepAlive) throws IOException;

	LockConnection open(String mac, int key, int challengeCode,
			boolean keepAlive) throws IOException;

	LockConnection open(String mac, int key, boolean keepAlive)
			throws IOException;

	void searchForLocks(LockSearcher.LockSearchEventListener listener, int rssiFilter) throws IOException;
}
