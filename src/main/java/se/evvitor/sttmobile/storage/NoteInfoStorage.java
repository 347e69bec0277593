/*
 * Stores notes in a SQLite table and ties each one to the current user's name. insertNoteInfo
 * writes or replaces a row, and getNoteInfoByServerId returns a cursor over that user's matching
 * rows. getVectorNoteInfoFromCursor turns the cursor into NoteInfo objects and closes it. The
 * owner is fixed when the object is built. Deletions run by server id, by store time or over the
 * whole table, and SQL errors are logged or ignored rather than thrown.
 */
package se.evvitor.sttmobile.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import se.evvitor.sttmobile.data.NoteInfo;
import se.evvitor.sttmobile.data.User;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.schema.NoteInfoTable;
import se.evvitor.sttmobile.util.CalendarUtil;

public class NoteInfoStorage extends AbstractStorage {

	private SQLiteDatabase mSqlDatBase = null;
	private final DatabaseHelper mDbHelper;
	private final String owner;
	private final Context mCtx;
	
	/**
	 * The logged-in user is preferred. When that user is missing or has an empty name, the stored
	 * user data is read instead, and its name is the owner for the life of this object.
	 */
	public NoteInfoStorage(Context ctx) {
		mCtx = ctx;
		mDbHelper = super.getDataBaseHelper(mCtx);
		User user = LoggedInUser.getInstance().user;
		if(user == null || TextUtils.isEmpty(user.name))
			user = getUserData(mCtx);
		owner = user.name;
	}

	private SQLiteDatabase openDb() throws SQLException {
		if (mSqlDatBase == null) {
			mSqlDatBase = mDbHelper.getWritableDatabase();
		} else {
			if (!mSqlDatBase.isOpen())
				mSqlDatBase = mDbHelper.getWritableDatabase();
			else
				if (mSqlDatBase.isOpen()) {
				}
		}
		return mSqlDatBase;
	}

	public void insertNoteInfo(NoteInfo noteInfo, String serverId) throws IOException
	{
		EventLog.add("insert note info");
		SQLiteDatabase db = openDataBase();
		String s = NoteInfoTable.TABLE_NAME;
		// The first entry of COLUMNS is skipped, so the remaining names must line up with the six
		// placeholders and the six binds below; adding a column means changing all three.
		List<String> cols = Arrays.asList(NoteInfoTable.COLUMNS).subList(1, NoteInfoTable.COLUMNS.length);
		String s1 = TextUtils.join(",", cols);
		SQLiteStatement insertStmt = db.compileStatement("INSERT OR REPLACE INTO " + s + " (" +  s1 +  ") VALUES (?,?,?,?,?,?)");
		// Values are bound as text, in column order
		insertStmt.bindString(1, String.valueOf(serverId));
		// String.valueOf turns a null field into the text "null", so a missing name, date or
		// description is stored as that word rather than as SQL NULL.
		insertStmt.bindString(2, String.valueOf(noteInfo.name));
		insertStmt.bindString(3, String.valueOf(noteInfo.date));
		insertStmt.bindString(4, String.valueOf(noteInfo.description));
		insertStmt.bindString(5, String.valueOf(owner));
		// The store time is saved as milliseconds, and deleteOldEntries compares against it.
		insertStmt.bindString(6, String.valueOf(CalendarUtil.getTime().getTime()));

		db.beginTransaction();
		try {
			insertStmt.executeInsert();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}		
	}
	
	

