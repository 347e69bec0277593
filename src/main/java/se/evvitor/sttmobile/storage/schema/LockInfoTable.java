/*
 * Defines the LOCK_INFO table as 21 enum constants, each pairing a column name with an SQL type
 * string. At class load, two static blocks copy the names and the types, in declaration order,
 * into COLUMNS and COLUMNS_TYPE. Entry c of each array comes from the constant with ordinal c.
 */
package se.evvitor.sttmobile.storage.schema;

public enum LockInfoTable {
	ID ("_id","integer primary key autoincrement" ), 
	PERSON_ID ("personId", "integer"), 
	SERVER_PERSON_ID ("serverPersonId", "text"), 
	ADDRESS ("address", "text"), 
	KEY ("key", "text"), 
	DEVICE_NAME ("device_name", "text"), 
	DEVICE_TYPE ("device_type", "integer"), 
	LEGACY_DEVICE_TYPE ("legacy_device_type", "integer"), 
	/**
	 * VALID_FROM and VALID_UNTIL are typed text, not integer as the time columns in the other
	 * tables of this package are.
	 */
	VALID_FROM ("valid_from", "text"),
	VALID_UNTIL ("valid_until", "text"),
	BATTERY_STATUS ("battery_status", "text"),
	OWNER ("owner", "text"),
	INSTALLED_VERSION ("installed_version", "text"),
	RECOMMENDED_VERSION ("recommended_version", "text"),
	CHECKSUM_VERSION ("checksum_version", "integer"),
	BATTERY_LEVEL ("battery_levle", "integer"),
	BATTERY_HEALTH ("battery_health", "integer"),
	DESCRIPTION ("description","text"),
	SERIAL_NUMBER ("serialNumber","text"),
	LOCK_HOLD_TIME ("lock_hold_time","integer"),
	INSTALLATION_TYPE("installation_type","integer");
	
	/**
	 * Declared before the constructor, but nothing in the array blocks reads it, so its place
	 * among the static fields does not matter.
	 */
	public static String TABLE_NAME = "LOCK_INFO";

	LockInfoTable(String column_name, String column_type) {
		this.COLUMN_NAME = column_name;
		this.COLUMN_TYPE = column_type;
	}
	
	public static String[] COLUMNS = new String[LockInfoTable.values().length];
	static {
        // For example, the pass with c = 4 writes "key" into COLUMNS and "text" into COLUMNS_TYPE.
        for(int c=0; c < LockInfoTable.values().length; c++) {
            COLUMNS[c] = LockInfoTable.values()[c].getCOLUMN_NAME();
        }
    }
	
	public static String[] COLUMNS_TYPE = new String[LockInfoTable.values().length];
	static {
        for(int c=0; c < LockInfoTable.values().length; c++) {
            COLUMNS_TYPE[c] = LockInfoTable.values()[c].getCOLUMN_TYPE();
        }
    }
	public String getCOLUMN_TYPE() {
        return COLUMN_TYPE;
    }
	 public String getCOLUMN_NAME() {
	        return COLUMN_NAME;
	    }
	/**
	 * These fields are public and not final; the arrays copy their values once at class load, so a
	 * later assignment here leaves COLUMNS and COLUMNS_TYPE unchanged.
	 */
	public String COLUMN_NAME;
	 public String COLUMN_TYPE;
}
