/*
 * Holds a lock's configuration as read from and written to a binary stream, and tracks whether a
 * setter has changed it since the last load. readFromStream fills every field, clears the changed
 * flag and stores a snapshot copy. Setters mark the object changed, and revertChanges restores the
 * snapshot. writeToStream writes the fields in the same order readFromStream reads them, but
 * without the serial number, and may add a trailing low-battery short. revertChanges depends on
 * readFromStream having run first, because the snapshot is only created there.
 */
package se.jalrizo.mobile.commonlock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.evvitor.sttmobile.log.EventLog;

public class LockConfiguration {
	private boolean isChangedSinceLoaded;
	private boolean isMountedRight;
	private boolean motorOption;
	/**
	 * Ten bytes filled directly by readFromStream; serialNumber() turns them into a String using
	 * the platform default charset.
	 */
	private byte[] serialNumber = new byte[10];
	private int batteryGoodLevelThreshold;
	/**
	 * -2 means no low-battery value was received. readFromStream replaces it only when bytes
	 * remain after the serial number, and writeToStream and toString skip the field while it is
	 * -2.
	 */
	private int batteryLowlevel = -2;

	public static final int BATTERY_LEVEL_GOOD = 7500;
	public static final int BATTERY_LEVEL_LOW = 7000;
	public static final int BATTERY_LEVEL_BAD = 6400;

	private int batteryBadLevelThreshold;
	private int sessionMaxTime;
	private int minimumWakeTime;
	private boolean isSoundEnabled;
	private int lockType;
	private LockConfiguration backupConfig;

	public LockConfiguration() {
	}

	/**
	 * Builds the snapshot used by revertChanges; copy shares the serialNumber array instead of
	 * duplicating it.
	 */
	private LockConfiguration(LockConfiguration config) {
		this.copy(config);
	}

	public boolean isChanged() {
		return isChangedSinceLoaded;
	}

	public int getLockType() {
		return this.lockType;
	}

	private void setChanged() {
		isChangedSinceLoaded = true;
	}

	private void resetChangeStatus() {
		isChangedSinceLoaded = false;
	}

	public String serialNumber() {
		return new String(serialNumber);
	}

	public int getSessionMaxTime() {
		return sessionMaxTime;
	}

	public void setSessionMaxTime(int sessionMaxTime) {
		this.sessionMaxTime = sessionMaxTime;
		setChanged();
	}

	public boolean isMountedRight() {
		return isMountedRight;
	}

	public boolean motorOption() {
		return motorOption;
	}

	public int getBatteryGoodLevelThreshold() {
		return batteryGoodLevelThreshold;
	}

	public int getBatteryBadLevelThreshold() {
		return batteryBadLevelThreshold;
	}

	public int getMinimumWakeTime() {
		return minimumWakeTime;
	}

	public boolean isSoundEnabled() {
		return isSoundEnabled;
	}

	public void setMountedRight(boolean isMountedRight) {
		this.isMountedRight = isMountedRight;
		setChanged();
	}

	/**
	 * Unlike the other setters, this one leaves the changed flag untouched, so isChanged() does
	 * not reflect it.
	 */
	public void setUseBump(boolean value) {
		this.motorOption = value;
	}

	public void setBatteryGoodLevelThreshold(int batteryGoodLevelThreshold) {
		this.batteryGoodLevelThreshold = batteryGoodLevelThreshold;
		setChanged();
	}

	public void setBatteryBadLevelThreshold(int batteryBadLevelThreshold) {
		this.batteryBadLevelThreshold = batteryBadLevelThreshold;
		setChanged();
	}

	public void setMinimumWakeTime(int minimumWakeTime) {
		this.minimumWakeTime = minimumWakeTime;
		setChanged();
	}

	public void setSoundEnabled(boolean isSoundEnabled) {
		this.isSoundEnabled = isSoundEnabled;
		setChanged();
	}

