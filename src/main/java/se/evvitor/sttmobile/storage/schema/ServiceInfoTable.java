/*
 * Defines the SERVICE_INFO table as seven enum constants, each with a column name and an SQL type.
 * Static blocks copy both values into COLUMNS and COLUMNS_TYPE in declaration order. The two
 * arrays line up by index.
 */
package se.evvitor.sttmobile.storage.schema;

public enum ServiceInfoTable{
	ID ("_id","integer primary key autoincrement" ), 
	/**
	 * TYPE stores its value in the column serviceType, while SERVICETYPE below stores its value in
	 * type, so the column string decides which is which.
	 */
	TYPE ("serviceType", "text"), 
	SERVICEID ("serviceID", "text"), 
	NAME ("name", "text"), 
	SERVICETYPE ("type", "text"), 
	SUBCATEGORY ("subcategory", "text"), 
	/**
	 * A trailing comma before the semicolon is legal in an enum constant list and adds no
	 * constant, so the arrays still hold 7 entries.
	 */
	OWNER ("owner","text"),;
	
	ServiceInfoTable(String column_name, String column_type) {
		this.COLUMN_NAME = column_name;
		this.COLUMN_TYPE = column_type;
	}
	
	public static String TABLE_NAME = "SERVICE_INFO";
	
	public static String[] COLUMNS = new String[ServiceInfoTable.values().length];
	static {
        for(int c=0; c < ServiceInfoTable.values().length; c++) {
            COLUMNS[c] = ServiceInfoTable.values()[c].getCOLUMN_NAME();
        }
    }
	
	public static String[] COLUMNS_TYPE = new String[ServiceInfoTable.values().length];
	static {
        for(int c=0; c < ServiceInfoTable.values().length; c++) {
            COLUMNS_TYPE[c] = ServiceInfoTable.values()[c].getCOLUMN_TYPE();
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
