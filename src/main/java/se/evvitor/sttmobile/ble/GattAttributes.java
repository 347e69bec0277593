package se.evvitor.sttmobile.ble;

/**
 * UUIDs of the BLE lock's GATT service and its two characteristics, lower case so they compare
 * equal to UUID.toString(). The lock's own values are not in the project; these are plain
 * 16-bit ids on the Bluetooth base UUID.
 */
public class GattAttributes {

	/** The lock service. */
	public static final String ACE_SERVICE = "0000a000-0000-1000-8000-00805f9b34fb";
	/** Login, challenge and answer; firmware data stream. */
	public static final String AUTH_AND_STREAM_CHAR = "0000a001-0000-1000-8000-00805f9b34fb";
	/** Commands and their results, configuration registers. */
	public static final String DATA_AND_COMMAND_CHAR = "0000a002-0000-1000-8000-00805f9b34fb";
}
