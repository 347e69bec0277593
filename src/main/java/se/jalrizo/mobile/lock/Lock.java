/*
 * Represents one lock as a serializable record: its address, key, validity window, device type,
 * firmware strings and battery readings. Lock actions (lock, unlock, read or write configuration,
 * firmware upgrade) each run on their own worker thread. That thread opens a connection through
 * SttLockConnector, runs commands on it, stores the results in this object's transient fields,
 * closes the connection, and reports through a callback on the same worker thread. Register,
 * uninstall and key lookup go to the server as Post or ListRequest objects sent through the
 * session's Dm80 facade. Their XML payloads are built from the current field values at send time.
 */
package se.jalrizo.mobile.lock;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.ble.data.BleConfigurationValues;
import se.evvitor.sttmobile.ble.data.GenericValues;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.LockMessage;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.dm80.ListRequest;
import se.evvitor.sttmobile.dm80.Post;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.LockInfoStorage;
import net.iharder.Base64;
import se.evvitor.sttmobile.util.CalendarUtil;
import se.evvitor.sttmobile.util.XmlWriter;
import se.jalrizo.mobile.commonlock.ExtendedLockConfiguration;
import se.jalrizo.mobile.commonlock.Firmware;
import se.jalrizo.mobile.commonlock.FirmwareReader;
import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.commonlock.LockConfiguration;
import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LockConnector;
import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.commonlock.LockFirmwareVersion;
import se.jalrizo.mobile.commonlock.LogEntry;
import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.lock.commands.BaseCommand;
import se.jalrizo.mobile.lock.commands.GetConfigurationCommand;
import se.jalrizo.mobile.lock.commands.GetExtendedConfigurationCommand;
import se.jalrizo.mobile.lock.commands.GetFirmwareversionCommand;
import se.jalrizo.mobile.lock.commands.GetLogCommand;
import se.jalrizo.mobile.lock.commands.LockCommand;
import se.jalrizo.mobile.lock.commands.LoginCommand;
import se.jalrizo.mobile.lock.commands.SetConfigurationCommand;
import se.jalrizo.mobile.lock.commands.SetExtendedConfigurationCommand;
import se.jalrizo.mobile.lock.commands.UnlockCommand;
import se.jalrizo.mobile.lock.commands.UpgradeFirmwareCommand;
import se.jalrizo.mobile.lock.commands.UpgradeTestCommand;
import se.jalrizo.mobile.lock.util.Log;

public class Lock implements Serializable {
	private static final long serialVersionUID = -3949992745252503079L;

	/**
	 * Codes passed to onFailure by the server-side operations: 0 for registration, 1 for
	 * uninstall, 2 for key lookup. Lock-side operations instead pass a LockException code, -1 or
	 * -2.
	 */
	public static final int LOCK_ERROR_FAILED_REGISTER = 0;
	public static final int LOCK_ERROR_FAILED_UNINSTALL = 1;
	public static final int LOCK_ERROR_FAILED_GET_KEY = 2;

	/**
	 * Both validity bounds default to null, so a lock built from an address alone has an open
	 * window in the TBDN.
	 */
	private static final Date defaultFromTime = null;
	private static final Date defaultToDateTime = null;
	/**
	 * Shared default key array. hasLockKey compares against this exact reference, so only a lock
	 * still holding this instance counts as having no key.
	 */
	public static final byte[] emptyLockKey = new byte[16];

	public Date fromDateTime = defaultFromTime;
	public Date toDateTimeExclusive = defaultToDateTime;
	/**
	 * Starts as the shared emptyLockKey reference. It is replaced only when a non-empty key string
	 * is decoded in the LockInfo constructor.
	 */
	public byte[] lockKeyCode = emptyLockKey;
	/**
	 * -1 marks a battery value not yet read. The battery level and health are filled only by the
	 * constructors.
	 */
	private int batteryLevel = -1;
	private int batteryHealth = -1;
	public int installationType = -1;
	public String description = "";
	public int lockHoldTime = -1;

	/**
	 * Transient flags are not serialized, so after deserialization they read false until a lock
	 * command sets them again.
	 */
	private transient boolean badBatteryStatus = false;
	private transient boolean lowBatteryStatus = false;


	public String lockAddress;
	private int deviceType;
	public String deviceName;
	public String locationKey;
	/**
	 * Transient, so a deserialized Lock always reports false until markAsSavedInTes is called.
	 */
	private transient boolean isSavedInTes;
	public String installedVersion;
	public String recommendedVersion;
	private int checksumVersion;
	public String serialNumber;
	/**
	 * Holds the raw device type from LockInfo. It is what isMedLock (8) and isAceGate (9) test,
	 * while deviceType holds the legacy or mapped value.
	 */
	public int temporaryDeviceType;

