/*
 * Parses and represents firmware version strings shaped like the toString output, such as
 * H3_S2_NEC1.4.7_BC2.0.1: a hardware type, a software type, then one target-plus-version part per
 * image. The three version numbers are packed into one int, one byte each, and the major, minor
 * and micro getters unpack them. parseMultiple yields one object per target part, all sharing the
 * hardware and software types; parse keeps only the first.
 */
package se.jalrizo.mobile.commonlock;

import java.io.Serializable;

import se.jalrizo.mobile.lock.util.StringUtil;

/**
 * FirmwareVersion object contains information about a particular version of a firmware image
 * 
 */
public class FirmwareVersion implements Serializable {

	private static final long serialVersionUID = -6686672400881443749L;

	public static final int FIRMWARE_TYPE_NEC = 1;

	public static final int FIRMWARE_TYPE_CSR_BLUECORE = 2;

	private static final String TARGET_STRING_NEC = "NEC";
	private static final String TARGET_STRING_CSR_BLUECORE = "BC";

	public static FirmwareVersion[] parseMultiple(String versionString) throws IllegalArgumentException {
		try {
			String[] parts = StringUtil.split(versionString, '_');
			FirmwareVersion firmwareVersion = new FirmwareVersion();
			// substring(1) drops the leading character whatever it is, so H3 and X3 both give 3.
			firmwareVersion.hwType = Integer.parseInt(parts[0].substring(1));
			firmwareVersion.swType = Integer.parseInt(parts[1].substring(1));
			
			FirmwareVersion[] versions = new FirmwareVersion[parts.length - 2];
			
			for (int p = 2; p < parts.length; p++) {
				String targetNameAndVersionString = parts[p];
				// The target name runs up to the first digit, so NEC1.4.7 gives NEC and 1.4.7; a
				// part with no digit keeps the previous part's target and version, or 0 for the
				// first.
				for (int i = 0; i < targetNameAndVersionString.length(); i++) {
					char c = targetNameAndVersionString.charAt(i);
					if (c >= '0' && c <= '9') {
						String targetName = targetNameAndVersionString.substring(0, i);
						String firmwareVersionString = targetNameAndVersionString.substring(i);
						firmwareVersion.target = parseTargetName(targetName);
						firmwareVersion.version = parseVersionNumber(firmwareVersionString);
						break;
					}
				}
				// A copy is stored because the same template object is reused for every part.
				versions[p-2] = new FirmwareVersion(firmwareVersion);
			}
			
			return versions;
		} catch (IllegalArgumentException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex.getMessage());
		}
	}
	
	
	public static FirmwareVersion parse(String versionString) throws IllegalArgumentException {
		// With no target part the array is empty and indexing it throws
		// ArrayIndexOutOfBoundsException, which is not wrapped.
		return parseMultiple(versionString)[0];
	}

	private static int parseVersionNumber(String firmwareVersionString) throws IllegalArgumentException {
		try {
			String[] parts = StringUtil.split(firmwareVersionString, '.');
			// Each number takes one byte, so 1.4.7 packs to 65536 + 1024 + 7 = 66567; values over
			// 255 spill into the next field, and parts after the third are ignored.
			final int version = (Integer.parseInt(parts[0]) << 16) | (Integer.parseInt(parts[1]) << 8) | Integer.parseInt(parts[2]);
			return version; 
		} catch (Exception e) {
		}
		throw new IllegalArgumentException("Bad version number: "+firmwareVersionString);
	}

	private static int parseTargetName(String targetString) {
		int target;
		if (TARGET_STRING_NEC.equals(targetString)) {
			target = FIRMWARE_TYPE_NEC;
		} else if (TARGET_STRING_CSR_BLUECORE.equals(targetString)) {
			target = FIRMWARE_TYPE_CSR_BLUECORE;
		} else {
			// Unknown names map to 0, which getTargetName prints as UNKNOWN.
			target = 0;
		}
		return target;
	}

	
	public String getTargetName() {
		return target == FIRMWARE_TYPE_NEC ? TARGET_STRING_NEC 
				: target == FIRMWARE_TYPE_CSR_BLUECORE ? TARGET_STRING_CSR_BLUECORE : "UNKNOWN";
	}


	
	public int getMajorVersionNumber() {
		return (version >>> 16) & 0xff;
	
	}

	public int getMinorVersionNumber() {
		return (version >>> 8) & 0xff;
	}

	public int getMicroVersionNumber() {
		return version & 0xff;
	}


	private FirmwareVersion() {
	}

	private FirmwareVersion(FirmwareVersion v) {
		hwType = v.hwType;
		swType = v.swType;
		target = v.target;
		version = v.version;
	}

	private int hwType;
	private int swType;
	private int target;
	private int version;

	public int getHwType() {
		return hwType;
	}

	public int getSwType() {
		return swType;
	}

	public int getTarget() {
		return target;
	}

	public int getVersion() {
		return version;
	}
	
	public String toString() {
		return "H" + hwType + "_S" + swType + "_" + getTargetName() +
				getMajorVersionNumber() + "." +
				getMinorVersionNumber() + "." +
				getMicroVersionNumber(); 
	}


	
	public boolean equals(Object other) {
		boolean result = false;
		try {
			FirmwareVersion otherVersion = (FirmwareVersion)other;
			if (otherVersion.swType == swType && otherVersion.hwType == hwType &&
					otherVersion.target == target && otherVersion.version == version) {
				result = true;
			}
		} catch (ClassCastException ex) {
		}
		return result;
	}
}
