/*
 * Holds lock and unlock timing, bump, slope and current limits, and moves them to and from a
 * binary layout of thirteen 16-bit values followed by an optional one-byte boost time and two-byte
 * hold time. The two optional fields use -2 to mean absent and are written and printed only when
 * not -2. Setters raise a change flag; readFromStream clears it and takes a snapshot that
 * revertChanges restores, so revertChanges needs a readFromStream first.
 */
package se.jalrizo.mobile.commonlock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.evvitor.sttmobile.log.EventLog;

public class ExtendedLockConfiguration {
	
	private int minTimeLock;
	private int minTimeUnlock;
	private int maxTimeLock;
	private int maxTimeUnlock;
	private int bumpLimitLock;
	private int slopeLimitLock;
	private int bumpLengthLock;
	private int bumpLimitUnlock;
	private int slopeLimitUnlock;
	private int bumpLengthUnlock;
	private int hardDropLimit;
	private int hardCurrentLimit;
	private int hardCurrentDerivateLimit;
	/**
	 * -2 marks the boost time as absent; readFromStream sets it only when exactly three bytes
	 * remain after the fixed fields.
	 */
	private int hardCurrentBoostTime=-2;

	/**
	 * -2 marks the hold time as absent; readFromStream fills it only after a boost time has been
	 * read.
	 */
	private int holdTimeUnlock=-2;

	private boolean isChangedSinceLoaded;
	
	/**
	 * Snapshot taken at the end of readFromStream; null until the first read, so revertChanges
	 * before that throws NullPointerException.
	 */
	private ExtendedLockConfiguration backupConfig;

	
	public ExtendedLockConfiguration(){
		
	}
	
	/**
	 * Copies the fifteen values but not the change flag or a nested backup.
	 */
	private ExtendedLockConfiguration(ExtendedLockConfiguration config){
		copy(config);
	}



	public int getmaxTimeUnlock() {
		return maxTimeUnlock;
	}
	
	public int getHardCurrentBoostTime() {
		return hardCurrentBoostTime;
	}

	public void setmaxTimeUnlock(int maxTimeUnlock) {
		this.maxTimeUnlock = maxTimeUnlock;
		setChanged();
	}
	
	public void setmaxTimelock(int maxTimelock) {
		this.maxTimeLock = maxTimelock;
		setChanged();
	}

	public void setHardCurrentBoostTime(int hardCurrentBoostTime) {
		this.hardCurrentBoostTime = hardCurrentBoostTime;
		setChanged();
	}
	
	public void setHoldTimeUnlock(int holdTimeUnlock) {
		this.holdTimeUnlock = holdTimeUnlock;
		setChanged();
	}
	
	public int getHoldTimeUnlock() {
		return holdTimeUnlock;
	}

	public boolean isChanged() {
		return isChangedSinceLoaded;
	}
	
	private void setChanged() {
		isChangedSinceLoaded = true;
	}

	private void resetChangeStatus() {
		isChangedSinceLoaded = false;
	}

	/**
	 * Overwrites only these five fields with fixed values and leaves the bump, slope, drop,
	 * derivative and optional fields as they were.
	 */
	public void setSafeCurrentAndLockTimeLimits() {
		hardCurrentLimit=50000;
		minTimeUnlock=50;
		minTimeLock=50;
		maxTimeUnlock=1500;
		maxTimeLock=1500;
		setChanged();
	}

	/**
	 * Writes 26 bytes of fixed fields, each keeping only its low 16 bits, then 1 byte for a set
	 * boost time and 2 for a set hold time.
	 */
	public void writeToStream(DataOutputStream dos) throws IOException {
		dos.writeShort(minTimeLock);
		dos.writeShort(minTimeUnlock);
		dos.writeShort(maxTimeLock);
		dos.writeShort(maxTimeUnlock);
		dos.writeShort(bumpLimitLock);
		dos.writeShort(slopeLimitLock);
		dos.writeShort(bumpLengthLock);
		dos.writeShort(bumpLimitUnlock);
		dos.writeShort(slopeLimitUnlock);
		dos.writeShort(bumpLengthUnlock);
		// hardDropLimit is always written as 0xFFFF
		dos.writeShort(65535);
		dos.writeShort(hardCurrentLimit);
		dos.writeShort(hardCurrentDerivateLimit);

		try {
			if(hardCurrentBoostTime!=-2) {
				// write(int) emits only the low 8 bits, so the boost time goes out as one byte,
				// matching the single-byte read in readFromStream.
				dos.write(hardCurrentBoostTime);
			}
			if(holdTimeUnlock!=-2) {
				dos.writeShort(holdTimeUnlock);
			}

		} catch (Exception e) {
			EventLog.add("********hardCurrentBoostTime writeShort = "+e.getMessage());
		}

	
	}

