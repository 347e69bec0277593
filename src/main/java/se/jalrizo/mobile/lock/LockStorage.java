/*
 * Lookup contract for lock records: adding locks, and querying recommended versions, locks needing
 * a given version, and the key tied to a Bluetooth address.
 */
package se.jalrizo.mobile.lock;

import java.util.Enumeration;

import se.evvitor.sttmobile.storage.PersonInfoStorage;

public interface LockStorage {

	public void addLockInfo(Lock lockInfo, PersonInfoStorage pisf);

	Enumeration getNewRecommendedVersions();
	Enumeration getLockAddressesThatNeedUpdateByVersion(String version);
	String personKeyByBtAddress(String lockAddress);

}