	/**
	 * Lock-reported configuration and versions, filled by requestConfiguration and
	 * saveConfiguration. They are null until one of those succeeds.
	 */
	private transient LockConfiguration lockConfig;
	private transient ExtendedLockConfiguration extendedlockConfig;
	private transient LockFirmwareVersion lockFirmwareVersion;
	private transient GenericValues bleGenericValues;

	private transient FirmwareVersion[] recommendedVersions;
	private transient Vector installedVersions;
	/**
	 * Kept in a field only while upgrade runs, so cancelUpgrade on another thread can reach the
	 * running command.
	 */
	private transient UpgradeFirmwareCommand upgradeCmd;

	private transient UpgradeTestCommand mUpgradeTestCommand;
	private transient int lastBatteryStatus;

	/**
	 * Field-by-field copy that shares the Date and key array references with the source.
	 * Description and all transient state (configs, battery flags) are not copied and start at
	 * their defaults.
	 */
	public Lock(Lock other) {
		this.deviceName = other.deviceName;
		this.deviceType = other.deviceType;
		this.locationKey = other.locationKey;
		fromDateTime = other.fromDateTime;
		toDateTimeExclusive = other.toDateTimeExclusive;
		lockAddress = other.lockAddress;
		lockKeyCode = other.lockKeyCode;
		// Derived from the source key rather than copied from other.isSavedInTes.
		isSavedInTes = (other.lockKeyCode != null);
		installedVersion = other.installedVersion;
		recommendedVersion = other.recommendedVersion;
		checksumVersion = other.checksumVersion;
		batteryLevel = other.batteryLevel;
		batteryHealth = other.batteryHealth;
		serialNumber = other.serialNumber;
		lockHoldTime = other.lockHoldTime;
		installationType = other.installationType;
		temporaryDeviceType = other.temporaryDeviceType;
	}

	/**
	 * Builds a lock from a stored or server LockInfo. deviceType takes the legacy type and
	 * temporaryDeviceType takes the raw type.
	 */
	public Lock(LockInfo li) {

		this.deviceName = li.deviceName;
		this.deviceType = li.legacyDeviceType;
		this.locationKey = li.locationKey;

		fromDateTime = li.validFrom;
		toDateTimeExclusive = li.validUntil;
		this.lockAddress = li.address;

		try {
			// An empty or null key string keeps the emptyLockKey default. A decode failure is
			// logged and also leaves the default in place.
			if (!TextUtils.isEmpty(li.key)) {
				lockKeyCode = Base64.decode(li.key);
			}
		} catch (IOException e) {
			EventLog.add("Lock(): Invalid lock key code");
			e.printStackTrace();
		} catch (NullPointerException e) {
			EventLog.add("Lock(): key is null");
			e.printStackTrace();
		}
		isSavedInTes = (lockKeyCode != null);
		installedVersion = li.installedVersion;
		recommendedVersion = li.recommendedVersion;
		checksumVersion = li.checksumVersion;
		batteryLevel = li.batteryLevel;
		batteryHealth = li.batteryHealth;
		serialNumber = li.serialNumber;
		lockHoldTime = li.lockHoldTime;
		installationType = li.installationType;
		temporaryDeviceType = li.deviceType;
	}

	public Lock(String lockAddress) {
		this.lockAddress = lockAddress;
	}

	public Lock(String deviceAddress, int deviceType) {
		this.lockAddress = deviceAddress;
		this.deviceType = deviceType;
	}

	public Date getFromDateTime() {
		return fromDateTime;
	}

	public void setFromDateTime(Date fromDateTime) {
		this.fromDateTime = fromDateTime;
	}

	public Date getToDateTimeExclusive() {
		return toDateTimeExclusive;
	}

	public void setToDateTimeExclusive(Date toDateTimeExclusive) {
		this.toDateTimeExclusive = toDateTimeExclusive;
	}

	public boolean isMedLock() {
		return temporaryDeviceType == 8;
	}

	/**
	 * Creates a new TBDN from the current fields on every call. Worker threads that take it once
	 * use the values as they were at that moment.
	 */
	public TBDN tbdn() {
		return new TBDN(fromDateTime, toDateTimeExclusive, lockAddress, lockKeyCode);
	}

	public String locationKey() {
		return locationKey;
	}
	public int lastBatteryStatus() {
		return lastBatteryStatus;
	}

	public void setLowBatteryStatus(boolean status) {
		lowBatteryStatus = status;
	}

	public boolean isLowBattery() {
		return lowBatteryStatus;
	}

	public void setBadBatteryStatus(boolean status) {
		badBatteryStatus = status;
	}