	/**
	 * Wire layout: mounted byte, motor byte, four shorts (good threshold, bad threshold, session
	 * max time, minimum wake time), sound byte, lock type byte, then the low-battery short if one
	 * was loaded. writeShort keeps only the low 16 bits of each int.
	 */
	public void writeToStream(DataOutputStream dos) throws IOException {
		// The thresholds are overwritten with the class constants here. The stream therefore
		// always carries 7500 and 6400, and the object keeps those values afterwards whatever the
		// setters stored.
		this.batteryGoodLevelThreshold = BATTERY_LEVEL_GOOD;
		this.batteryBadLevelThreshold = BATTERY_LEVEL_BAD;
		dos.writeByte(isMountedRight ? 1 : 0);
		dos.writeByte(motorOption ? 1 : 0);
		dos.writeShort(batteryGoodLevelThreshold);
		dos.writeShort(batteryBadLevelThreshold);
		dos.writeShort(sessionMaxTime);
		dos.writeShort(minimumWakeTime);
		dos.writeByte(isSoundEnabled == false ? 0 : 1);
		dos.writeByte(lockType);

		try {
			// The extra short is written only if one was loaded, and the value written is always
			// BATTERY_LEVEL_LOW (7000), not the loaded one.
			if (batteryLowlevel != -2) {
				this.batteryLowlevel = BATTERY_LEVEL_LOW;
				dos.writeShort(this.batteryLowlevel);
			}
		} catch (Exception ex) {
			EventLog.add("********exception write = " + ex.getMessage());
		}
	}

	public void readFromStream(DataInputStream dis) throws IOException {
		// read() returns -1 at end of stream, which is not equal to 1, so it yields false instead
		// of throwing.
		isMountedRight = dis.read() == 1;
		motorOption = dis.read() == 1;

		// readShort is signed, so wire values above 32767 come back negative; for example 0x9C40
		// reads as -25536.
		batteryGoodLevelThreshold = dis.readShort();
		batteryBadLevelThreshold = dis.readShort();
		sessionMaxTime = dis.readShort();
		minimumWakeTime = dis.readShort();
		isSoundEnabled = dis.read() == 1;
		lockType = dis.readByte();
		// The returned count is not checked, so a short stream leaves the rest of the array
		// holding its earlier bytes.
		dis.read(serialNumber);

		try {
			// available() is what detects the optional trailing short; on a LockDataInputStream it
			// counts the bytes left in the current message.
			if (dis.available() > 0) {
				batteryLowlevel = dis.readShort();
			}
		} catch (Exception e) {
			EventLog.add("********exception read = " + e.getMessage());
		}

		resetChangeStatus();

		// The snapshot is taken after the changed flag is cleared, so reverting returns to exactly
		// the loaded state.
		backupConfig = new LockConfiguration(this);

	}

	private void copy(LockConfiguration config) {
		this.batteryBadLevelThreshold = config.batteryBadLevelThreshold;
		this.batteryGoodLevelThreshold = config.batteryGoodLevelThreshold;
		this.isMountedRight = config.isMountedRight;
		this.isSoundEnabled = config.isSoundEnabled;
		this.lockType = config.lockType;
		this.minimumWakeTime = config.minimumWakeTime;
		this.motorOption = config.motorOption;
		this.serialNumber = config.serialNumber;
		this.sessionMaxTime = config.sessionMaxTime;
		this.batteryLowlevel = config.batteryLowlevel;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("IsMountedRight: " + String.valueOf(this.isMountedRight)
				+ "\r\n");
		sb.append("motorOption: " + String.valueOf(this.motorOption) + "\r\n");
		sb.append("batteryGoodLevelThreshold: "
				+ String.valueOf(this.batteryGoodLevelThreshold) + "\r\n");
		sb.append("batteryBadLevelThreshold: "
				+ String.valueOf(this.batteryBadLevelThreshold) + "\r\n");

		sb.append("sessionMaxTime: " + String.valueOf(this.sessionMaxTime)
				+ "\r\n");

		sb.append("minimumWakeTime: " + String.valueOf(this.minimumWakeTime)
				+ "\r\n");
		sb.append("lockType: " + String.valueOf(this.lockType) + "\r\n");
		sb.append("isSoundEnabled: " + String.valueOf(this.isSoundEnabled)
				+ "\r\n");
		sb.append("serialNumber: " + new String(this.serialNumber) + "\r\n");
		if (batteryLowlevel != -2)
			sb.append("batteryLowlevel: " + this.batteryLowlevel + "\r\n");

		return sb.toString();
	}

	public void revertChanges() {
		// copy does not touch the changed flag, so it is cleared here explicitly.
		this.copy(backupConfig);
		this.isChangedSinceLoaded = false;
	}
}
