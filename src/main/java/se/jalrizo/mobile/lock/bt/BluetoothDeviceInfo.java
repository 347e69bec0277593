/*
 * Plain holder for one lock found by a Bluetooth search, which the searcher fills in and hands to
 * its event listener.
 */
package se.jalrizo.mobile.lock.bt;

public class BluetoothDeviceInfo {
	private int lockType;
	public String bleAdress="";
	private String address = null;
	/**
	 * Stays null unless the device name carries a battery marker; it then holds BATTERY_LOW or
	 * BATTERY_NORMAL.
	 */
	private String batterySatus = null;
	
	
	public static final String BATTERY_LOW = "Low";
	public static final String BATTERY_NORMAL = "Normal";

	public int getLockType() {
		return lockType;
	}
	public void setLockType(int lockType) {
		this.lockType = lockType;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getBatterySatus() {
		return batterySatus;
	}
	
	public void setBatterySatus(String batterySatus) {
		this.batterySatus = batterySatus;
	}
}
