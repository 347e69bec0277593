/*
 * Builds lock notifications with the 00 03 header, strips the header as the app does, and checks
 * how readValues decodes each field. The test values cover a normal result, all-ones fields that
 * are not reported, and a status byte with the high bit set.
 */
package se.evvitor.sttmobile.ble.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

/**
 * The 8-byte lock result after the 00 03 header: status, battery state, voltage (2), temperature,
 * energy (2), warnings; little-endian, not-reported fields sent as all ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleConfigurationValuesTest {

	private static BleConfigurationValues read(int... bytes) {
		byte[] notification = new byte[2 + bytes.length];
		notification[0] = 0x00;
		notification[1] = 0x03;
		for (int i = 0; i < bytes.length; i++) {
			notification[2 + i] = (byte) bytes[i];
		}
		// As LockChainActivity: the 8 bytes after the header.
		byte[] lockResult = new byte[8];
		// Exactly 8 bytes are copied, so each test passes at least 8 values; fewer would make
		// arraycopy throw.
		System.arraycopy(notification, 2, lockResult, 0, 8);
		BleConfigurationValues v = new BleConfigurationValues();
		v.readValues(lockResult);
		return v;
	}

	@Test
	public void readsEachFieldOfALockResult() {
		// Voltage 0x74, 0x0E is 0x0E74 = 3700, temperature 0xEC as a signed byte is -20, and
		// energy 0x2C, 0x01 is 300.
		BleConfigurationValues v = read(0x00, 0x01, 0x74, 0x0E, 0xEC, 0x2C, 0x01, 0x05);
		assertEquals(0, v.status);
		assertEquals(1, v.battery_state);
		assertEquals(3700, v.batteryVoltage_mv);
		assertEquals(-20, v.temperature);
		assertEquals(300, v.energyUsage_uAh);
		assertEquals(5, v.warnings);
	}

	@Test
	public void notReportedFieldsReadAsTheValuesCallersSkip() {
		// 0xFF, 0xFF fields read as -1, while 0x9C is a signed temperature and reads as -100.
		BleConfigurationValues v = read(0x0B, 0xFF, 0xFF, 0xFF, 0x9C, 0xFF, 0xFF, 0x00);
		assertEquals(11, v.status);
		assertEquals(-1, v.battery_state);
		assertEquals(-1, v.batteryVoltage_mv);
		assertEquals(-100, v.temperature);
		assertEquals(-1, v.energyUsage_uAh);
		assertEquals(0, v.warnings);
	}

	@Test
	public void highStatusCodesStayPositiveLockErrors() {
		// -1 is kept for "no answer from the lock"; a lock error code must never read as negative.
		BleConfigurationValues v = read(0xFF, 0x03, 0x10, 0x0B, 0x19, 0x00, 0x00, 0x80);
		assertEquals(255, v.status);
		assertEquals(3, v.battery_state);
		assertEquals(2832, v.batteryVoltage_mv);
		assertEquals(25, v.temperature);
		assertEquals(0, v.energyUsage_uAh);
		assertEquals(128, v.warnings);
	}
}
