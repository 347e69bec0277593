/*
 * Checks the settings image GenericValues builds for the lock. Each register is a 16-bit
 * little-endian pair, in register order from 0x02 up to 0x14. One test also replays the write
 * loop, which pairs each echoed address with the next two image bytes. Other tests cover how unset
 * registers are filled, the byte order of the time value, the two warning bits and the blacklist
 * address handling.
 */
package se.evvitor.sttmobile.ble.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The register image ConfigurationActivity writes: register r (0x02..0x14) is sent as
 * data[r - 2], data[r - 1], UINT16 little-endian, read back by the lock's echo with getIntValue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GenericValuesTest {

	/**
	 * Gives every register a value, so no slot in the image falls back to the unset filler.
	 */
	private static GenericValues settings() {
		GenericValues v = new GenericValues();
		v.setAudio_on(1);
		v.setAudio_silent_first_hour(22);
		v.setAudio_silent_last_hour(7);
		v.setLock_type(2);
		// Bits 0 and 1 together give 3, the value expected at register 0x0A.
		v.setLockFlags(0x0001 | 0x0002);
		v.setLock_hold_time_s(300);
		v.setMagnetic_sensor_on(1);
		v.setUser_button_action(3);
		v.temp_log_interval_h = 24; // no setter: kept as read from the lock
		// 0xC000 is written low byte first, as 0x00, 0xC0, in the last slot.
		v.setlowBatteryWarning(0x8000 | 0x4000);
		return v;
	}

	@Test
	public void registerImageHoldsEachSettingAtItsRegister() throws Exception {
		byte[] expected = new byte[] {
				1, 0, // 0x02 audio_on
				22, 0, // 0x04 silent first hour
				7, 0, // 0x06 silent last hour
				2, 0, // 0x08 lock type
				3, 0, // 0x0A flags: right-mounted + boost
				0x2C, 0x01, // 0x0C hold time 300
				1, 0, // 0x0E magnetic sensor
				3, 0, // 0x10 user button
				24, 0, // 0x12 temperature log interval
				0, (byte) 0xC0 // 0x14 low battery sound + light warning
		};
		// Ten registers of two bytes each make the 20-byte image.
		assertArrayEquals(expected, settings().getValues());
	}

	@Test
	public void writeLoopSendsTheRegisterTheLockEchoedPlusTwo() throws Exception {
		GenericValues v = settings();
		byte[] data = v.getValues();
		int[] fields = new int[] { v.audio_on, v.audio_silent_first_hour, v.audio_silent_last_hour,
				v.lock_type, v.lock_flags, v.lock_hold_time_s, v.magnetic_sensor_on,
				v.user_button_action, v.temp_log_interval_h, v.low_battery_warning };
		// As ConfigurationActivity: after the echo of register a, register a + 2 goes out with
		// data[a], data[a + 1]; the first write is register 2 with data[0], data[1].
		for (int address = 0; address < 0x14; address += 2) {
			byte[] addr = Utility.getbyteValue(address + 2, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
			// Layout: two leading bytes, the register number at offsets 2-3 and the value at
			// offsets 4-5, both little-endian.
			byte[] command = new byte[] { 0x01, 0x01, addr[0], addr[1], data[address], data[address + 1] };
			assertEquals(address + 2, Utility.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2, command));
			assertEquals(fields[address / 2], Utility.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4, command));
		}
	}

	@Test
	public void unsetRegistersGoOutAsAllOnes() throws Exception {
		GenericValues v = new GenericValues();
		// Only the first register is set, so it reads 0, 0 and every other byte must be 0xFF.
		v.setAudio_on(0);
		byte[] data = v.getValues();
		assertEquals(20, data.length);
		assertEquals(0, data[0]);
		assertEquals(0, data[1]);
		for (int i = 2; i < 20; i++) {
			assertEquals((byte) 0xFF, data[i]);
		}
	}

	@Test
	public void timeIsUint32LittleEndian() {
		GenericValues v = new GenericValues();
		v.setTime(1765718400); // 2025-12-14 13:20:00 UTC = 0x693EB980
		// The uint32 0x693EB980 is written low byte first.
		assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0xB9, 0x3E, 0x69 }, v.getTime());
	}

	@Test
	public void warningBitsAreReadSeparately() {
		GenericValues v = new GenericValues();
		v.setlowBatteryWarning(0x8000);
		// Bit 0x8000 is the sound warning and bit 0x4000 the light warning, each read on its own.
		assertTrue(v.getlowBattSoundWarning());
		assertFalse(v.getlowBattLightWarning());
		v.setlowBatteryWarning(0x4000);
		assertFalse(v.getlowBattSoundWarning());
		assertTrue(v.getlowBattLightWarning());
	}

	@Test
	public void blacklistAddressKeepsStringOrderAndClearDropsIt() {
		GenericValues v = new GenericValues();
		// Hex pairs are read case-insensitively, and the bytes keep the order they have in the
		// string.
		v.setBlacklistAddress("A1b2C3d4E5f6");
		assertArrayEquals(new byte[] { (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4,
				(byte) 0xE5, (byte) 0xF6 }, v.blacklist_addr);
		assertFalse(v.blacklist_clear);
		v.setBlacklistClear();
		// Clearing drops the address and sets the clear flag, so only one of the two is ever in
		// effect.
		assertNull(v.blacklist_addr);
		assertTrue(v.blacklist_clear);
	}
}
