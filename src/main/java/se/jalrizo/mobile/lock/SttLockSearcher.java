/*
 * Runs Bluetooth scans for nearby locks on a background thread of their own and hands the outcome
 * to a callback supplied by the caller. Each public entry point checks whether the device reports
 * Bluetooth LE support and picks either the LE-capable searcher or the classic one. Both get a
 * listener whose onLockFound filters devices by address prefix and collects results into a vector
 * held by that listener. Results come as bare LockInfo records, as Visit records built from the
 * local lock store or the session's planned activities, or as LockInfo records limited to a list
 * the caller gives. A separate tag scan stores a matching tag's address and battery status in
 * fields that two getters read later.
 */
package se.jalrizo.mobile.lock;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Vector;

import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.PersonnelActivity;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.evvitor.sttmobile.storage.VisitStorage;
import se.evvitor.sttmobile.visit.Visit;
import se.jalrizo.mobile.commonlock.LockSearcher;
import se.jalrizo.mobile.lock.bt.AndroidBluetoothLockSearcher;
import se.jalrizo.mobile.lock.bt.AndroidBluetoothLockSearcherAndBle;
import se.jalrizo.mobile.lock.bt.BluetoothDeviceInfo;
import se.jalrizo.mobile.lock.util.Log;

public class SttLockSearcher {

	/**
	 * Address of a tag reported by searchTag, with colons removed and in lower case; stays null
	 * until such a tag is found, and each later match overwrites it.
	 */
	private String mBTdeviceAddress = null;
	/**
	 * Battery status taken from the same tag report as mBTdeviceAddress; null until a tag is
	 * found.
	 */
	private String mBTdeviceBatteryStatus = null;
	/**
	 * Upper-case address prefixes; a found device counts as a lock only if its upper-cased address
	 * begins with BT_TAG or LOCK_ID.
	 */
	private String BT_TAG = "00:02:5B";
	/**
	 * In the searches that match against a lockInfos list, only addresses with this prefix survive
	 * the final filter, so a lock matched under BT_TAG is not returned there.
	 */
	private String LOCK_ID = "18:E2:88";

	/**
	 * Receives Visit results from searchForLocks and searchForTag; searchForTag never adds to its
	 * vector, so it always passes an empty one.
	 */
	public interface LockSearchCallback {
		void onSearchFailed();
		void onSearchFinished(Vector<Visit> lockInfos);
	}

