/*
 * Describes REGISTRATION_INFO as ten enum constants, each holding a column name and an SQL type.
 * Static blocks copy the names and the types into two arrays in declaration order. A column's
 * ordinal is its index in both arrays.
 */
package se.evvitor.sttmobile.storage.schema;

public enum RegistrationTable {
	ID ("_id","integer primary key autoincrement" ),
	/**
	 * The column for PERSONAL_SERVER_ID is named server_id, so SQL must use that string rather
	 * than the constant name.
	 */
	PERSONAL_SERVER_ID ("server_id","integer"),
	NAME ("name","text"),
	START_TIME ("start_time","integer"),
	END_TIME ("end_time","integer"),
	EVENT_TYPE ("eventtype","text"),
	TEAMID ("teamid","text"),
	VISIT_SERVER_ID ("visit_server_id","integer"),
	VISIT_INSTANCE_ID ("visit_instance_id","integer"),
	OWNER ("owner","text");
	
	RegistrationTable(String column_name, String column_type) {
		this.COLUMN_NAME = column_name;
		this.COLUMN_TYPE = column_type;
	}
	
	public static String TABLE_NAME = "REGISTRATION_INFO";
	
	public static String[] COLUMNS = new String[RegistrationTable.values().length];
	static {
        // Ten constants give indexes 0 to 9; COLUMNS[9] is "owner" and COLUMNS_TYPE[9] is "text".
        for(int c=0; c < RegistrationTable.values().length; c++) {
            COLUMNS[c] = RegistrationTable.values()[c].getCOLUMN_NAME();
        }
    }
	
	public static String[] COLUMNS_TYPE = new String[RegistrationTable.values().length];
	static {
        for(int c=0; c < RegistrationTable.values().length; c++) {
            COLUMNS_TYPE[c] = RegistrationTable.values()[c].getCOLUMN_TYPE();
        }
    }
	public String getCOLUMN_TYPE() {
        return COLUMN_TYPE;
    }
	 public String getCOLUMN_NAME() {
	        return COLUMN_NAME;
	    }
	public String COLUMN_NAME;
	 public String COLUMN_TYPE;
}