	public Cursor getNoteInfoByServerId(String serverId)
	{
		String[] queryColumns = { 
				  NoteInfoTable.NAME.getCOLUMN_NAME(),
		          NoteInfoTable.TIME.getCOLUMN_NAME(),
				  NoteInfoTable.DESCRIPTION.getCOLUMN_NAME(),
				  NoteInfoTable.STORE_DATE.getCOLUMN_NAME() 
		};
		StringBuilder statement = new StringBuilder("SELECT ");
		for (int pos = 0; pos < queryColumns.length; ++pos) {
			statement.append(queryColumns[pos]);
			if (pos < (queryColumns.length - 1)) {
				statement.append(",");
			}
		}
		statement.append(" FROM ");
		statement.append(NoteInfoTable.TABLE_NAME);
		statement.append(" WHERE " + NoteInfoTable.SERVERID.COLUMN_NAME + "=?");
	
		statement.append(" AND " + NoteInfoTable.OWNER.COLUMN_NAME + "=?");

		SQLiteDatabase db = openDataBase();
		Cursor c = db.rawQuery(statement.toString(), new String[] {String.valueOf(serverId), String.valueOf(owner)});
		// An empty result is closed and returned as null, so callers get either null or a cursor
		// with at least one row that they must close.
		if(c.getCount()==0){
			c.close();
			c = null;
		}
		return c;
	}
		

	/**
	 * The cursor is closed if it is not null. The result is null for a null or failing cursor and
	 * for zero rows, so a non-null result holds at least one note; a null cursor makes
	 * getNoteInfos throw, and that is logged here.
	 */
	public static Vector<NoteInfo> getVectorNoteInfoFromCursor(Cursor c) {
		Vector<NoteInfo>  v = null;
		try {
			v = getNoteInfos(c);
		} catch (Exception ers) {
			EventLog.add("getVectorNoteInfoFromCursor:"+ers.getMessage());
			EventLog.add(""+ers.getStackTrace());
		} finally {
			EventLog.add("getVectorNoteInfoFromCursor Close cursor");
			if (c != null)
				c.close();
		}
		
		if(v!=null)
		{
			if(v.size()<=0)
			{
				EventLog.add("Number of Notes: 0");
				v = null;
			}else{
				EventLog.add("Number of Notes: " + v.size());
			}
		}
		
		return v;
	}

	private static Vector<NoteInfo> getNoteInfos(Cursor c) {
		Vector<NoteInfo>  v = new Vector<NoteInfo>();
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (c.isAfterLast() != true) {
				NoteInfo noteInfo = new NoteInfo();
				noteInfo.name = getCursorString(c, NoteInfoTable.NAME);
				noteInfo.date  = getCursorString(c, NoteInfoTable.TIME);
				noteInfo.description = getCursorString(c, NoteInfoTable.DESCRIPTION);
				v.add(noteInfo);
				c.moveToNext();
			}
		}else{
			c.close();
			v = null;
		}
		return v;
	}

	public static String getCursorString(Cursor c, NoteInfoTable col) {
		return c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
	}	
	
	public void deleteAllNoteInfo()
	{
		try{
			 // The where clause "1" is true for every row, so the table is cleared for all owners.
			 openDataBase().delete(NoteInfoTable.TABLE_NAME,
					"1",null);
		}catch (SQLException e) {
		}    	
	}

	public void delete(String serverId) {
		try{
			String selection = NoteInfoTable.SERVERID.getCOLUMN_NAME() + "=?";
			// Rows are matched on server id alone, so rows for that id are removed whatever their
			// owner.
			int count = openDataBase().delete(NoteInfoTable.TABLE_NAME,selection,new String[] {String.valueOf(serverId)});
			EventLog.add("deleteAllEnteriesSetToDeleted: Removed " + count + " rows from db");
		}catch (SQLException e) {
		}
	}

	public void deleteOldEntries(Date dateTimeLimit) {
		// A null limit, or one at or before zero milliseconds, deletes nothing. A limit of 5000 ms
		// removes each row whose store time is below 5000.
		if (dateTimeLimit != null && dateTimeLimit.getTime() > 0) {
			try {
				int count = openDataBase().delete(NoteInfoTable.TABLE_NAME, NoteInfoTable.STORE_DATE.COLUMN_NAME + "<" + dateTimeLimit.getTime(), null);
				EventLog.add("VisitStorage: Removed " + count + " rows from db");
			} catch (SQLException ex) {
				EventLog.addError("Failed to delete old visits.", ex);
			}
		}
	}

}
