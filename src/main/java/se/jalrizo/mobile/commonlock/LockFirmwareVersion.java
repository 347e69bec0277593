/*
 * Holds firmware and hardware identifiers read as nine single bytes from a stream, and formats
 * them for display. readFromStream fills all fields in a fixed order, clears the changed flag and
 * stores a snapshot copy in backupConfig. No method here sets the changed flag or restores the
 * snapshot, so isChanged() stays false after every load.
 */
package se.jalrizo.mobile.commonlock;

import java.io.DataInputStream;
import java.io.IOException;

public class LockFirmwareVersion {
	private int programsubversion;
	private int programbuild;
	private int bc4major;
	private int bc4minor;
	private int programtypecode_h;
	private int programtypecode_l;
	private int hardware_type_h;
	private int hardware_type_l;
	private int programversion;
	private boolean isChangedSinceLoaded;
	private LockFirmwareVersion backupConfig;

	private LockFirmwareVersion(LockFirmwareVersion config) {
		this.copy(config);
	}

	public LockFirmwareVersion() {

	}

	private void copy(LockFirmwareVersion config) {
		this.programversion = config.programversion;
		this.programsubversion = config.programsubversion;
		this.programbuild = config.programbuild;
		this.bc4major = config.bc4major;
		this.bc4minor = config.bc4minor;
		this.programtypecode_h = config.programtypecode_h;
		this.programtypecode_l = config.programtypecode_l;
		this.hardware_type_h = config.hardware_type_h;
		this.hardware_type_l = config.hardware_type_l;
	}

	/**
	 * Read order: program version, subversion, build, bc4major, bc4minor, program type code high
	 * and low, hardware type high and low. Each read() yields 0 to 255, or -1 without throwing if
	 * the stream ended early.
	 */
	public void readFromStream(DataInputStream dis) throws IOException {

		this.programversion = dis.read();
		this.programsubversion = dis.read();
		this.programbuild = dis.read();
		this.bc4major = dis.read();
		this.bc4minor = dis.read();
		this.programtypecode_h = dis.read();
		this.programtypecode_l = dis.read();
		this.hardware_type_h = dis.read();
		this.hardware_type_l = dis.read();

		resetChangeStatus();

		// The snapshot covers every field except the changed flag and its own backup, because copy
		// skips those.
		backupConfig = new LockFirmwareVersion(this);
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
	 * Joins version, subversion and build with dots, so bytes 2, 5 and 13 give "2.5.13"; the other
	 * six fields are not included.
	 */
	public String getFirmwareVersion() {
		StringBuilder sb = new StringBuilder();

		try {
			sb.append(String.valueOf(this.programversion));
			sb.append(".");
			sb.append(String.valueOf(this.programsubversion));
			sb.append(".");
			sb.append(String.valueOf(this.programbuild));
		} catch (Exception ex) {

		}

		return sb.toString();

	}

	/**
	 * Lists all nine fields, one per line with CRLF endings.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("programversion: " + String.valueOf(this.programversion)
				+ "\r\n");

		sb.append("programsubversion: "
				+ String.valueOf(this.programsubversion) + "\r\n");
		sb.append("programbuild: " + String.valueOf(this.programbuild) + "\r\n");
		sb.append("bc4major: " + String.valueOf(this.bc4major) + "\r\n");
		sb.append("bc4minor: " + String.valueOf(this.bc4minor) + "\r\n");
		sb.append("programtypecode_h: "
				+ String.valueOf(this.programtypecode_h) + "\r\n");
		sb.append("programtypecode_l: "
				+ String.valueOf(this.programtypecode_l) + "\r\n");
		sb.append("hardware_type_h: " + String.valueOf(this.hardware_type_h)
				+ "\r\n");
		sb.append("hardware_type_l: " + String.valueOf(this.hardware_type_l)
				+ "\r\n");

		return sb.toString();
	}
}
