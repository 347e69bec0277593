/*
 * Works out which lock firmware and per-lock firmware signature files the app still needs, asks
 * the server for the missing ones and then purges stored files that are no longer needed. update()
 * drives it: one pass over every stored lock compares recommended and installed versions part by
 * part and fills two "needed" lists plus two request lists. The requests are sent as batched
 * MultiListRequests through the session's Dm80 facade. The purge then reads the same needed lists,
 * so the pass must run first.
 */
package se.jalrizo.mobile.lock;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.dm80.ListRequest;
import se.evvitor.sttmobile.dm80.MultiListRequest;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import se.jalrizo.mobile.commonlock.FirmwareVersion;

public class LockFirmwareStorageUpdater {

	/**
	 * Recommended version strings of every lock with a pending upgrade. They are kept even when
	 * already stored, so the purge does not remove them.
	 */
	private ArrayList<String> firmwareNeededList = new ArrayList<String>();
	/**
	 * Signature keys in the form "<version>_<address without colons>". For example, address
	 * "AA:BB:CC" and version V give "V_AABBCC". The contains() check keeps each key once.
	 */
	private ArrayList<String> firmwareSignatureNeededList = new ArrayList<String>();
	private Session session;
	private Context mCtx;
	private boolean debuggapp = false;
	
	//max amount of files per request
	private final int MAX_FW_REQUESTS = 10;
	/**
	 * Upper bound on signature requests sent in one MultiListRequest. Entries past this bound are
	 * not sent in this run.
	 */
	private final int MAX_SIG_REQUESTS = 250;

	public LockFirmwareStorageUpdater(Session session, Context ctx) {
		this.session = session;
		this.mCtx = ctx;
	}

	public void update() {
		LockFirmwareRecordStoreStorage fwStorage = new LockFirmwareRecordStoreStorage();

		// Must run before both deletes, because they keep only what this pass put into the needed
		// lists.
		upgradeToFirmwareVersion(fwStorage); //Request firmware and firmware signatures
		fwStorage.deleteUnneededFirmware(firmwareNeededList); //Purge exess firmwares
		fwStorage.deleteUnneededSignatures(firmwareSignatureNeededList);//Purge all signature not needed
	}


