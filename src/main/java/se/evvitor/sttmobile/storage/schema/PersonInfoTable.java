/*
 * Declares the PERSON_INFO table through 28 enum constants, each pairing a column name with an SQL
 * type string. Static blocks build the COLUMNS and COLUMNS_TYPE arrays from these constants in
 * declaration order. Position i in either array belongs to the constant with ordinal i.
 */
package se.evvitor.sttmobile.storage.schema;

public enum PersonInfoTable {
	ID ("_id","integer primary key autoincrement" ), 
	/**
	 * The server id is typed text here, while the server_id columns in CommonVisitTable,
	 * RegistrationTable and VisitInfoTable are typed integer.
	 */
	SERVER_ID ("serverId", "text"), 
	ALARM_CODE ("alarmCode", "text"), 
	FIRST_NAME ("firstName", "text"), 
	LAST_NAME ("lastName", "text"), 
	SSN ("ssn", "text"), 
	ADDRESS ("address", "text"), 
	ZIP_CODE ("zipCode", "text"), 
	CITY ("city", "text"), 
	DOOR_CODE ("doorCode", "text"), 
	KEY_INFO ("keyInfo", "text"), 
	PHONE_NO ("phoneNo", "text"), 
	IMPORTANT_NOTES ("importantNotes", "text"), 
	ROUTE_DESC ("routeDescription", "text"), 
	RFID ("rfid", "text"), 
    /**
     * The second RFID value has its own column, rfidSecond, next to rfid.
     */
    RFIDSecond("rfidSecond", "text"),
	REMOVE_PROTECTED ("remove_protected", "integer"), 
	OWNER ("owner", "text"),
	DELETE_NAME ("deletename", "integer"),
	DELETE_DATE ("deletedate", "integer"), 
	MAIN_LOCK ("mainlock","integer"), 
	LOCK_VALUE ("lockvalue","integer"),
	RELATIVES_INFO ("relatives","text"),
	HAS_NOTES ("hasNotes","integer"),
	HAS_RELAY ("hasRelay","integer"),
	SHOW_ALLSERVICES ("showAllServices","integer"),
	GRANTED_SERVICES ("grantedServices","text"),
	INACTIVE ("inactive","integer");

	PersonInfoTable(String column_name, String column_type) {
		this.COLUMN_NAME = column_name;
		this.COLUMN_TYPE = column_type;
	}
	
	public static String TABLE_NAME = "PERSON_INFO";
	
	public static String[] COLUMNS = new String[PersonInfoTable.values().length];
	static {
        // This block runs after every constant has been constructed; for example, c = 13 stores
        // "routeDescription", not a name built from ROUTE_DESC.
        for(int c=0; c < PersonInfoTable.values().length; c++) {
            COLUMNS[c] = PersonInfoTable.values()[c].getCOLUMN_NAME();
        }
    }
	
	public static String[] COLUMNS_TYPE = new String[PersonInfoTable.values().length];
	static {
        for(int c=0; c < PersonInfoTable.values().length; c++) {
            COLUMNS_TYPE[c] = PersonInfoTable.values()[c].getCOLUMN_TYPE();
        }
    }
	public String getCOLUMN_TYPE() {
        return COLUMN_TYPE;
    }
	 public String getCOLUMN_NAME() {
	        return COLUMN_NAME;
	    }
	/**
	 * Both fields are public and mutable, but the arrays copy them once at class load, so changing
	 * a field later does not update COLUMNS or COLUMNS_TYPE.
	 */
	public String COLUMN_NAME;
	 public String COLUMN_TYPE;
}
