/*
 * Queues registration messages in a SQLite table for the current owner. storeRegistration inserts
 * one row and writes the new row id back into the message, getFirstMessage reads one row back into
 * a RegistrationMessage, and deleteRegistartionMessage removes a row by that id. All values are
 * bound as text; a missing stop time is written as "0" and read back as null by getCursorDate. The
 * owner name chosen in the constructor filters both the read and the delete.
 */
package se.evvitor.sttmobile.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import se.evvitor.sttmobile.data.RegistrationMessage;
import se.evvitor.sttmobile.data.User;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.schema.RegistrationTable;

public class RegistrationStorage extends AbstractStorage {
	
	private final DatabaseHelper mDbHelper;
	/**
	 * The map is reused across inserts to hold column names and their values. Its only user,
	 * inserRegsitrationInfo, is called only from the synchronized storeRegistration, so two
	 * inserts never fill it at once, and each insert overwrites all nine keys.
	 */
	private final LinkedHashMap<String, String> initialValues = new LinkedHashMap<String, String>();
	private final String owner;
	
	private final Context mCtx;
	
	public RegistrationStorage(Context ctx) {
		mCtx = ctx;
		mDbHelper = super.getDataBaseHelper(mCtx);
		User user = LoggedInUser.getInstance().user;
		if(user == null || TextUtils.isEmpty(user.name))
			user = getUserData(mCtx);
		owner = user.name;
	}

	public void dumpDataBase() {
		super.dumpDataBase(openDataBase());
	}
    
	public synchronized void storeRegistration(RegistrationMessage message){
		try{
			SQLiteDatabase db = openDataBase();
			StringBuilder sqlSb = new StringBuilder("INSERT INTO ");
			sqlSb.append(RegistrationTable.TABLE_NAME);
			sqlSb.append(" (");
			// One placeholder is generated per column after the first, so the statement follows
			// RegistrationTable.COLUMNS without a hard-coded count.
			List<String> cols = Arrays.asList(RegistrationTable.COLUMNS).subList(1, RegistrationTable.COLUMNS.length);
			sqlSb.append(TextUtils.join(",", cols));
			sqlSb.append(") values (");
			String[] wildCards = new String[cols.size()];
			for(int i=0;i<wildCards.length;i++)
				wildCards[i] = "?";
			sqlSb.append(TextUtils.join(",", wildCards));
			sqlSb.append(")");
			SQLiteStatement insertStmt =  db.compileStatement(sqlSb.toString());
			db.beginTransaction();
			EventLog.add("Started transaction STORE Registration");
			try {
				 inserRegsitrationInfo(message,insertStmt);
				db.setTransactionSuccessful();
			} finally {		
				db.endTransaction();
				// The database is closed after each store, whether or not the insert succeeded.
				// Any exception, including one from compiling the statement, is logged and not
				// rethrown.
				db.close();
			}	
		}catch (Exception e) {
			EventLog.addError("Failed to save registration", e);
		}
	}

	private void inserRegsitrationInfo(RegistrationMessage  message,SQLiteStatement insertStmt) {
		initialValues.put(RegistrationTable.PERSONAL_SERVER_ID.getCOLUMN_NAME(),message.personellID);
		initialValues.put(RegistrationTable.NAME.getCOLUMN_NAME(),message.name);
		initialValues.put(RegistrationTable.START_TIME.getCOLUMN_NAME(),message.visitStartTime.getTime() +"");
		initialValues.put(RegistrationTable.END_TIME.getCOLUMN_NAME(),  message.visitStopTime==null?"0": message.visitStopTime.getTime() + "");
		initialValues.put(RegistrationTable.OWNER.getCOLUMN_NAME(),owner);
		initialValues.put(RegistrationTable.EVENT_TYPE.getCOLUMN_NAME(), message.eventType);
		initialValues.put(RegistrationTable.TEAMID.getCOLUMN_NAME(),message.teamID);
		initialValues.put(RegistrationTable.VISIT_SERVER_ID.getCOLUMN_NAME(), message.visitId);
		initialValues.put(RegistrationTable.VISIT_INSTANCE_ID.getCOLUMN_NAME(),message.instanceId);
		insertStmt.clearBindings();
		int i = 1;
		List<String> cols = Arrays.asList(RegistrationTable.COLUMNS).subList(1, RegistrationTable.COLUMNS.length);
		// Binds follow COLUMNS order, not map order. A column with no value in the map, or with a
		// null value, is bound as an empty string.
		for(String col : cols) {
			String initialValue = initialValues.get(col);
			if(initialValue == null)
				initialValue = "";
			insertStmt.bindString(i++, initialValue);
		}
		// executeInsert returns the new row id, which deleteRegistartionMessage needs to remove
		// this row.
		message.id = insertStmt.executeInsert();	
	}