	//Loops through all locks whose recommended version differs from the installed version
	//and creates requests for firmware and signature files that are not stored yet
	private void upgradeToFirmwareVersion(LockFirmwareRecordStoreStorage fwStorage) {

		// Stored files are kept, so only needed firmware and signatures not yet stored are
		// requested on each run.
		LockInfoStorage lisfull = new LockInfoStorage(mCtx);

		// The cursor is closed in the finally block at the end of the method, even after a
		// failure.
		Cursor lockInfoFullCursor = lisfull.getLockInfoAllLocks();
		ArrayList<ListRequest> signatureRequests = new ArrayList<ListRequest>();
		ArrayList<ListRequest> firmwareRequests = new ArrayList<ListRequest>();

		try {
			EventLog.add("Found " + lockInfoFullCursor.getCount() + " locks");

			if (lockInfoFullCursor.getCount() > 0) {
				lockInfoFullCursor.moveToFirst();
				do {
					String addr  = null;
					String installedVersions = null;
					String recommededVersions = null;
					// Column errors are caught per lock, so one bad row leaves its strings null
					// and the loop goes on to the next lock.
					try {
						addr = lockInfoFullCursor.getString(
								lockInfoFullCursor.getColumnIndexOrThrow(
										"address"));
						installedVersions = lockInfoFullCursor.getString(
								lockInfoFullCursor.getColumnIndexOrThrow(
										"installed_version"));
						if(debuggapp)
						{
							recommededVersions = "H1793_S1793_NEC1.1.8_BC1.2.0";
							lisfull.updateRecomendedVersion(addr, recommededVersions);
						}
						else
						{
							recommededVersions = lockInfoFullCursor.getString(
									lockInfoFullCursor.getColumnIndexOrThrow(
											"recommended_version"
											));
							EventLog.add("recommededVersions:" + recommededVersions);
						}
					} catch(Exception e) { e.printStackTrace(); }


					// Locks without a recommended version, or already on exactly that version
					// string, are skipped entirely.
					if(TextUtils.isEmpty(recommededVersions) == false)
					{

						if(recommededVersions.equals(installedVersions) == false)
						{

							FirmwareVersion[] recommededVersionMultipleinOne = FirmwareVersion.parseMultiple(recommededVersions);
							FirmwareVersion[] installedVersionMultipleinOne = null;
							if(TextUtils.isEmpty(installedVersions) == false)
							{
								installedVersionMultipleinOne = FirmwareVersion.parseMultiple(installedVersions);
							}
							// Parts are compared by index. If recommended parses to [A, B] and
							// installed to [A, C], part 0 matches and is skipped, and only B is
							// requested.
							for(int i = 0; i < recommededVersionMultipleinOne.length; i++)
							{
								String recommendedVersion = recommededVersionMultipleinOne[i].toString();
								String installedVersion = "";
								if(installedVersionMultipleinOne != null && i < installedVersionMultipleinOne.length)
								{
									// Parts missing from the installed string count as not
									// installed.
									installedVersion = installedVersionMultipleinOne[i].toString();
								}
								EventLog.add("LockFirmwareStorageUpdater: Version file "+ (i+1) + " of " + recommededVersionMultipleinOne.length + ": " + recommendedVersion);
								firmwareNeededList.add(recommendedVersion);

								if(recommendedVersion != null && !recommendedVersion.equals(installedVersion))
								{
									EventLog.add("LockFirmwareStorageUpdater: firmwareNeededList.add(" + recommendedVersion +")");
									// A firmware file is requested only if it is not stored yet.
									if(!fwStorage.checkIfFirmwareFileExist2(FirmwareVersion.parse(recommendedVersion)))
									{
										ListRequest requset = new ListRequest("Firmware", "FirmwareVersion", recommendedVersion);
										boolean addFirmware = true;
										// The inner loop drops a request whose value is already
										// queued, so a version shared by several locks is fetched
										// once.
										if(firmwareRequests != null)
										{

											if(firmwareRequests.size() > 0)
											{
												addFirmware = true;
												for(int n = 0; n < firmwareRequests.size(); n++)
												{
													if(firmwareRequests.get(n).getValue().equals(requset.getValue()))
													{
														addFirmware = false;
														break;
													}
												}
											}
											if(addFirmware)
											{
												firmwareRequests.add(requset);
											}
										}
									}
									else
									{
										EventLog.add("Skipping firmware request for: " + recommendedVersion +". File already downloaded");
									}

									// Signatures are per device, so they need the lock address. A
									// null address means no signature entry for this version.
									if(addr != null)
									{
										String deviceAddress = addr.replaceAll("[:]", "");
										String ver = FirmwareVersion.parse(recommendedVersion) + "_" + deviceAddress;
										if(!firmwareSignatureNeededList.contains(ver))
										{
											firmwareSignatureNeededList.add(ver);
											EventLog.add("LockFirmwareStorageUpdater: firmwareSignatureNeededList.add(" + recommendedVersion +")");
											// Even a signature that is already stored gets its key
											// added to the needed list, which protects it from the
											// purge.
											if(!fwStorage.checkIfFirmwareSignatureFileExist(deviceAddress, FirmwareVersion.parse(recommendedVersion)))
											{
												signatureRequests.add(new ListRequest("FirmwareSignature", "DeviceAddress,FirmwareVersion", deviceAddress+","+recommendedVersion));
											}
										}
									}
									else
									{
										EventLog.add("Skipping firmwareSignature request for: " + addr+ " with version: "+ recommendedVersion +". File already downloaded");
									}
								}
							}
						}
					}

				} while(lockInfoFullCursor.moveToNext());
			}

			if(firmwareRequests != null && firmwareRequests.size() > 0)
			{
				int size = firmwareRequests.size();
				// Only the first MAX_FW_REQUESTS queued firmware requests go into the batch.
				if(size > MAX_FW_REQUESTS) size = MAX_FW_REQUESTS;
				ListRequest[] listRequests = new ListRequest[size];
				for(int k = 0; k < size; k++)
				{
					listRequests[k] = firmwareRequests.get(k);
				}

				MultiListRequest multirequest = new MultiListRequest(listRequests);
				EventLog.add("Sending firmware request");
				session.getDm80Facade().send(multirequest);
			}

			if(signatureRequests != null && signatureRequests.size() > 0)
			{

				int size = signatureRequests.size();
				if(size > MAX_SIG_REQUESTS) size = MAX_SIG_REQUESTS;
				ListRequest[] listRequests = new ListRequest[size];
				for(int m = 0; m < listRequests.length; m++)
				{
					listRequests[m] = signatureRequests.get(m);
				}

				MultiListRequest multirequest = new MultiListRequest(listRequests);
				EventLog.add("Sending firmwareSignature request");
				session.getDm80Facade().send(multirequest);
			}

		} catch (Exception e) {
			// Any failure while reading locks or sending is only logged. Requests not yet sent are
			// lost for this run, but the needed lists filled so far still drive the purge.
			EventLog.add("Signature create error: " + e.toString());
		} finally {
			if(lockInfoFullCursor != null)
			{
				lockInfoFullCursor.close();
			}
		}
	}

	public void onSuccessfulUpdate(LockFirmwareStorage fwStorage) {

	}

}
