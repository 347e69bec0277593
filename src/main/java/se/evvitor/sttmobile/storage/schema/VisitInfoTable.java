/*
 * Lists the 41 columns of VISIT_INFO as enum constants, each pairing a column name with an SQL
 * type string. Besides the visit's own fields, the table also has columns for person details, most
 * of them under PersonInfoTable's column names. Static blocks copy the names and the types into
 * COLUMNS and COLUMNS_TYPE in declaration order, so index i in both matches ordinal i.
 */
package se.evvitor.sttmobile.storage.schema;

public enum VisitInfoTable{
	ID ("_id","integer primary key autoincrement" ),
	SERVER_ID ("server_id","integer"),
	PERSON_ID ("person_id","integer"),
	/**
	 * person_ssn is typed integer here, while AlarmInfoTable types its person_ssn column as text.
	 */
	PERSON_SSN ("person_ssn","integer"),
	NAME ("name","text"),
	DESCRIPTION ("description","text"),
	START_TIME ("start_time","integer"),
	END_TIME ("end_time","integer"),
	EXPECTED_DURATION ("expected_duration","integer"),
	OPERATOR ("operator","text"),
	PLANNED_SERVICES ("planned_services","text"),
	STATUS ("status","integer"),
	NEXT_VISIT_DESCRIPTION ("next_visit_description","text"),
	NEXT_VISIT_ID ("next_visit_id","integer"),
	STARTED ("started","integer"),
	OWNER ("owner","text"),
	DOUBLE_VISIT_NAME ("double_visit_name","text"),
	DOUBLE_VISIT_PHONE ("double_visit_phone","text"),
	PERFORMED_SERVICES ("performed_service","text"),
	EXCEPTION_GUID ("exception_guid","text"),
	VISIT_LOCK ("islocked","integer"),
	OLD_TIME ("old_time","integer"),
	//For getting details from person table.
	ALARM_CODE ("alarmCode", "text"),
	/**
	 * From ALARM_CODE through RFID, each column string is identical to the one in PersonInfoTable.
	 */
	FIRST_NAME ("firstName", "text"),
	LAST_NAME ("lastName", "text"),
	ADDRESS ("address", "text"),
	ZIP_CODE ("zipCode", "text"),
	CITY ("city", "text"),
	DOOR_CODE ("doorCode", "text"),
	KEY_INFO ("keyInfo", "text"),
	PHONE_NO ("phoneNo", "text"),
	IMPORTANT_NOTES ("importantNotes", "text"),
	ROUTE_DESC ("routeDescription", "text"),
	RFID ("rfid", "text"),
	TRAVELMODE ("travelMode", "text"),
	/**
	 * This MAIN_LOCK is stored as lockicon, whereas PersonInfoTable stores its MAIN_LOCK as
	 * mainlock.
	 */
	MAIN_LOCK ("lockicon","integer"),
	MAIN_LOCKVALUE ("mainlockvalue","integer"),
	SPECILA_NOTE ("specialNotesVisit", "text"),
	INSTANCE_ID ("instance_id","integer"),
	PERSON_SERVER_ID("person_server_id","integer"),
	IS_INFO ("is_info", "integer");

	VisitInfoTable(String column_name, String column_type) {
		this.COLUMN_NAME = column_name;
		this.COLUMN_TYPE = column_type;
	}
	
	public static String TABLE_NAME = "VISIT_INFO";
	
	public static String[] COLUMNS = new String[VisitInfoTable.values().length];
	static {
        // The last pass, c = 40, writes "is_info" into COLUMNS; adding a constant anywhere but the
        // end shifts the indexes of every constant after it.
        for(int c=0; c < VisitInfoTable.values().length; c++) {
            COLUMNS[c] = VisitInfoTable.values()[c].getCOLUMN_NAME();
        }
    }
	
	public static String[] COLUMNS_TYPE = new String[VisitInfoTable.values().length];
	static {
        for(int c=0; c < VisitInfoTable.values().length; c++) {
            COLUMNS_TYPE[c] = VisitInfoTable.values()[c].getCOLUMN_TYPE();
        }
    }
	public String getCOLUMN_TYPE() {
        return COLUMN_TYPE;
    }
	 public String getCOLUMN_NAME() {
	        return COLUMN_NAME;
	    }
	/**
	 * The arrays copy these public, non-final fields once at class load, so assigning a field
	 * afterwards does not change COLUMNS or COLUMNS_TYPE.
	 */
	public String COLUMN_NAME;
	 public String COLUMN_TYPE;
}
