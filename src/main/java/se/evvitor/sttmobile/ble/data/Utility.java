/*
 * Static helpers shared by the BLE lock screens. They build the login payload and hash the
 * challenge answer, and they convert little-endian integers to and from the byte arrays the
 * characteristics carry. They also pick a consumer's non-gate locks and pass a firmware upgrade
 * result on to the common upgrade report. getIntValue and getbyteValue are the inverse pair that
 * BleConfigurationValues and GenericValues use for every field, so both directions take width and
 * sign from the same FORMAT_* code. Nothing here holds state.
 */
package se.evvitor.sttmobile.ble.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Vector;

import se.evvitor.sttmobile.Session;
import se.evvitor.sttmobile.activity.LockUserInfo;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.jalrizo.mobile.commonlock.LogEntry;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockUpgradeController;
import se.jalrizo.mobile.lock.util.Gate;
import se.jalrizo.mobile.lock.util.StreamUtil;

/**
 * Helpers for the BLE lock.
 *
 * Values chosen here (the lock's BLE description is not in the project):
 * - Integers on the GATT characteristics are little-endian, sized by the
 *   BluetoothGattCharacteristic FORMAT_* code (width = format & 0xF bytes, 0x2X codes are signed).
 * - The login written to the auth characteristic is the key's validity start, the validity end
 *   and the phone time, 6 bytes each in the StreamUtil.writeDate layout (18 bytes), as the
 *   classic lock's LoginCommand sends them.
 * - The challenge answer is SHA-256 over key code (16 bytes) followed by the challenge (16 bytes);
 *   callers send the first 16 bytes of the 32-byte digest.
 */
public class Utility {

	/** Intent extra key for the BLE address of the lock. */
	public static final String TUNSTALL_LOCK_ADDRESS = "bleLockAddress";

	/**
	 * Login for the auth characteristic: validity start, validity end, phone time. A lock without
	 * a validity period has no key to log in with and gives an IOException.
	 */
	public static byte[] createLoginInfo(Lock lock) throws IOException {
		// Both ends of the validity period are needed, because each is written as one of the three
		// 6-byte dates.
		if (lock.getFromDateTime() == null || lock.getToDateTimeExclusive() == null) {
			throw new IOException("Lock has no key validity period");
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		StreamUtil.writeDate(lock.getFromDateTime(), bos);
		StreamUtil.writeDate(lock.getToDateTimeExclusive(), bos);
		// The phone time is taken when this is called, so the payload should be built just before
		// it is written.
		StreamUtil.writeDate(new Date(), bos);
		return bos.toByteArray();
	}

	/**
	 * SHA-256 of the data; 32 bytes.
	 */
	public static byte[] hashnew(byte[] data) {
		try {
			// A new instance on every call, because a MessageDigest is not safe to share between
			// threads.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return digest.digest(data);
		} catch (NoSuchAlgorithmException e) {
			// Every Java and Android platform has SHA-256.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads an integer at offset, little-endian, with the width and sign of the GATT format
	 * (e.g. FORMAT_UINT16 = 0x12 reads 2 bytes unsigned, FORMAT_SINT8 = 0x21 reads 1 byte signed).
	 */
	public static int getIntValue(int formatType, int offset, byte[] data) {
		// The low nibble is the byte count: FORMAT_UINT16 = 0x12 gives 2, and FORMAT_UINT32 = 0x14
		// gives 4.
		int size = formatType & 0xF;
		int value = 0;
		// Takes the highest byte first, so data[offset] ends up as the lowest byte: bytes 34 12
		// read as UINT16 give 0x1234.
		for (int i = size - 1; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		// Signed formats: extend the sign of the top byte.
		if ((formatType & 0xF0) == 0x20 && size < 4) {
			int shift = 32 - size * 8;
			value = (value << shift) >> shift;
		}
		return value;
	}

	/**
	 * The value written little-endian from offset into an array of offset + the format's width,
	 * the counterpart of getIntValue.
	 */
	public static byte[] getbyteValue(int value, int formatType, int offset) {
		int size = formatType & 0xF;
		// Bytes before offset stay zero.
		byte[] data = new byte[offset + size];
		for (int i = 0; i < size; i++) {
			// Each cast keeps the low 8 bits, so any part of value beyond the format's width is
			// dropped.
			data[offset + i] = (byte) (value >> (8 * i));
		}
		return data;
	}

	/**
	 * The consumer's locks that are not gates, each with the consumer; empty when there are none.
	 * The same selection as LockHomeActivity.getNumberOfMainLocks.
	 */
	public static Vector<LockUserInfo> getNumberOfMainLocks(ServiceConsumer sc) {
		Vector<LockUserInfo> lockinfos = new Vector<LockUserInfo>();
		// A consumer with a null lock list gives an empty result instead of an error.
		if (sc.locks != null) {
			for (int i = 0; i < sc.locks.size(); i++) {
				LockInfo info = sc.locks.get(i);
				if (!Gate.isGate(info)) {
					// Keeps the order of sc.locks.
					lockinfos.add(new LockUserInfo(sc, info));
				}
			}
		}
		return lockinfos;
	}

	/**
	 * Reports a BLE firmware upgrade to DM80. The BLE upgrade reads no lock log, so the report has
	 * no log entries.
	 */
	public static void sendFirmwareUpgradeReport(FirmwareVersion version, Lock lock,
			boolean upgradeSucceeded, Session session) {
		// An empty array stands for the log, since no log entries are read here.
		LockUpgradeController.sendFirmwareUpgradeReport(session, version, lock, upgradeSucceeded,
				new LogEntry[0]);
	}
}