	public boolean isBadBattery() {
		return badBatteryStatus;
	}

	/**
	 * Maps the battery flags to a code, with bad taking precedence over low. Example: bad=true,
	 * low=true gives 2, low only gives 1, neither gives 0. Device type 2 always yields 0 whatever
	 * the flags say.
	 */
	private int getBatteryCode() {
		int res = 0;
		if (getDeviceType() != 2) {
			if (isBadBattery()) {
				res = 2;
			} else if (isLowBattery()) {
				res = 1;
			}
		}
		return res;
	}

	public void setBatteryStatus(int status) {
		this.lastBatteryStatus = status;
	}

	/**
	 * Used for LockCommand and UnlockCommand results. It fills battery fields from this lock's
	 * last reading before the shared send path.
	 */
	private void sendLockMessage(int event, int status, Session session) {
			LockMessage lm = new LockMessage();
			lm.batteryStatus = lastBatteryStatus();
			lm.batteryCode = getBatteryCode();
			sendLockMessage(event, status, lm, session);
	}

	/**
	 * Builds the message from values read over BLE rather than from this lock's own battery state.
	 * The warning field is set only when warnings is non-zero, leaving the LockMessage default
	 * otherwise.
	 */
	public void sendLockMessage(BleConfigurationValues value, int event, int status, Session session){

		LockMessage lm = new LockMessage();
		lm.batteryCode = value.battery_state;
		lm.batteryStatus = value.batteryVoltage_mv;
		if (value.warnings != 0){
			lm.warning = value.warnings;
		}
		lm.resultCode = value.status;
		lm.currentDraw = value.energyUsage_uAh;
		lm.temprature = value.temperature;
		sendLockMessage(event, status, lm, session);
	}

	/**
	 * Does nothing when lock messages are disabled in settings. Otherwise it stamps address,
	 * event, status, time and personnel id, then hands the message to the lock message handler.
	 */
	private void sendLockMessage(int event, int status, LockMessage lm, Session session) {
		if (session.getSettings().lockMessageEnabled) {
			// Colons are stripped from the address, e.g. "AA:BB:CC" becomes "AABBCC". A null
			// address leaves lm.lockAddress unset.
			if(lockAddress != null)
				lm.lockAddress = lockAddress.replaceAll("[:]", "");
			lm.lockEvent = event;
			lm.lockStatus = status;
			lm.time = CalendarUtil.getDateTimeString();
			lm.personnelId = session.getPersonnelId();
			session.getLockMsgHandler().sendTask(lm);
		}
	}

	public LockConfiguration lockConfiguration() {
		return lockConfig;
	}

	public void setLockConfiguration(LockConfiguration config) {
		this.lockConfig = config;
	}

	public ExtendedLockConfiguration extendedlockConfiguration() {
		return extendedlockConfig;
	}

	public void setExtendedLockConfiguration(ExtendedLockConfiguration config) {
		this.extendedlockConfig = config;
	}

	public LockFirmwareVersion lockFirmwareVersion(){
		return lockFirmwareVersion;
	}

	public void setLockFirmwareVersion(LockFirmwareVersion version){
		this.lockFirmwareVersion = version;
	}

	public GenericValues getBleGenericValues() {
		return bleGenericValues;
	}

	public void setBleGenericValues(GenericValues bleGenericValues) {
		this.bleGenericValues = bleGenericValues;
	}

	public String toString() {
		return deviceName;
	}

	public boolean hasValidTbdn(){
		return lockAddress != null;
	}
	
	public boolean hasLockKey() {
		// Reference comparison, not content comparison: a decoded key is always a different array,
		// so it counts as a key.
		return lockKeyCode != Lock.emptyLockKey;
	}

	public boolean isSavedInTes() {
		return isSavedInTes;
	}

	public void markAsUnsavedInTes() {
		isSavedInTes = false;
	}

	public void markAsSavedInTes() {
		isSavedInTes = true;
	}

	public void lock(String userName, SttLoginHelper loginHelper, boolean hasInternetConnection, Session session, LockCommandCallback lockCmdCallback) {
		BaseCommand command = new LockCommand();
		performLockOperation(command, userName, lockCmdCallback, loginHelper, hasInternetConnection, session);
	}

	public void unlock(String userName, SttLoginHelper loginHelper, boolean hasInternetConnection, Session session, LockCommandCallback lockCmdCallback) {
		BaseCommand cmd = new UnlockCommand();
		performLockOperation(cmd, userName, lockCmdCallback, loginHelper, hasInternetConnection, session);
	}

