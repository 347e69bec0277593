/*
 * Describes the ALARM_INFO table as one enum constant per column, each holding a column name and
 * an SQL type definition. Two static blocks copy these pairs, in declaration order, into the
 * parallel arrays COLUMNS and COLUMNS_TYPE. Index i in both arrays belongs to the constant with
 * ordinal i.
 */
package se.evvitor.sttmobile.storage.schema;

public enum AlarmInfoTable {
	ID ("_id","integer primary key autoincrement" ), 
	PERSON_ID ("person_id", "integer"), 
	PERSON_SSN ("person_ssn", "text"), 
	PERSONNEL ("personnel", "text"), 
	DESCRIPTION ("description", "text"), 
	/**
	 * The type string carries a unique constraint, so when used as a column definition a second
	 * row with the same alarm_nr violates it.
	 */
	ALARM_NR ("alarm_nr", "text unique"), 
	STATUS ("status", "text"), 
	TIME_REGISTERED ("time_registered", "integer"),
	TIME_ANSWERED ("time_answered", "integer"), 
	ALARM_CODE ("alarm_code", "text"), 
	VOICE_ALARM ("voice_alarm", "integer"), 
	TIME_CLOSED ("time_closed","integer"),
	MESSAGE ("message","text"),
	SENDER_ID ("sender_id","text"),
	SENDER_PORT ("sender_port","text"),
	SENDER_IP_ADDRESS ("sender_ip_address","text"),
	TIME_VISIT_STARTED ("time_visit_started","integer"),
	LATEST_ALARM_LIST ("latest_alarm_list","text"),
	NEXT_VISIT_LIST ("next_visit_list","text"),
	OWNER ("owner","text"),
	/**
	 * The stored column is isMonitored, not a name derived from the constant, so SQL has to use
	 * COLUMN_NAME.
	 */
	MONITORED ("isMonitored","integer"),
	OPERATOR("operator","text"),
	REASON_TEXT("reason_text","text"),
	DM80SOURCE("dm80_source","text");

	AlarmInfoTable(String column_name, String column_type) {
		this.COLUMN_NAME = column_name;
		this.COLUMN_TYPE = column_type;
	}
	
	public static String TABLE_NAME = "ALARM_INFO";
	
	public static String[] COLUMNS = new String[AlarmInfoTable.values().length];
	static {
        // Runs only after all 24 constants exist, because enum constants are created before the
        // static fields declared after them; the last pass, c = 23, writes "dm80_source".
        for(int c=0; c < AlarmInfoTable.values().length; c++) {
            COLUMNS[c] = AlarmInfoTable.values()[c].getCOLUMN_NAME();
        }
    }
	
	public static String[] COLUMNS_TYPE = new String[AlarmInfoTable.values().length];
	static {
        for(int c=0; c < AlarmInfoTable.values().length; c++) {
            COLUMNS_TYPE[c] = AlarmInfoTable.values()[c].getCOLUMN_TYPE();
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