	public void deleteRegistartionMessage(long id){
		try{
			String where = RegistrationTable.ID.COLUMN_NAME + " = ? AND " + RegistrationTable.OWNER.COLUMN_NAME + " = ?";
			String[] whereArgs = {""+id, owner};
			int deleted = openDataBase().delete(RegistrationTable.TABLE_NAME, where, whereArgs);
			EventLog.add("Deleted count registration: " + deleted);
		}catch (SQLException ex) {
			EventLog.add("Failed to delete Registartion info. " + ex.getMessage());
		}    	
	}
	
	public synchronized RegistrationMessage getFirstMessage(){
		String[] queryColumns = {RegistrationTable.ID.getCOLUMN_NAME(),
				RegistrationTable.PERSONAL_SERVER_ID.getCOLUMN_NAME(),
				RegistrationTable.NAME.getCOLUMN_NAME(), 
				RegistrationTable.START_TIME.getCOLUMN_NAME(),
				RegistrationTable.END_TIME.getCOLUMN_NAME(),
				RegistrationTable.EVENT_TYPE.getCOLUMN_NAME(),
				RegistrationTable.TEAMID.getCOLUMN_NAME(),
				RegistrationTable.VISIT_SERVER_ID.getCOLUMN_NAME(),
				RegistrationTable.VISIT_INSTANCE_ID.getCOLUMN_NAME(),
				RegistrationTable.OWNER.getCOLUMN_NAME()};
		
		String where = RegistrationTable.OWNER.COLUMN_NAME + " = ?";
		String[] whereArgs = {owner};
		// The limit "1" with no ORDER BY returns at most one row for this owner, and which row
		// comes back is left to SQLite.
		Cursor c = openDataBase().query(false, RegistrationTable.TABLE_NAME, queryColumns, where, whereArgs, 
				null, null, null, "1");
		
		RegistrationMessage message = null;
		if (c != null && c.getCount() > 0){
			c.moveToFirst();
			message = new RegistrationMessage();
			// The id is parsed from text, so an id column that cannot be read as a number throws
			// NumberFormatException here.
			message.id = Long.parseLong(getCursorString(c,RegistrationTable.ID));
			message.personellID = getCursorString(c,RegistrationTable.PERSONAL_SERVER_ID);
			message.name = getCursorString(c,RegistrationTable.NAME);
			message.visitStartTime = getCursorDate(c,RegistrationTable.START_TIME); 
			message.visitStopTime = getCursorDate(c,RegistrationTable.END_TIME); 
			message.eventType = getCursorString(c,RegistrationTable.EVENT_TYPE);
			message.teamID= getCursorString(c,RegistrationTable.TEAMID);
			message.owner = getCursorString(c,RegistrationTable.OWNER);
			message.visitId = getCursorString(c,RegistrationTable.VISIT_SERVER_ID);
			message.instanceId = getCursorString(c,RegistrationTable.VISIT_INSTANCE_ID);
			EventLog.add("Message iD: "+message.id);
		}
		if (c != null) {
			c.close();
		}
		return message;
	}
	
	public static boolean getCursorBoolean(Cursor c, RegistrationTable col) {
		int i = c.getInt(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
		// Only 1 counts as true; 0 and any other value give false.
		return i == 1 ? true : false;
	}
	
	public static String getCursorString(Cursor c, RegistrationTable col) {
		return c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
	}
     
	public static Date getCursorDate(Cursor c, RegistrationTable col) {
		String s = getCursorString(c,col);
		// For example, "0" gives null and "1000" gives a Date 1000 ms after the epoch. An empty or
		// non-numeric string throws NumberFormatException.
		Long l = Long.parseLong(s);
		return l==0?null:new Date(l);
	}
}
