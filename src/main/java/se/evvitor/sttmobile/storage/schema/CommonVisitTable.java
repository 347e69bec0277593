/*
 * Lists the columns of COMMON_VISIT_INFO, pairing each column name with its SQL type in one enum
 * constant. Static blocks then copy the names and the types into two arrays of 13 entries. Both
 * arrays keep declaration order.
 */
package se.evvitor.sttmobile.storage.schema;

public enum CommonVisitTable {
	ID ("_id","integer primary key autoincrement" ), 
    SERVER_ID ("server_id","integer"),
	NAME ("name","text"),
	START_TIME ("start_time","integer"),
	END_TIME ("end_time","integer"),
	OPERATOR ("operator","text"),
	STATUS ("status","integer"),
	STARTED ("started","integer"),
	OWNER ("owner","text"),
	/**
	 * The column string is the singular performed_service, the same column name VisitInfoTable
	 * uses for its PERFORMED_SERVICES.
	 */
	PERFORMED_SERVICES ("performed_service","text"),
	EXCEPTION_GUID ("exception_guid","text"),
    PATIENS ("patiens","text"),
	DESCRIPTION ("description","text");

	CommonVisitTable(String column_name, String column_type) {
		this.COLUMN_NAME = column_name;
		this.COLUMN_TYPE = column_type;
	}
	
	public static String TABLE_NAME = "COMMON_VISIT_INFO";
	
	public static String[] COLUMNS = new String[CommonVisitTable.values().length];
	static {
        // The index follows the ordinal, so COLUMNS[12] is "description"; inserting a constant in
        // the middle shifts every later index in both arrays.
        for(int c=0; c < CommonVisitTable.values().length; c++) {
            COLUMNS[c] = CommonVisitTable.values()[c].getCOLUMN_NAME();
        }
    }
	
	public static String[] COLUMNS_TYPE = new String[CommonVisitTable.values().length];
	static {
        for(int c=0; c < CommonVisitTable.values().length; c++) {
            COLUMNS_TYPE[c] = CommonVisitTable.values()[c].getCOLUMN_TYPE();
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