	/**
	 * Unfiltered lock scan: every lock seen is returned, with only its address and device type
	 * filled in.
	 */
	public void searchForLocksWithoutVisits(final Context context, final LockSearchWithoutVisitsCallback lockSearchCallback) {
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			searhlockwithoutvisitAndBle(context, lockSearchCallback);
		} else {
			searhlockwithoutvisit(context, lockSearchCallback);
		}
	}
	/**
	 * LE-capable variant; returns at once, and the result arrives later through the callback from
	 * the listener.
	 */
	private void searhlockwithoutvisitAndBle(final Context context, final LockSearchWithoutVisitsCallback lockSearchCallback){
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// The Looper is prepared before the searcher is built so this thread can take
				// messages; Looper.loop at the end keeps the thread alive until a callback quits
				// it.
				Looper.prepare();
				try {
					new AndroidBluetoothLockSearcherAndBle(context, new LockSearcher.LockSearchEventListener() {

						// One list per listener, so each search starts empty and results never mix
						// between searches.
						Vector<LockInfo> lockList = new Vector<LockInfo>();

						@Override
						public void onLockFound(BluetoothDeviceInfo info) {
							String address = info.getAddress();
							// The prefixes are upper case, so an address reported in lower case
							// would fail startsWith without this step.
							address = address.toUpperCase();
							int devicetype = info.getLockType();
							if (address.startsWith(BT_TAG) || address.startsWith(LOCK_ID)) {
								EventLog.add("Found lock: " + address);
								// Only address and device type are known from the scan; the
								// remaining LockInfo fields get fixed defaults, with -1 for
								// battery.
								String id = "";
								int oper = 0;
								long time = 0;
								String desc = "";
								int batt = -1;
								String name = "";
								LockInfo lockInfo = new LockInfo(address, id, oper, time, desc, devicetype, name, batt);
								// Linear check by address: if the same lock is reported twice, for
								// example "18:E2:88:..." on two scan passes, only the first
								// LockInfo is kept.
								boolean found = false;
								for (LockInfo lock : lockList) {
									if (lock.address.equals(lockInfo.address)) {
										found = true;
										break;
									}
								}
								if (!found) {
									lockList.add(lockInfo);
								}
							} else {
								EventLog.add("Found another device: " + address);
							}
						}

						@Override
						public void onSearchCompleted() {
							Log.debug("OnSearchCompleted()");
							// Passes the listener's own vector to the caller.
							lockSearchCallback.onSearchFinished(lockList);
							// Quitting the Looper ends Looper.loop in run, so the thread finishes.
							Looper.myLooper().quit();
						}

						@Override
						public void onSearchFailed(int errorCode) {
							Log.debug("Search failed: " + errorCode);
							lockSearchCallback.onSearchFailed();
							Looper.myLooper().quit();

						}

						@Override
						public void onLogEvent(String logMsg) {
							Log.debug(logMsg);
						}
					}).searchForLocks(15000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.loop();
			}
		});
		// Priority 1 is Thread.MIN_PRIORITY, so the scan thread yields to the UI and other work.
		t.setPriority(1);
		t.start();

	}
	/**
	 * Classic Bluetooth counterpart of searhlockwithoutvisitAndBle, with the same listener logic.
	 */
	private void searhlockwithoutvisit(final Context context, final LockSearchWithoutVisitsCallback lockSearchCallback){
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				try {
					new AndroidBluetoothLockSearcher(context, new LockSearcher.LockSearchEventListener() {

						Vector<LockInfo> lockList = new Vector<LockInfo>();

						@Override
						public void onLockFound(BluetoothDeviceInfo info) {
							String address = info.getAddress();
							address = address.toUpperCase();
							int devicetype = info.getLockType();
							if (address.startsWith(BT_TAG) || address.startsWith(LOCK_ID)) {
								EventLog.add("Found lock: " + address);
								String id = "";
								int oper = 0;
								long time = 0;
								String desc = "";
								int batt = -1;
								String name = "";
								LockInfo lockInfo = new LockInfo(address, id, oper, time, desc, devicetype, name, batt);
								boolean found = false;
								for (LockInfo lock : lockList) {
									if (lock.address.equals(lockInfo.address)) {
										found = true;
										break;
									}
								}
								if (!found) {
									lockList.add(lockInfo);
								}
							} else {
								EventLog.add("Found another device: " + address);
							}
						}

						@Override
						public void onSearchCompleted() {
							Log.debug("OnSearchCompleted()");
							lockSearchCallback.onSearchFinished(lockList);
							Looper.myLooper().quit();
						}

						@Override
						public void onSearchFailed(int errorCode) {
							Log.debug("Search failed: " + errorCode);
							lockSearchCallback.onSearchFailed();
							Looper.myLooper().quit();

						}

						@Override
						public void onLogEvent(String logMsg) {
							Log.debug(logMsg);
						}
					}).searchForLocks(15000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.loop();
			}
		});
		t.setPriority(1);
		t.start();

	}


	/**
	 * Receives LockInfo results from searchForLocksWithoutVisits and searchLocks.
	 */
	public interface LockSearchWithoutVisitsCallback {
		void onSearchFailed();
		void onSearchFinished(Vector<LockInfo> lockInfos);
	}

	/**
	 * Scan that turns found locks into Visit records, picking the LE or classic searcher the same
	 * way as the other entry points.
	 */
	public void searchForLocks(final Context context, final LockSearchCallback lockSearchCallback, final Session session) {
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			searchlocksWithBle(context, lockSearchCallback, session);
		} else {
			searchlocks(context, lockSearchCallback, session);
		}
	}
	private void searchlocksWithBle(final Context context,final LockSearchCallback lockSearchCallback,final Session session){
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				try {
					EventLog.add("Inside searchForLocks Thread");
					// One VisitStorage serves every onLockFound call of this search.
					final VisitStorage vs = new VisitStorage(context);
					new AndroidBluetoothLockSearcherAndBle(context, new LockSearcher.LockSearchEventListener() {

						// Filled at most once: each branch adds only while the vector is empty, so
						// the first lock that resolves to a consumer decides the result.
						Vector<Visit> visitsWithLockInfo = new Vector<Visit>();

						@Override
						public void onLockFound(BluetoothDeviceInfo info) {
							String address = info.getAddress();
							address = address.toUpperCase();
							if (address.startsWith(BT_TAG) || address.startsWith(LOCK_ID)) {
								EventLog.add("Found lock: " + address);

								LockInfo li = null;
								try {
									EventLog.add("Trying to find lock in db");
									// Looks the lock up in the local store by its upper-cased
									// address; any exception leaves li null, which sends the
									// lookup to the planned activities instead.
									LockInfoStorage lis = new LockInfoStorage(context);
									li = LockInfoStorage.getLockInfoFromCursor(lis.getLockInfoByAddress(address));
								} catch (Exception e) {
									EventLog.add("Error while trying to retrieve lock: " + e.getMessage());
									EventLog.add("Stacktrace: " + e.getStackTrace().toString());
								}
								if (li == null) {
									EventLog.add("No lock found in db");
									try {
										// Fallback: search the session's planned visits for one
										// whose consumer owns a lock with this address.
										Vector<PersonnelActivity> plannedActivities = session.getVisitHandler().getPlannedActivities();
										if (plannedActivities != null && plannedActivities.size() > 0) {
											for (PersonnelActivity pa : plannedActivities) {
												if (pa instanceof Visit) {
													Visit v = (Visit) pa;
													if (v.consumer != null && v.consumer.locks != null) {
														int size = v.consumer.locks.size();
														if (v.consumer.locks.size() > 0) {
															for (int i = 0; i < size; i++) {
																LockInfo lock = v.consumer.locks.get(i);
																if (lock.address.equals(address)) {
																	// Stored visits for the consumer are used first; if
																	// that still leaves the vector empty, the planned
																	// visit itself is added. Example: with consumer A's
																	// visits already collected, a later lock belonging
																	// to B adds nothing.
																	if (visitsWithLockInfo.isEmpty()) {
																		visitsWithLockInfo.addAll(vs.getVisitsForConsumer(v.consumer));
																	}
																	if (visitsWithLockInfo.isEmpty()) {
																		visitsWithLockInfo.addElement(v);
																		EventLog.add("Adding visit with consumer");
																	}
																	// Returns from onLockFound at the first matching
																	// consumer lock, so no other planned visit is
																	// checked for this device.
																	return;
																}
															}
														}
													}
												}
											}
										}
									} catch (Exception e) {
									}
								} else {
									ServiceConsumer sc = null;
									try {
										// Resolves the consumer who owns the stored lock; a
										// failure is logged and leaves sc null, so this device
										// adds nothing.
										sc = li.getPerson(context);
									} catch (Exception e) {
										EventLog.add("Error while trying to retrieve Consumer for Lock: " + e.getMessage());
										EventLog.add("Stacktrace: " + e.getStackTrace().toString());
									}

									if (sc != null) {
										// Attaches the found lock to the consumer so the Visit
										// built below carries it.
										sc.addLock(li);

										// Placeholder Visit holding only the consumer; it is
										// returned only when the store has no visits for that
										// consumer.
										Visit v = new Visit();
										v.consumer = sc;
										if (visitsWithLockInfo.isEmpty()) {
											visitsWithLockInfo.addAll(vs.getVisitsForConsumer(v.consumer));
										}
										if (visitsWithLockInfo.isEmpty()) {
											visitsWithLockInfo.addElement(v);
											EventLog.add("Adding visit with consumer");
										}
									} else {
										EventLog.add("No consumer for this lock found");
									}
								}
							} else {
								EventLog.add("Found another device: " + address);
							}
						}

						@Override
						public void onSearchCompleted() {
							Log.debug("OnSearchCompleted()");
							lockSearchCallback.onSearchFinished(visitsWithLockInfo);
							Looper.myLooper().quit();
						}

						@Override
						public void onSearchFailed(int errorCode) {
							Log.debug("Search failed: " + errorCode);
							lockSearchCallback.onSearchFailed();
							Looper.myLooper().quit();

						}

						@Override
						public void onLogEvent(String logMsg) {
							Log.debug(logMsg);
						}
					}).searchForLocks(15000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.loop();
			}
		});
		t.setPriority(1);
		t.start();

	}
	/**
	 * Classic Bluetooth counterpart of searchlocksWithBle, with the same lookup order: local lock
	 * store first, planned activities second.
	 */
	private void searchlocks(final Context context,final LockSearchCallback lockSearchCallback,final Session session){
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				try {
					EventLog.add("Inside searchForLocks Thread");
					final VisitStorage vs = new VisitStorage(context);
					new AndroidBluetoothLockSearcher(context, new LockSearcher.LockSearchEventListener() {

						Vector<Visit> visitsWithLockInfo = new Vector<Visit>();

						@Override
						public void onLockFound(BluetoothDeviceInfo info) {
							String address = info.getAddress();
							address = address.toUpperCase();
							if (address.startsWith(BT_TAG) || address.startsWith(LOCK_ID)) {
								EventLog.add("Found lock: " + address);

								LockInfo li = null;
								try {
									EventLog.add("Trying to find lock in db");
									LockInfoStorage lis = new LockInfoStorage(context);
									li = LockInfoStorage.getLockInfoFromCursor(lis.getLockInfoByAddress(address));
								} catch (Exception e) {
									EventLog.add("Error while trying to retrieve lock: " + e.getMessage());
									EventLog.add("Stacktrace: " + e.getStackTrace().toString());
								}
								if (li == null) {
									EventLog.add("No lock found in db");
									try {
										Vector<PersonnelActivity> plannedActivities = session.getVisitHandler().getPlannedActivities();
										if (plannedActivities != null && plannedActivities.size() > 0) {
											for (PersonnelActivity pa : plannedActivities) {
												if (pa instanceof Visit) {
													Visit v = (Visit) pa;
													if (v.consumer != null && v.consumer.locks != null) {
														int size = v.consumer.locks.size();
														if (v.consumer.locks.size() > 0) {
															for (int i = 0; i < size; i++) {
																LockInfo lock = v.consumer.locks.get(i);
																if (lock.address.equals(address)) {
																	if (visitsWithLockInfo.isEmpty()) {
																		visitsWithLockInfo.addAll(vs.getVisitsForConsumer(v.consumer));
																	}
																	if (visitsWithLockInfo.isEmpty()) {
																		visitsWithLockInfo.addElement(v);
																		EventLog.add("Adding visit with consumer");
																	}
																	return;
																}
															}
														}
													}
												}
											}
										}
									} catch (Exception e) {
									}
								} else {
									ServiceConsumer sc = null;
									try {
										sc = li.getPerson(context);
									} catch (Exception e) {
										EventLog.add("Error while trying to retrieve Consumer for Lock: " + e.getMessage());
										EventLog.add("Stacktrace: " + e.getStackTrace().toString());
									}

									if (sc != null) {
										sc.addLock(li);

										Visit v = new Visit();
										v.consumer = sc;
										if (visitsWithLockInfo.isEmpty()) {
											visitsWithLockInfo.addAll(vs.getVisitsForConsumer(v.consumer));
										}
										if (visitsWithLockInfo.isEmpty()) {
											visitsWithLockInfo.addElement(v);
											EventLog.add("Adding visit with consumer");
										}
									} else {
										EventLog.add("No consumer for this lock found");
									}
								}
							} else {
								EventLog.add("Found another device: " + address);
							}
						}

						@Override
						public void onSearchCompleted() {
							Log.debug("OnSearchCompleted()");
							lockSearchCallback.onSearchFinished(visitsWithLockInfo);
							Looper.myLooper().quit();
						}

						@Override
						public void onSearchFailed(int errorCode) {
							Log.debug("Search failed: " + errorCode);
							lockSearchCallback.onSearchFailed();
							Looper.myLooper().quit();

						}

						@Override
						public void onLogEvent(String logMsg) {
							Log.debug(logMsg);
						}
					}).searchForLocks(15000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.loop();
			}
		});
		t.setPriority(1);
		t.start();

	}
	/**
	 * The session argument is not used; the tag scan always runs with the classic searcher.
	 */
	public void searchForTag(final Context context, final LockSearchCallback lockSearchCallback, final Session session) {
		searchTag(context, lockSearchCallback);
	}

	private void searchTag(final Context context, final LockSearchCallback lockSearchCallback) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				// The callbacks may run on the main thread, so they quit this thread's Looper by name.
				final Looper searchLooper = Looper.myLooper();
				try {
					EventLog.add("Inside searchForLocks Thread");
					new AndroidBluetoothLockSearcher(context, new LockSearcher.LockSearchEventListener() {

						Vector<Visit> visitsWithLockInfo = new Vector<Visit>();

						@Override
						public void onLockFound(BluetoothDeviceInfo info) {
							String address = info.getAddress();

							// Unlike the lock searches, the address is not upper-cased before this
							// prefix check.
							if (address.startsWith("00:A0:96")) {

								// getTrimmedAddress leaves NUL padding at the end, which trim
								// removes. Example: "00:A0:96:12:34:56" (17 chars, 5 colons)
								// becomes "00a096123456".
								mBTdeviceAddress = getTrimmedAddress(address).trim().toLowerCase();

								mBTdeviceBatteryStatus = info.getBatterySatus();

								BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
								// Discovery is cancelled as soon as a matching tag is seen, which
								// keeps the stored address and battery status from that report.
								bta.cancelDiscovery();
							} else {
								EventLog.add("Found another device: " + address);
							}
						}

						@Override
						public void onSearchCompleted() {
							Log.debug("OnSearchCompleted()");
							// visitsWithLockInfo is never filled in this listener, so callers get
							// an empty vector and read the tag through getBTAddress and
							// getBTBatteryStatus.
							lockSearchCallback.onSearchFinished(visitsWithLockInfo);
							searchLooper.quit();
						}

						@Override
						public void onSearchFailed(int errorCode) {
							Log.debug("Search failed: " + errorCode);
							lockSearchCallback.onSearchFailed();
							searchLooper.quit();
						}

						@Override
						public void onLogEvent(String logMsg) {
							Log.debug(logMsg);
						}
					}).searchForLocks(15000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.loop();
			}
		});
		t.setPriority(1);
		t.start();

	}

	public String getBTAddress() {
		// Already lower case when stored; a null address is returned as null.
		return mBTdeviceAddress != null ? mBTdeviceAddress.toLowerCase() : mBTdeviceAddress;
	}

	public String getBTBatteryStatus() {
		return mBTdeviceBatteryStatus;
	}

	/**
	 * Copies every character except ':' to the front of a buffer that has the input's length.
	 */
	private String getTrimmedAddress(String s) {
		StringBuilder r = new StringBuilder(s.length());
		r.setLength(s.length());
		int current = 0;
		for (int i = 0; i < s.length(); i++) {
			char cur = s.charAt(i);
			if (cur != ':')
				r.setCharAt(current++, cur);
		}
		return r.toString();
	}

	/**
	 * Scan that returns only locks found in the given lockInfos, choosing the LE or classic
	 * searcher by feature support.
	 */
	public void searchLocks(final Context context, final LockSearchWithoutVisitsCallback lockSearchCallback,
			final Vector<LockInfo> lockInfos) {
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			searchlocksWithBle(context, lockSearchCallback, lockInfos);
		} else {
			searchlocks(context, lockSearchCallback, lockInfos);

		}
	}

	private void searchlocksWithBle(final Context context, final LockSearchWithoutVisitsCallback lockSearchCallback,
			final Vector<LockInfo> lockInfos) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				// The callbacks may run on the main thread, so they quit this thread's Looper by name.
				final Looper searchLooper = Looper.myLooper();
				try {

					new AndroidBluetoothLockSearcherAndBle(context, new LockSearcher.LockSearchEventListener() {

						Vector<LockInfo> lockList = new Vector<LockInfo>();
						// The adapter is fetched once per listener and is used only to cancel
						// discovery on a match.
						BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

						@Override
						public void onLockFound(BluetoothDeviceInfo info) {
							String address = info.getAddress();
							address = address.toUpperCase();
							LockInfo lockInfo = null;
							if (address.startsWith(BT_TAG) || address.startsWith(LOCK_ID)) {

								// With null or empty lockInfos nothing can match, so the search
								// completes with an empty list.
								if (lockInfos != null && lockInfos.size() > 0) {

									for (int i = 0; i < lockInfos.size(); i++) {
										if (lockInfos.elementAt(i).address.equals(address)) {
											// Discovery is cancelled at the first device that
											// matches an entry in lockInfos.
											btAdapter.cancelDiscovery();
											lockInfo = lockInfos.elementAt(i);
											break;
										}
									}
								}
							} else {
								EventLog.add("Found another device: " + address);
							}
							// Adds the matched entry from lockInfos, not a new object, and only if
							// its address starts with LOCK_ID; the same entry reported twice is
							// added once, because contains relies on equals.
							if (!lockList.contains(lockInfo) && lockInfo != null && !TextUtils.isEmpty(lockInfo.address) && lockInfo.address.startsWith(LOCK_ID)) {
								lockList.add(lockInfo);
							}

						}

						@Override
						public void onSearchCompleted() {
							Log.debug("OnSearchCompleted()");
							EventLog.add("locklist size =" + lockList.size());
							for (int i = 0; i < lockList.size(); i++) {
								EventLog.add("lock afssf is " + i + lockList.elementAt(i));
							}
							// A copy is passed out, so clearing the list on the next line does not
							// empty the vector a caller keeps.
							lockSearchCallback.onSearchFinished(new Vector<LockInfo>(lockList));
							// After the copy is handed out, the listener's list is emptied.
							lockList.removeAllElements();
							searchLooper.quit();
						}

						@Override
						public void onSearchFailed(int errorCode) {
							Log.debug("Search failed: " + errorCode);
							lockSearchCallback.onSearchFailed();
							searchLooper.quit();
						}

						@Override
						public void onLogEvent(String logMsg) {
							Log.debug(logMsg);
						}
					}).searchForLocks(15000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.loop();
			}
		});
		t.setPriority(1);
		t.start();

	}
	/**
	 * Classic Bluetooth counterpart of the lockInfos-matching BLE search, with the same clearing
	 * behaviour, and it quits its Looper when the search ends.
	 */
	private void searchlocks(final Context context, final LockSearchWithoutVisitsCallback lockSearchCallback,
			final Vector<LockInfo> lockInfos){
		// Same thread setup as the LE variant: prepare a Looper, start the search, then loop until
		// a callback quits.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				// The callbacks may run on the main thread, so they quit this thread's Looper by name.
				final Looper searchLooper = Looper.myLooper();
				try {

					new AndroidBluetoothLockSearcher(context, new LockSearcher.LockSearchEventListener() {

						Vector<LockInfo> lockList = new Vector<LockInfo>();
						BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

						@Override
						public void onLockFound(BluetoothDeviceInfo info) {

							String address = info.getAddress();
							address = address.toUpperCase();
							LockInfo lockInfo = null;
							if (address.startsWith(BT_TAG) || address.startsWith(LOCK_ID)) {


								if (lockInfos != null && lockInfos.size() > 0) {

									// Linear scan by exact address; the first match wins if
									// lockInfos holds duplicates.
									for (int i = 0; i < lockInfos.size(); i++) {
										if (lockInfos.elementAt(i).address.equals(address)) {
											btAdapter.cancelDiscovery();
											lockInfo = lockInfos.elementAt(i);
											break;
										}
									}
								}

							} else {
								EventLog.add("Found another device: " + address);
							}
							// Same final filter as the LE variant: a non-null match whose address
							// starts with LOCK_ID, added once.
							if (!lockList.contains(lockInfo) && lockInfo != null && !TextUtils.isEmpty(lockInfo.address) && lockInfo.address.startsWith(LOCK_ID)) {
								lockList.add(lockInfo);
							}

						}

						@Override
						public void onSearchCompleted() {
							Log.debug("OnSearchCompleted()");
							EventLog.add("locklist size =" + lockList.size());
							for (int i = 0; i < lockList.size(); i++) {
								EventLog.add("lock afssf is " + i + lockList.elementAt(i));
							}
							// Passes a copy, so clearing lockList on the next line leaves the
							// caller's vector intact.
							lockSearchCallback.onSearchFinished(new Vector<LockInfo>(lockList));
							lockList.removeAllElements();
							searchLooper.quit();
						}

						@Override
						public void onSearchFailed(int errorCode) {
							Log.debug("Search failed: " + errorCode);
							lockSearchCallback.onSearchFailed();
							searchLooper.quit();
						}

						@Override
						public void onLogEvent(String logMsg) {
							Log.debug(logMsg);
						}
					}).searchForLocks(15000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Looper.loop();
			}
		});
		t.setPriority(1);
		t.start();

	}
}
