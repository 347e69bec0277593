/*
 * Serializable lock record: address, authentication key, type codes, battery and firmware data,
 * owner and validity dates. reparseDeviceType must run after legacyDeviceType and installationType
 * are set, to fill deviceType from them. getPerson looks up the linked consumer through
 * PersonInfoStorage by serverID. isUpgradeRecommended compares installedVersion with
 * recommendedVersion, as whole strings or as parsed FirmwareVersion lists.
 */
package se.evvitor.sttmobile.data;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.jalrizo.mobile.commonlock.FirmwareVersion;

public class LockInfo implements Serializable
{
	private static final long	serialVersionUID			= -7109382449546547384L;
	public static final int		RESULT_OK					= 1;
	public static final int		RESULT_INVALID_KEY			= 0;
	public static final int		RESULT_INVALID_SECRET		= 2;
	public static final int		GATE_LOCK					= 2;
	public static final int		NORMAL_LOCK					= 1;
	public static final int		BLE_LOCK					= 3;
	public static final int		BLE_LOCK_MED				= 8;

	public static final int		VIBRATE_TIME				= 600;
	/**
	 * Evaluates to {0, 300, 100, 300} milliseconds.
	 */
	public static final long[]	VIBRATE_PATTERN				= { 0, VIBRATE_TIME / 2, VIBRATE_TIME / 6, VIBRATE_TIME / 2 };

	public String				address						= "";									// mac address
	public String				key							= "";									// key used for authenticating
	public String				deviceName					= "";

	public int					legacyDeviceType;
	public int					deviceType					= -1;
	public String				locationKey					= "";
	public String				batteryStatus				= "";
	public int					installationType			= -1;
	
	public String				installedVersion			= "";
	public String				recommendedVersion			= "";
	public String				owner						= "";
	public int					batteryLevel				= -1;
	public int					batteryHealth				= -1;
	public int					lockHoldTime				= -1;
	public String				serverID					= "";
	public String				description					= "";
	public String				serialNumber				= "";
	
	public long					personId;
	
	/**
	 * Database index id
	 */
	public int					_id;
	
	public int					checksumVersion;
	public Date					validFrom;
	public Date					validUntil;
	
	public LockInfo()
	{
	}
	
	public LockInfo(String address, String key, int id, long personID, String serverID, int type, String serialNumber, int lockHoldTime)
	{
		this.address = address;
		this.key = key;
		this._id = id;
		personId = personID;
		locationKey = "";
		batteryStatus = "";
		this.serverID = serverID;
		legacyDeviceType = type;
		this.serialNumber = serialNumber;
		this.lockHoldTime = lockHoldTime;
	}
	
	/**
	 * Derives deviceType and legacyDeviceType from each other, depending on
	 * whether an installation type is known.
	 */
	public void reparseDeviceType()
	{
		// With a known installation type, the incoming legacyDeviceType is the new device code.
		// Because it is overwritten here, calling this twice loses the code. For example, legacy 8
		// first gives deviceType 8 and legacy BLE_LOCK (3), then deviceType 3 and legacy
		// NORMAL_LOCK.
		if (installationType != -1)
		{
			// new model
			deviceType = legacyDeviceType;
			// Collapses the new codes: 1, 3 and 4 become NORMAL_LOCK, 2 becomes GATE_LOCK, 5 to 9
			// become BLE_LOCK, and any other value becomes NORMAL_LOCK.
			switch (legacyDeviceType)
			{
				case 1:
				case 3:
				case 4:
					legacyDeviceType = LockInfo.NORMAL_LOCK;
					break;
				case 2:
					legacyDeviceType = LockInfo.GATE_LOCK;
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					legacyDeviceType = LockInfo.BLE_LOCK;
					break;
				default:
					legacyDeviceType = LockInfo.NORMAL_LOCK;
			}
		}
		else
		{
			// old model
			switch (legacyDeviceType)
			{
				// The old model leaves legacyDeviceType alone and maps 1 to 1, 2 to 2 and 3 to
				// device code 5; anything else becomes NORMAL_LOCK.
				case 1:
					deviceType = LockInfo.NORMAL_LOCK;
					break;
				case 2:
					deviceType = LockInfo.GATE_LOCK;
					break;
				case 3:
					deviceType = 5;
					break;
				default:
					deviceType = LockInfo.NORMAL_LOCK;
					break;
			}
		}
	}
	
	
	public ServiceConsumer getPerson(Context context)
	{
		PersonInfoStorage pis = new PersonInfoStorage(context);
		Cursor c = pis.getPersonInfoCursorByServerId(serverID);
		// The consumer is read before the cursor closes on the next line.
		ServiceConsumer sc = PersonInfoStorage.getPersonInfoFromCursor(c);
		c.close();
		return sc;
	}

	/**
	 * Returns true if an update is recommended. May use String comparison or FirmwareVersion comparison, depending on FV:s presence in Strings
	 * @return boolean
	 */
	public boolean isUpgradeRecommended()
	{
		boolean verdict = false;
		if (TextUtils.isEmpty(recommendedVersion))
		{
			verdict = false;
		} else {			
			// A null installedVersion leaves the verdict false, and any text difference makes it
			// true.
			if (installedVersion != null && (! recommendedVersion.equals(installedVersion)) ) {
				verdict = true;
			}
			// Compare the individual firmware versions instead of the whole string
			String asyncString = "BC1.0.0";
			// Only for installed strings containing this marker is the string verdict refined.
			// Each recommended version whose target is not 2 must appear among the installed ones.
			// The first missing one gives true; a found one gives false. If every entry has target
			// 2, the verdict stays true.
			if (verdict && installedVersion.contains(asyncString)) 
			{
				FirmwareVersion[] versions_recommended = getRecommendedVersions();
				Vector installedVersions = getInstalledVersions();
				int i = 0;
				while ( i < versions_recommended.length)
				{
					if ( versions_recommended [i].getTarget() != 2) 
					{
						// Vector.contains matches through FirmwareVersion's equals.
						if (! installedVersions.contains(versions_recommended[i]))
						{
							verdict = true;
							break;
						}
						else
						{
							verdict = false;
						}
					}
					i++;
				}
				
			}
					
		}
		
		return verdict;
	}
	
	public FirmwareVersion[] getRecommendedVersions()
	{
		return FirmwareVersion.parseMultiple(recommendedVersion);
	}

	public Vector getInstalledVersions()
	{
		Vector installedVersions = new Vector();
		// An empty or null installedVersion yields an empty Vector.
		if(! TextUtils.isEmpty(installedVersion)) 
		{
			FirmwareVersion[] array = FirmwareVersion.parseMultiple(installedVersion);
			for (int i = 0; i < array.length; i++) {
				installedVersions.addElement(array[i]);
			}
		}
		return installedVersions;
	}
}
