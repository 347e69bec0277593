/*
 * Holds one decoded lock reply to a lock, unlock or calibrate command. readValues overwrites every
 * field from the 8-byte payload through Utility.getIntValue, so when no reply arrives the object
 * keeps its default "not reported" values; because it is Serializable it can be put in an Intent
 * extra.
 */
package se.evvitor.sttmobile.ble.data;

import java.io.Serializable;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The lock's answer to a lock, unlock or calibrate command: the 8 bytes that follow the 00 03
 * header of the data characteristic notification.
 *
 * Byte layout chosen here (little-endian, the lock's BLE description is not in the project):
 * <pre>
 * 0    status            UINT8   0 ok, 6 battery dead, 8 security door, 0x0A wait for door, 11 door open
 * 1    battery_state     SINT8   1/2 low, 3 bad
 * 2-3  batteryVoltage_mv SINT16
 * 4    temperature       SINT8   degrees C
 * 5-6  energyUsage_uAh   SINT16
 * 7    warnings          UINT8   bit flags, 0 = none
 * </pre>
 * A value the lock does not report is sent as all ones (0xFF / 0xFFFF), which reads as -1 in the
 * signed fields; a temperature of -100 means no reading. The defaults below are the same "not
 * reported" values, and status -1 (never sent by the lock) means no answer came at all.
 */
public class BleConfigurationValues implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized objects readable as long as the fields stay the
	 * same.
	 */
	private static final long serialVersionUID = 1L;

	public int status = -1;
	public int battery_state = -1;
	public int batteryVoltage_mv = -1;
	public int temperature = -100;
	public int energyUsage_uAh = -1;
	/**
	 * Unlike the other fields, the default 0 means "no warnings" rather than "unknown".
	 */
	public int warnings = 0;

	/**
	 * data must be the payload after the 2-byte header and hold at least 8 bytes, or
	 * ArrayIndexOutOfBoundsException is thrown; for example, bytes 2-3 of 0x10, 0x0E give 0x0E10 =
	 * 3600 mV.
	 */
	public void readValues(byte[] data) {
		// Read unsigned, so 0xFF gives 255, not -1; status -1 can only come from the default.
		status = Utility.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0, data);
		battery_state = Utility.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 1, data);
		// Bytes FF FF are sign-extended to -1, the "not reported" value.
		batteryVoltage_mv = Utility.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2, data);
		temperature = Utility.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 4, data);
		energyUsage_uAh = Utility.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 5, data);
		warnings = Utility.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7, data);
	}

	@Override
	public String toString() {
		return "BleConfigurationValues status=" + status + " battery_state=" + battery_state
				+ " batteryVoltage_mv=" + batteryVoltage_mv + " temperature=" + temperature
				+ " energyUsage_uAh=" + energyUsage_uAh + " warnings=" + warnings;
	}
}
