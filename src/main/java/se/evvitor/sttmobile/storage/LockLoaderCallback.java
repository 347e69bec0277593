/*
 * Callback handed the vector of lock records once loading finishes.
 */
package se.evvitor.sttmobile.storage;

import java.util.Vector;

import se.evvitor.sttmobile.data.LockInfo;

public interface LockLoaderCallback {
	
	void onLocksLoaded(Vector<LockInfo> locks);

}