	private void performLockOperation(BaseCommand cmd, String userName, LockCommandCallback lockCmdCallback, SttLoginHelper loginHelper, boolean hasInternetConnection, Session session) {
		// Login is used only when a real key exists and the lock is marked saved. Otherwise the
		// command runs over an admin connection without a login step.
		boolean withLogin = hasLockKey() && isSavedInTes();

		performOperation(userName, cmd, lockCmdCallback, withLogin, loginHelper, hasInternetConnection? 1: 0, session);
	}
	
	/**
	 * Runs on a new thread and returns immediately. The callback's onSuccess or onFailure is
	 * invoked on that worker thread, not the caller's.
	 */
	private void performOperation(final String userName, final BaseCommand command, final LockCommandCallback lockCmdCallback, final boolean withLogin, final SttLoginHelper loginHelper, final int hasInternetConnection, final Session session) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				TBDN tbdn = tbdn();
				String cmdName = "";
				LockConnection connection = null;
				int result = 0;
				try {
					Log.debug("Performing " + cmdName +" on " + tbdn.lockAddress());
					if (withLogin) {
						// With login, the command is passed into LoginCommand and only loginCmd is
						// executed here, so the wrapped command runs as part of that execution.
						connection = SttLockConnector.getInstance().open(tbdn.lockAddress(), false);
						LoginCommand loginCmd = new LoginCommand(tbdn, loginHelper,  command, hasInternetConnection);
						loginCmd.execute(tbdn, connection);
					} else {
						// Without login, getAdminConnection first reads the configuration and then
						// the command runs on the same open connection.
						connection = getAdminConnection(tbdn);
						command.execute(tbdn, connection);
					}
					Log.debug("Succeeded.");
					// Battery status is copied from the command on success and on every failure
					// path, so values from a partly completed command are kept.
					setBatteryStatus(command);
					lockCmdCallback.onSuccess(Lock.this);
				} catch (LockException e) {
					result = 1;
					setBatteryStatus(command);
					lockCmdCallback.onFailure(Lock.this, e.getCode());
				} catch (IOException e) {
					result = 1;
					setBatteryStatus(command);
					lockCmdCallback.onFailure(Lock.this, -1);
				} catch(Exception e) {
					result = 1;
					setBatteryStatus(command);
					lockCmdCallback.onFailure(Lock.this, -2);

				} finally {
					// The connection is closed before the lock message is sent. Only command ids
					// 40 and 41 send one, as event 0 and event 1 respectively, with result 0 for
					// success and 1 for failure.
					if (connection != null) {
						connection.close();
					}
					switch(command.cmdId()){
						case 40:
							sendLockMessage(0, result, session);
							break;
						case 41:
							sendLockMessage(1, result, session);
							break;
					}

				}
			}
		});
		t.start();



	}

	private void setBatteryStatus(BaseCommand command) {
		setBatteryStatus(command.lastBatteryStatus());
		setLowBatteryStatus(command.islowBattery());
		setBadBatteryStatus(command.isBadBattery());
		
	}

	/**
	 * Captures the TBDN before starting the thread, then runs the basic, extended and
	 * firmware-version reads in that order on one connection. Results are stored only after all
	 * three succeed.
	 */
	public void requestConfiguration(final LockCommandCallback lockCmdCallback) {

		final TBDN tbdn = tbdn();
		Thread t = new Thread(new Runnable() {
			public void run() {
				LockConnection connection = null;
				try {
					Log.debug("Getting configuration from " + tbdn.lockAddress());
					GetConfigurationCommand cmd = new GetConfigurationCommand();
					GetExtendedConfigurationCommand cmdExtended = new GetExtendedConfigurationCommand();
					GetFirmwareversionCommand firmversionCmd = new GetFirmwareversionCommand();
					
					connection = SttLockConnector.getInstance().open(tbdn.lockAddress(), false);
					cmd.execute(tbdn, connection);
					cmdExtended.execute(tbdn, connection);
					firmversionCmd.execute(tbdn, connection);
					
					setLockConfiguration(cmd.getConfiguration());
					setExtendedLockConfiguration(cmdExtended.getConfiguration());
					setLockFirmwareVersion(firmversionCmd.getConfiguration());


					// Battery values come from the basic configuration command only.
					setBatteryStatus(cmd.lastBatteryStatus());
					setLowBatteryStatus(cmd.islowBattery());
					setBadBatteryStatus(cmd.isBadBattery());
					lockCmdCallback.onSuccess(Lock.this);

				} catch (LockException e) {
					lockCmdCallback.onFailure(Lock.this, e.getCode());
				} catch (IOException e) {
					lockCmdCallback.onFailure(Lock.this, -1);
				} finally {
					if (connection != null) {
						connection.close();
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Opens a connection and proves it with a configuration read. If the read throws an
	 * IOException the connection is closed before rethrowing. On success the caller owns the
	 * returned connection and must close it.
	 */
	private LockConnection getAdminConnection(TBDN tbdn) throws IOException {
		
		LockConnection connection = SttLockConnector.getInstance().open(tbdn.lockAddress(), false);
		try{
			GetConfigurationCommand getCmd = new GetConfigurationCommand();
			getCmd.execute(tbdn, connection);
		}catch(IOException ex){
			connection.close();
			throw ex;
		}
		return connection;
	}

	/**
	 * Writes the cached lockConfig and extendedlockConfig to the lock over an admin connection,
	 * then reads the configuration back so the stored copy reflects what the lock accepted.
	 */
	public void saveConfiguration(final LockCommandCallback lockCmdCallback) {
		final TBDN tbdn = tbdn();
		Thread t = new Thread(new Runnable() {
			public void run() {
				LockConnection connection = null;
				try {

					Log.debug("Saving configuration from " + tbdn.lockAddress());
					connection = getAdminConnection(tbdn);
					
					SetConfigurationCommand setCmd = new SetConfigurationCommand(lockConfig);
					SetExtendedConfigurationCommand cmdsetExtended = new SetExtendedConfigurationCommand(extendedlockConfig);
					
					setCmd.execute(tbdn, connection);
					cmdsetExtended.execute(tbdn, connection);

					GetConfigurationCommand getCmd = new GetConfigurationCommand();
					
					GetExtendedConfigurationCommand getExtendedCmd = new GetExtendedConfigurationCommand();
					getCmd.execute(tbdn, connection);
					getExtendedCmd.execute(tbdn, connection);
						
					setLockConfiguration(getCmd.getConfiguration());
					setBatteryStatus(getCmd.lastBatteryStatus());
					setLowBatteryStatus(getCmd.islowBattery());
					setBadBatteryStatus(getCmd.isBadBattery());
					
					// Closed and cleared before onSuccess, so the finally block does not close it
					// a second time and the lock is released before the callback runs.
					if (connection != null) connection.close();
					connection = null;
					
					lockCmdCallback.onSuccess(Lock.this);
					
				} catch (LockException e) {
					lockCmdCallback.onFailure(Lock.this, e.getCode());
				} catch (IOException ex) {
					lockCmdCallback.onFailure(Lock.this, -1);
					EventLog.addError("Failed saving the configuration.", ex);
					ex.printStackTrace();
				} finally {
					if (connection != null) {
						connection.close();
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Sends a registration Post. Acknowledge maps to onSuccess; a negative acknowledgement,
	 * failure or timeout all map to onFailure with LOCK_ERROR_FAILED_REGISTER.
	 */
	public void registerLockInTes(final ServiceConsumer personInfo, final Session session, final LockCommandCallback lockCommandCallback) {
		Post post = new Post() {
			
			public void onAck() {
				lockCommandCallback.onSuccess(Lock.this);
			}

			public void onNack() {
				lockCommandCallback.onFailure(Lock.this, LOCK_ERROR_FAILED_REGISTER);
			}

			public void onFailureOrTimeout() {
				lockCommandCallback.onFailure(Lock.this, LOCK_ERROR_FAILED_REGISTER);
			}
			
			// Builds the RegisterLock XML in one of three ways. A type-3 lock with read BLE values
			// gets them in full, a type-3 lock without them gets a minimal body with battery "0",
			// and any other type gets its binary configuration Base64-encoded.
			public String getData() {
				String s = "";
				if (getDeviceType() == 3 && bleGenericValues != null){
					XmlWriter writer = new XmlWriter("RegisterLock");
					// A serial number is sent only when it contains "S". Otherwise an empty
					// SerialNumber tag is written.
					if (bleGenericValues.serialNumber.contains("S")) {
						writer.addTag("SerialNumber", bleGenericValues.serialNumber);
					}
					else
						writer.addTag("SerialNumber", "");
					writer.addTag("DeviceAddress", tbdn().lockAddress().replaceAll("[:]", ""));
					writer.addTag("LockConfiguration", "");
					writer.addTag("PersonGuid", "" + personInfo.serverId);
					writer.addTag("PersonnelGuid", session.getPersonnelId());
					writer.addTag("BatteryStatus", "" + bleGenericValues.battery_level_mv);
					// Description for ble locks.
					if (!TextUtils.isEmpty(bleGenericValues.installdescription))
						writer.addTag("Description", bleGenericValues.installdescription);
					// Optional tags: HoldTime is omitted when it is -1, and ProductId is omitted
					// unless it is positive.
					if (bleGenericValues.lock_hold_time_s != -1)
						writer.addTag("HoldTime", "" + bleGenericValues.lock_hold_time_s);
					if(bleGenericValues.product_id > 0)
						writer.addTag("ProductId", "" + bleGenericValues.product_id);

					// Product ids 7 and 9 are sent as installation type 0. Every other id,
					// including 0, is sent as 1.
					switch (bleGenericValues.product_id){
						case 7:
						case 9:
							writer.addTag("InstallationType", "" + 0);
							break;
						default:
							writer.addTag("InstallationType", "" + 1);
							break;
					}
					writer.endTag();
					s = writer.toString();
				}
				else if (getDeviceType() == 3) {
					// BLE lock without read values
					XmlWriter writer = new XmlWriter("RegisterLock");
					writer.addTag("DeviceAddress", tbdn().lockAddress().replaceAll("[:]", ""));
					writer.addTag("LockConfiguration", "");
					writer.addTag("PersonGuid", "" + personInfo.serverId);
					writer.addTag("PersonnelGuid", session.getPersonnelId());
					writer.addTag("BatteryStatus", "0");
					writer.endTag();
					s = writer.toString();
				}
				else{

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					// An IOException while serialising is ignored, so the bytes written up to that
					// point are encoded. With no lockConfig the LockConfiguration tag holds the
					// encoding of an empty array and no SerialNumber tag is written.
					try {
						if (lockConfig != null) {
							lockConfig.writeToStream(dos);
						}
					} catch (IOException e) {
					}

					XmlWriter writer = new XmlWriter("RegisterLock");
					if (lockConfig != null) {
						writer.addTag("SerialNumber", lockConfig.serialNumber());
					}
					writer.addTag("DeviceAddress", tbdn().lockAddress().replaceAll("[:]", ""));
					writer.addTag("LockConfiguration", Base64.encodeBytes(baos.toByteArray()));
					writer.addTag("PersonGuid", "" + personInfo.serverId);
					writer.addTag("PersonnelGuid", session.getPersonnelId());
					writer.addTag("BatteryStatus", "" + lastBatteryStatus);
					// Description
					if (!TextUtils.isEmpty(description)) {
						writer.addTag("Description", description);
					}

					// Installation type 0 for device type 2 and 1 for all others, matching the BLE
					// branch's 0/1 scheme.
					if (getDeviceType() == 2) {
						writer.addTag("InstallationType", "" + 0);
					} else {
						writer.addTag("InstallationType", "" + 1);
					}

					writer.endTag();

					s = writer.toString();
				}

				return s;
			}
			
			public String toString() {
				return "RegisterLockPost";
			}

			@Override
			public String getDataToCompare() {
				return getData();
			}
		};

        session.getDm80Facade().send(post);
	}

	/**
	 * Runs synchronously on the caller's thread: callers invoke it from the upgrade worker. The
	 * login command is created with no wrapped command and is executed on its own before the
	 * upgrade command, on the connection from connector.
	 */
	private void upgrade(LockConnector connector, Firmware firmware, ProgressObserver progressObserver, Session session) throws IOException {
		TBDN tbdn = tbdn();
		Log.debug("Upgrading lock: " + tbdn.lockAddress());
		String cmdName = "";
		Log.debug("Performing " + cmdName + " on " + tbdn.lockAddress());
		LockConnection connection;
		connection = SttLockConnector.getInstance().open(tbdn.lockAddress(), true);
		BaseCommand command = null;
		SttLoginHelper loginHelper = session.getSttLoginHelper();
		LoginCommand loginCmd = new LoginCommand(tbdn, loginHelper , command, false);
		upgradeCmd = new UpgradeFirmwareCommand(firmware, loginCmd);
		upgradeCmd.setProgressObserver(progressObserver);
		try {
			// Restart the Bluetooth adapter before reconnecting for the upgrade.
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			btAdapter.disable();
			Thread.sleep(5000);
			btAdapter.enable();
			Thread.sleep(5000);
			connection = connector.open(tbdn.lockAddress(), 60000, 60000, true);
			loginCmd.execute(tbdn, connection);
			upgradeCmd.execute(tbdn, connection);
		} catch (InterruptedException e) {
		} finally {
			// Cleared in finally so cancelUpgrade becomes a no-op once this upgrade ends, whether
			// it succeeded or threw.
			upgradeCmd = null;
			if (connection != null) {
				connection.close();			
			}
		}

	}

	public void cancelUpgrade() {
		// Copied to a local first so the null check and the cancel call see the same object even
		// if upgrade clears the field in between.
		UpgradeFirmwareCommand cmd = upgradeCmd;
		if (cmd != null) {
			cmd.cancel();
		}
	}

	/**
	 * Starts from a plain string comparison: true only when both version strings are non-empty and
	 * differ. Example: installed "X" and recommended "X" gives false.
	 */
	public boolean isUpgradeRecommended() {
		boolean upgrade = !TextUtils.isEmpty(installedVersion) && !TextUtils.isEmpty(recommendedVersion)  &&  recommendedVersion.compareTo(installedVersion) != 0;


		String oldBtCore = "BC1.0.0";
		// Only installed strings containing "BC1.0.0" get the per-component check. Entries with
		// target 2 are skipped, the first recommended entry missing from the installed list
		// returns true, and otherwise the result becomes false once any checked entry is found
		// installed.
		if (upgrade && installedVersion.contains(oldBtCore)) {
			FirmwareVersion[] recVer = getRecommendedVersions();
			if (recVer != null) {
				for (int i = 0; i < recVer.length; i++) {
					if( recVer[i].getTarget() == 2)
						continue;
					if (!getInstalledVersions().contains(recVer[i])) {
						return true;
					}
					upgrade = false;
				}
			}
		}
		return upgrade;
	}
	
	/**
	 * Parsed once and cached in a transient field. It returns null while recommendedVersion is
	 * empty, and later changes to the string do not refresh an existing cache.
	 */
	public FirmwareVersion[] getRecommendedVersions() {
		if (recommendedVersions == null && !TextUtils.isEmpty(recommendedVersion)) {
			recommendedVersions = FirmwareVersion.parseMultiple(recommendedVersion);
		}
		return recommendedVersions;
	}

	/**
	 * Also cached after the first call, but never null: an empty installedVersion yields an empty
	 * Vector.
	 */
	public Vector getInstalledVersions() {
		if (installedVersions == null) {
			installedVersions = new Vector();
			if (!TextUtils.isEmpty(installedVersion)) {
			FirmwareVersion[] array = FirmwareVersion.parseMultiple(installedVersion);
				for (int i = 0; i < array.length; i++) {
					installedVersions.addElement(array[i]);
				}
			}
		}
		return installedVersions;
	}
	
	/**
	 * Copies only the string. The cached installedVersions Vector, if already built, is left as it
	 * was.
	 */
	public void setInstalledVersions2() {
		installedVersion = recommendedVersion; 		
		
	}
	
	public String getInstalledVersion() {
		return installedVersion;
	}

	public String getRecommendedVersion() {
		return recommendedVersion;
	}

	public int getChecksumVersion() {
		return checksumVersion;
	}

	/**
	 * Runs synchronously. The log command is wrapped in the login command, the connection is
	 * closed in finally even on failure, and the entries are read from the command after the
	 * connection has closed.
	 */
	public LogEntry[] requestLog(LockConnector connector, SttLoginHelper loginHelper) throws IOException {
		GetLogCommand getLogCmd = new GetLogCommand();
		TBDN tbdn = tbdn();
		LoginCommand loginCmd = new LoginCommand(tbdn, loginHelper , getLogCmd, true);
		LockConnection connection = connector.open(tbdn.lockAddress(), true);
		try {
			loginCmd.execute(tbdn, connection);
		} finally {
			connection.close();
		}
		return getLogCmd.logEntries();
	}

	/**
	 * Primes both version caches on the calling thread, then on a worker reads the lock log,
	 * reports it, and upgrades each recommended version that is not yet installed, in array order.
	 */
	public void upgradeToRecommendedFirmware(Session session, LockConnector connector, LockUpgradeCallback lockUpgradeCallback) {
		getInstalledVersions();
		getRecommendedVersions();
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				// Tracks the version being processed so the failure callback can name it. It stays
				// null if the failure happens while reading the log.
				FirmwareVersion version = null;
				try {
					LogEntry[] logEntries = requestLog(SttLockConnector.getInstance(), session.getSttLoginHelper());
					lockUpgradeCallback.onLogReceived(logEntries);
					for (int i = 0; i < recommendedVersions.length; i++) {
						version = recommendedVersions[i];

						if (!installedVersions.contains(version)) {
							LockFirmwareRecordStoreStorage firmwareStorage = new LockFirmwareRecordStoreStorage(); 
							byte[] sig = firmwareStorage.getSignature(lockAddress, version);
							
							EventLog.add("*****sig is: " + sig);
							FirmwareReader reader = new SttLockFirmwareReader(version, firmwareStorage.getSignature(lockAddress, version), firmwareStorage);
							Firmware firmware = reader.firmware();
							upgrade(connector, firmware, lockUpgradeCallback, session);
							
							// Added to the cached installed list as soon as its upgrade returns,
							// so a repeated version later in the array is skipped.
							installedVersions.addElement(version);
							lockUpgradeCallback.onFirmwareUpgradeSuccess(version);
						}
					}
					// onSuccess is reached only after every missing version was upgraded. The
					// first exception stops the loop, and any remaining versions are not
					// attempted.
					lockUpgradeCallback.onSuccess(Lock.this);
				} catch (LockException e) {
							EventLog.add("upgradeToRecommendedFirmware: Run: LockException: " + e.toString());
					lockUpgradeCallback.onFirmwareUpgradeFailure(version, e.getCode());
				} catch (Exception e) {
					e.printStackTrace();
					EventLog.add("upgradeToRecommendedFirmware: Run: Exception: " + e.toString());
					lockUpgradeCallback.onFirmwareUpgradeFailure(version, -1);
				}
			}
		});
		t.start();
	}

	public int getDeviceType() {
		return deviceType;
	}

	/**
	 * Normalises raw types to three values: 1, 3, 4 and any unlisted value become 1, 2 stays 2,
	 * and 5 through 9 become 3. Example: setDeviceType(7) stores 3, which selects the BLE branches
	 * in registerLockInTes.
	 */
	public void setDeviceType(int devType) {
		switch(devType){
			case 1 :
			case 3 :
			case 4 :
				this.deviceType = 1;
				break;
			case 2:
				this.deviceType = 2;
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				this.deviceType = 3;
				break;
			default:
				this.deviceType = 1;
				break;
		}
	}

	/**
	 * Uses the same RegisterLock root as registration but sends an empty PersonGuid and the
	 * current owner in PrevPersonGUID. Any non-acknowledged outcome reports
	 * LOCK_ERROR_FAILED_UNINSTALL.
	 */
	public void unInstallLockInTes(final ServiceConsumer personInfo, final Session session, final LockCommandCallback lockCommandCallback) {
		Post post = new Post() {

			public void onAck() {
				lockCommandCallback.onSuccess(Lock.this);
			}

			public void onNack() {
				lockCommandCallback.onFailure(Lock.this, LOCK_ERROR_FAILED_UNINSTALL);
			}

			public void onFailureOrTimeout() {
				lockCommandCallback.onFailure(Lock.this, LOCK_ERROR_FAILED_UNINSTALL);
			}

			public String getData() {
				XmlWriter writer = new XmlWriter("RegisterLock");
				writer.addTag("DeviceAddress", tbdn().lockAddress().replaceAll("[:]", ""));
				writer.addTag("PersonGuid", "");
				writer.addTag("PrevPersonGUID", personInfo.serverId);
				writer.addTag("PersonnelGuid", session.getPersonnelId());
				writer.endTag();
				return writer.toString();
			}

			public String toString() {
				return "RegisterLockPost";
			}

			@Override
			public String getDataToCompare() {
				return getData();
			}
		};

		session.getDm80Facade().send(post);
	}

	/**
	 * Asks the server for this lock's info, keyed by the colon-free address and the user's
	 * personnel id. A null response or an empty key reports LOCK_ERROR_FAILED_GET_KEY.
	 */
	public void getnewInstalledKey(final ServiceConsumer personInfo, final Session session, final LockCommandCallback lockCommandCallback, final Context context) {

		LockInfoRequest request = new LockInfoRequest(lockAddress.replaceAll("[:]", ""), session.getUser().personnelId) {

			@Override
			public void onResponse(Object data) {
				if (data != null){
					if (TextUtils.isEmpty(((LockInfo)data).key)){
						lockCommandCallback.onFailure(Lock.this, LOCK_ERROR_FAILED_GET_KEY);
					}
					else {
						// Only deviceName is updated here, and onSuccess runs before the LockInfo
						// is written to local storage on a separate thread. A storage IOException
						// is printed and not reported to the callback.
						deviceName = ((LockInfo)data).deviceName;
						lockCommandCallback.onSuccess(Lock.this);

						final LockInfo info = (LockInfo)data;
						new Thread(new Runnable() {
							public void run() {
								LockInfoStorage lis = new LockInfoStorage(context);
								try {
									lis.insertLockInfo(info, personInfo.serverId);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}).start();


					}
				}
				else {
					lockCommandCallback.onFailure(Lock.this, LOCK_ERROR_FAILED_GET_KEY);
				}
			}

			@Override
			public void onFailureOrTimeout() {
				lockCommandCallback.onFailure(Lock.this, LOCK_ERROR_FAILED_GET_KEY);
			}



		};


		session.getDm80Facade().send(request);

	}

	public boolean isAceGate() {
		return temporaryDeviceType == 9;
	}

	/**
	 * A ListRequest for "LockInfo" whose two constructor arguments are passed straight through to
	 * the parent constructor.
	 */
	public class LockInfoRequest extends ListRequest {

		public LockInfoRequest(String installationKey, String value) {
			super("LockInfo", installationKey, value);

		}

	}
}