	public void readFromStream(DataInputStream dis) throws IOException {
		// Each short is masked to 0..65535; the 50000 from setSafeCurrentAndLockTimeLimits arrives
		// as -15536 and comes back as 50000.
		minTimeLock = dis.readShort() & 0xFFFF;
		minTimeUnlock = dis.readShort() & 0xFFFF;
		maxTimeLock = dis.readShort() & 0xFFFF;
		maxTimeUnlock = dis.readShort() & 0xFFFF;
		bumpLimitLock = dis.readShort() & 0xFFFF;
		slopeLimitLock = dis.readShort() & 0xFFFF;
		bumpLengthLock = dis.readShort() & 0xFFFF;
		bumpLimitUnlock = dis.readShort() & 0xFFFF;
		slopeLimitUnlock = dis.readShort() & 0xFFFF;
		bumpLengthUnlock = dis.readShort() & 0xFFFF;
		hardDropLimit = dis.readShort() & 0xFFFF;
		hardCurrentLimit = dis.readShort() & 0xFFFF;
		hardCurrentDerivateLimit = dis.readShort() & 0xFFFF;

		// Optional trailing fields: boost time (1 byte) followed by hold time (2 bytes)
		try {			
			if (dis.available() > 0) {
				EventLog.add("Read hardCurrentBoostTime: "+dis.available());
				// Exactly three remaining bytes means boost plus hold: with 29 bytes in total both
				// optional fields are read, while with 28 the boost stays -2.
				if(dis.available()==3) {
					hardCurrentBoostTime=dis.read();
				}

				EventLog.add("Read hardCurrentBoostTime: "+hardCurrentBoostTime);

			}
		} catch (Exception e) {
			EventLog.add("********hardCurrentBoostTime read = "+e.getMessage());
		}
		
		try {			
			if (dis.available() > 0) {
				int availablebytes=dis.available();
				EventLog.add("Read holdTimeUnlock: "+availablebytes);
				// With no boost time any leftover bytes are consumed and dropped; with a boost
				// time but other than two bytes left, nothing more is read.
				if(hardCurrentBoostTime!=-2) {

					if(availablebytes==2) {
						// Read as a signed short, without the 0xFFFF mask used for the fixed
						// fields.
						holdTimeUnlock=dis.readShort();
					}
				} else {
					for(int i=0;i<availablebytes;i++) {
						dis.read();
					}
				}

				EventLog.add("Read holdTimeUnlock: "+holdTimeUnlock);

			}
		} catch (Exception e) {
			EventLog.add("********holdTimeUnlock read = "+e.getMessage());
		}

		// Clearing the flag and snapshotting last makes the loaded values the baseline that
		// revertChanges restores.
		resetChangeStatus();
		this.backupConfig = new ExtendedLockConfiguration(this);
	}

	
	private void copy(ExtendedLockConfiguration config) {
		this.minTimeLock = config.minTimeLock;
		this.minTimeUnlock = config.minTimeUnlock;
		this.maxTimeLock = config.maxTimeLock;
		this.maxTimeUnlock = config.maxTimeUnlock;
		this.bumpLimitLock = config.bumpLimitLock;
		this.slopeLimitLock = config.slopeLimitLock;
		this.bumpLengthLock = config.bumpLengthLock;
		this.bumpLimitUnlock = config.bumpLimitUnlock;
		this.slopeLimitUnlock = config.slopeLimitUnlock;
		this.bumpLengthUnlock = config.bumpLengthUnlock;
		this.hardDropLimit = config.hardDropLimit;
		this.hardCurrentLimit = config.hardCurrentLimit;
		this.hardCurrentDerivateLimit = config.hardCurrentDerivateLimit;
		this.hardCurrentBoostTime = config.hardCurrentBoostTime;
		this.holdTimeUnlock = config.holdTimeUnlock;

	}

	public String toString(){
		StringBuilder s = new StringBuilder();
		s.append("minTimeLock: " + String.valueOf(minTimeLock) + "\r\n");
		s.append("minTimeUnlock: " + String.valueOf(minTimeUnlock) + "\r\n");
		s.append("maxTimeLock: " + String.valueOf(maxTimeLock)+ "\r\n");
		s.append("maxTimeUnlock: " + String.valueOf(maxTimeUnlock)+ "\r\n");
		s.append("bumpLimitLock: " + String.valueOf(bumpLimitLock)+ "\r\n");
		s.append("slopeLimitLock: " + String.valueOf(slopeLimitLock)+ "\r\n");
		s.append("bumpLengthLock: " + String.valueOf(bumpLengthLock)+ "\r\n");
		s.append("bumpLimitUnlock: " + String.valueOf(bumpLimitUnlock)+ "\r\n");
		s.append("slopeLimitUnlock: " + String.valueOf(slopeLimitUnlock)+ "\r\n");
		s.append("bumpLengthUnlock: " + String.valueOf(bumpLengthUnlock)+ "\r\n");
		s.append("hardDropLimit: " + String.valueOf(hardDropLimit)+ "\r\n");
		s.append("hardCurrentLimit: " + String.valueOf(hardCurrentLimit)+ "\r\n");
		s.append("hardCurrentDerivateLimit: " + String.valueOf(hardCurrentDerivateLimit)+ "\r\n");
		if(hardCurrentBoostTime!=-2) {
		s.append("hardCurrentBoostTime: " + String.valueOf(hardCurrentBoostTime)+ "\r\n");
		}
		if(holdTimeUnlock!=-2) {
		s.append("holdTimeUnlock: " + String.valueOf(holdTimeUnlock)+ "\r\n");
		}
		
		
		return s.toString();
	}
	
	public void revertChanges() {
		copy(backupConfig);
		isChangedSinceLoaded = false;
	}
}
