/*
 * Maps the seven columns of NOTE_INFO to enum constants, each holding a column name and an SQL
 * type. Static blocks copy both values into COLUMNS and COLUMNS_TYPE in declaration order. The two
 * arrays stay parallel by index.
 */
package se.evvitor.sttmobile.storage.schema;

public enum NoteInfoTable {
	ID ("_id","integer primary key autoincrement" ), 
	SERVERID ("serverID", "text"), 
	NAME ("name", "text"), 
	/**
	 * TIME is typed text while STORE_DATE is typed integer, so the two values use different
	 * storage types.
	 */
	TIME ("time", "text"), 
	DESCRIPTION ("description", "text"), 
	OWNER ("owner", "text"),
	STORE_DATE ("storedate", "integer");
	

	NoteInfoTable(String column_name, String column_type) {
		this.COLUMN_NAME = column_name;
		this.COLUMN_TYPE = column_type;
	}
	
	public static String TABLE_NAME = "NOTE_INFO";
	
	public static String[] COLUMNS = new String[NoteInfoTable.values().length];
	static {
        // With 7 constants the loop fills indexes 0 to 6; COLUMNS[6] becomes "storedate".
        for(int c=0; c < NoteInfoTable.values().length; c++) {
            COLUMNS[c] = NoteInfoTable.values()[c].getCOLUMN_NAME();
        }
    }
	
	public static String[] COLUMNS_TYPE = new String[NoteInfoTable.values().length];
	static {
        for(int c=0; c < NoteInfoTable.values().length; c++) {
            COLUMNS_TYPE[c] = NoteInfoTable.values()[c].getCOLUMN_TYPE();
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
