/*
 * In-memory registry of Lock objects, shared through a lazily created instance. Each addLockInfo
 * files the lock under its location key and its lock address, and maps the address to that key. A
 * lock added again with the same address or key replaces the earlier entry.
 */
package se.jalrizo.mobile.lock;

import java.util.Hashtable;

public class SttLockInfoStorage {

	static SttLockInfoStorage onlyInstance = null;
	Hashtable keysByPersonKey = new Hashtable();
	Hashtable keysByBtAddress = new Hashtable();
	Hashtable personKeysByBtAddress = new Hashtable();

	public static SttLockInfoStorage get()
	{
		if(onlyInstance == null)
		{
			onlyInstance = new SttLockInfoStorage();
		}
		return onlyInstance;
	}

	/**
	 * Hashtable rejects null keys and values, so a lock with a null address or location key makes
	 * this throw NullPointerException.
	 */
	public void addLockInfo(Lock lockInfo)
	{
		String address = lockInfo.tbdn().lockAddress();
		String personKey = lockInfo.locationKey();
		keysByPersonKey.put(personKey, lockInfo);
		keysByBtAddress.put(address, lockInfo);
		personKeysByBtAddress.put(address, personKey);
	}
	
	public Lock lockInfoByPersonKey(String personKey)
	{
		// Returns null when no lock has been added under the key.
		return keysByPersonKey.containsKey(personKey) ? (Lock)keysByPersonKey.get(personKey) : null;
	}
	
	public Lock lockInfoByBtAddress(String btAddress)
	{
		return keysByBtAddress.containsKey(btAddress) ? (Lock)keysByBtAddress.get(btAddress) : null;
	}
	
	public String personKeyByBtAddress(String btAddress)
	{
		return personKeysByBtAddress.containsKey(btAddress) ? (String)personKeysByBtAddress.get(btAddress) : null;
	}
}
