/*
 * Carries the lock's settings between ConfigurationActivity and the lock. The int fields start at
 * -1 and are filled by reading the lock or by the setters. getValues packs the ten register fields
 * into one 20-byte little-endian image with Utility.getbyteValue, and getTime packs time
 * separately as 4 bytes. The identity strings, battery, product and blacklist fields are not part
 * of the register image. The two blacklist setters keep blacklist_addr and blacklist_clear
 * mutually exclusive.
 */
package se.evvitor.sttmobile.ble.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The BLE lock's configuration as read by ConfigurationActivity, and the values it writes back.
 *
 * The lock keeps the settings in UINT16 registers at even addresses 0x02 to 0x14, in the order of
 * REGISTERS. getValues() is the register image the write loop sends: register r is at index r - 2,
 * little-endian (20 bytes). A field still -1 (never read or set) goes out as 0xFFFF.
 * Bits: lock_flags 0x0001 right-mounted, 0x0002 boost; low_battery_warning 0x8000 sound warning,
 * 0x4000 light warning. -1 in any int field means the lock did not report it.
 */
public class GenericValues implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Bit flags inside low_battery_warning, tested by the two getters below.
	 */
	public static final int LOW_BATTERY_SOUND_WARNING = 0x8000;
	public static final int LOW_BATTERY_LIGHT_WARNING = 0x4000;

	public int audio_on = -1;
	public int audio_silent_first_hour = -1;
	public int audio_silent_last_hour = -1;
	public int lock_type = -1;
	public int lock_flags = -1;
	public int lock_hold_time_s = -1;
	public int magnetic_sensor_on = -1;
	public int user_button_action = -1;
	public int temp_log_interval_h = -1;
	public int low_battery_warning = -1;
	/** Lock time, seconds since the epoch. */
	public int time = -1;
	public int battery_level_mv = -1;
	public int product_id = -1;

	/**
	 * Empty rather than null until filled.
	 */
	public String serialNumber = "";
	public String firmware = "";
	public String svn = "";
	public String installdescription = "";

	/** Address to blacklist, 6 bytes in the order of the hex string; null for none. */
	public byte[] blacklist_addr;
	/**
	 * True only after setBlacklistClear; setBlacklistAddress turns it off again.
	 */
	public boolean blacklist_clear;

	/** The register image, register 0x02 first. */
	public byte[] getValues() throws IOException {
		// The array order must match register addresses 0x02, 0x04 up to 0x14, so inserting a
		// field shifts every later register; for example, lock_type is the fourth entry, register
		// 0x08, at bytes 6-7.
		int[] registers = new int[] { audio_on, audio_silent_first_hour, audio_silent_last_hour,
				lock_type, lock_flags, lock_hold_time_s, magnetic_sensor_on, user_button_action,
				temp_log_interval_h, low_battery_warning };
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int value : registers) {
			// Only the low 16 bits are kept: -1 becomes FF FF, and 300 becomes 2C 01.
			bos.write(Utility.getbyteValue(value, BluetoothGattCharacteristic.FORMAT_UINT16, 0));
		}
		// Always 20 bytes, 2 per register.
		return bos.toByteArray();
	}

	/** The lock time as UINT32, little-endian. */
	public byte[] getTime() {
		// Only the low 32 bits are sent, so the unread value -1 goes out as FF FF FF FF.
		return Utility.getbyteValue(time, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
	}

	public boolean getlowBattLightWarning() {
		// -1 has every bit set, so an unread value reports both warnings as on.
		return (low_battery_warning & LOW_BATTERY_LIGHT_WARNING) != 0;
	}

	public boolean getlowBattSoundWarning() {
		return (low_battery_warning & LOW_BATTERY_SOUND_WARNING) != 0;
	}

	public void setAudio_on(int audio_on) {
		this.audio_on = audio_on;
	}

	public void setAudio_silent_first_hour(int audio_silent_first_hour) {
		this.audio_silent_first_hour = audio_silent_first_hour;
	}

	public void setAudio_silent_last_hour(int audio_silent_last_hour) {
		this.audio_silent_last_hour = audio_silent_last_hour;
	}

	public void setLockFlags(int lock_flags) {
		this.lock_flags = lock_flags;
	}

	public void setLock_hold_time_s(Integer lock_hold_time_s) {
		this.lock_hold_time_s = lock_hold_time_s;
	}

	public void setLock_type(int lock_type) {
		this.lock_type = lock_type;
	}

	public void setMagnetic_sensor_on(int magnetic_sensor_on) {
		this.magnetic_sensor_on = magnetic_sensor_on;
	}

	public void setUser_button_action(int user_button_action) {
		this.user_button_action = user_button_action;
	}

	public void setTime(int time) {
		this.time = time;
	}

	/**
	 * Replaces the whole register, both flag bits included; to change one flag, combine it with
	 * the current value.
	 */
	public void setlowBatteryWarning(int low_battery_warning) {
		this.low_battery_warning = low_battery_warning;
	}

	/** Blacklists the address given as 12 hex digits, e.g. "AABBCCDDEEFF". */
	public void setBlacklistAddress(String address) {
		// address needs at least 12 characters, read in pairs from the left; shorter input throws
		// StringIndexOutOfBoundsException and non-hex input throws NumberFormatException.
		byte[] addr = new byte[6];
		for (int i = 0; i < 6; i++) {
			addr[i] = (byte) Integer.parseInt(address.substring(2 * i, 2 * i + 2), 16);
		}
		blacklist_addr = addr;
		// Setting an address cancels a clear requested earlier.
		blacklist_clear = false;
	}

	/** Clears the lock's blacklist. */
	public void setBlacklistClear() {
		// A clear request drops any address set earlier.
		blacklist_addr = null;
		blacklist_clear = true;
	}
}
