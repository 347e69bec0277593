/*
 * Stores and reads service consumer records in a local SQLite table, tagging each row with the
 * logged-in user's name as owner; most reads filter on that owner. A whole stream can be imported
 * in one transaction with a precompiled INSERT, or consumers can be added one at a time. A row
 * that already has the consumer's server id is updated rather than duplicated, and each consumer's
 * locks are written through LockInfoStorage under the local row id. Setters change single flags,
 * cleanup methods delete rows by protection or delete date, and readers return raw cursors, search
 * suggestion rows or ServiceConsumer objects. The static cursor helpers undo the write encoding:
 * flags as "1"/"0", dates as milliseconds or "0", and relatives and service ids as delimited text.
 */
package se.evvitor.sttmobile.storage;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import se.evvitor.sttmobile.ApplicationState;
import se.evvitor.sttmobile.R;
import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.RelativeInfo;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.data.SttXmlParser;
import se.evvitor.sttmobile.data.User;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.schema.PersonInfoTable;

public class PersonInfoStorage extends AbstractStorage{

	private static final String TAG = PersonInfoStorage.class.getSimpleName();
	/**
	 * Marker written in place of an empty relative name or phone number, so that each relative
	 * entry always has two non-empty parts when it is split again on read.
	 */
	private static String INFO_TAG = "#tagindfo#";
	private final Context mCtx;
	private final DatabaseHelper mDbHelper;
	/**
	 * Connection cached by openDb only; the other methods get their database from openDataBase.
	 */
	private SQLiteDatabase mSqlDatBase = null;
	/**
	 * User name written to the OWNER column and used as a filter by most queries; it is refreshed
	 * from LoggedInUser when empty, and searchPersonInfo always refreshes it.
	 */
	private String owner;
	/**
	 * Column name to value map reused by every insertPersonInfo(pi, stmt) call; each call puts the
	 * same keys, so a previous consumer's values are always overwritten before binding.
	 */
	private final LinkedHashMap<String, String> initialValues = new LinkedHashMap<String, String>();

	public PersonInfoStorage(Context ctx) {
		mCtx = ctx;
		mDbHelper = getDataBaseHelper(mCtx);
		// The owner comes from the logged-in user if one with a name is present, otherwise from
		// the stored user data loaded by getUserData.
		User user = LoggedInUser.getInstance().user;
		if (user == null || TextUtils.isEmpty(user.name))
			user = getUserData(mCtx);
		owner = user.name;
	}

	/**
	 * Returns the cached writable database, asking the helper for a new one when none has been
	 * opened yet or the cached one has been closed.
	 */
	private SQLiteDatabase openDb() throws SQLException {
		if (mSqlDatBase == null) {
			mSqlDatBase = mDbHelper.getWritableDatabase();
		}

		else if (!mSqlDatBase.isOpen()) {
			mSqlDatBase = mDbHelper.getWritableDatabase();
		} else if (mSqlDatBase.isOpen()) {
			// already opened
		}
		return mSqlDatBase;
	}

	/**
	 * Imports every consumer from the parser stream in one transaction. Lock rows are cleared
	 * first, except protected ones, and each consumer is then inserted or updated with its locks.
	 * An IOException from the stream skips setTransactionSuccessful, so the transaction is rolled
	 * back. In all cases the statement is closed, the transaction ended and the database closed.
	 */
	public void insertPersonInfo(SttXmlParser.PersonInfoStream piStream) throws IOException {
		StringBuilder sqlSb = new StringBuilder("INSERT INTO ");
		sqlSb.append(PersonInfoTable.TABLE_NAME);
		sqlSb.append(" (");
		// The first entry of COLUMNS is left out of the statement; the remaining names set both
		// the column list and the order in which insertPersonInfo(pi, stmt) binds values.
		List<String> cols = Arrays.asList(PersonInfoTable.COLUMNS).subList(1, PersonInfoTable.COLUMNS.length);
		sqlSb.append(TextUtils.join(",", cols));
		sqlSb.append(") VALUES (");
		// One "?" per listed column. For example, if COLUMNS held 5 names, the statement would
		// read "(b,c,d,e) VALUES (?,?,?,?)".
		String[] wildCards = new String[cols.size()];
		int i;
		for (i = 0; i < wildCards.length; i++) {
			wildCards[i] = "?";
		}
		sqlSb.append(TextUtils.join(",", wildCards));
		sqlSb.append(")");
		SQLiteDatabase db = openDataBase();
		// Compiled once and reused for every consumer in the stream; each call rebinds it.
		SQLiteStatement insertStmt = db.compileStatement(sqlSb.toString());
		db.beginTransaction();
		Log.i(TAG, "Started transaction");
		i = 0;
	    try {
	    	LockInfoStorage lis = new LockInfoStorage(mCtx);
	    	// Lock cleanup runs before any consumer is read, so the locks written below replace
	    	// the old unprotected ones.
	    	lis.deleteAllLockInfoExceptProtected();
	    	lis.deleteAllLockInfoWithPersonToDelete();
	        while (true) {
				ServiceConsumer pi = piStream.getNextPersonInfo();
				if (pi == null) {
					break;
				}

				i++;
				// Progress is logged at every thousandth consumer: 1000, 2000 and so on.
				if (i % 1000 == 0) {
					Log.i(TAG, String.valueOf(i));
				}
				long id;
				// Returns the new row id, or the existing row's id when a row with the same server
				// id already exists; the locks below are linked to that id.
				id = insertPersonInfo(pi, insertStmt);
				try {
					if (pi.locks != null) {
						Enumeration<LockInfo> e = pi.locks.elements();
						while (e.hasMoreElements()) {
							LockInfo li = e.nextElement();
							li.personId = id;
							lis.insertLockInfo(li, pi.serverId);
						}
					}
				} catch (Exception e) {
					Log.wtf(TAG, e);
					Log.i(TAG, e.getStackTrace().toString());
					EventLog.add("***** Exception:  " + e.getMessage());
				}
	        }
	        db.setTransactionSuccessful();
	    } finally {
	    	insertStmt.close();
	        db.endTransaction();
	        db.close();
	    	Log.i(TAG, "Ended transaction");
	    }
	} 
	
	/**
	 * Adds a single consumer in its own transaction with a freshly compiled statement and returns
	 * the row id from insertPersonInfo(pi, stmt). Unlike the stream import, it clears no lock rows
	 * first and leaves the database open. updateServiceConsumer calls it when no row matched.
	 */
	public long insertPersonInfo(ServiceConsumer pi) throws IOException {
		long rowId = 0;
		SQLiteDatabase db = openDataBase();
		StringBuilder sqlSb = new StringBuilder("INSERT INTO ");
		sqlSb.append(PersonInfoTable.TABLE_NAME);
		sqlSb.append(" (");
		List<String> cols = Arrays.asList(PersonInfoTable.COLUMNS).subList(1, PersonInfoTable.COLUMNS.length);
		sqlSb.append(TextUtils.join(",", cols));
		sqlSb.append(") VALUES (");
		String[] wildCards = new String[cols.size()];
		int i;
		for (i = 0; i < wildCards.length; i++) {
			wildCards[i] = "?";
		}
		sqlSb.append(TextUtils.join(",", wildCards));
		sqlSb.append(")");
		SQLiteStatement insertStmt = db.compileStatement(sqlSb.toString());
		db.beginTransaction();
		Log.i(TAG, "Started adding one PersonInfo");
	    try {
			i = 0;
            LockInfoStorage lis = new LockInfoStorage(mCtx);
            i++;
            long id;
            id = insertPersonInfo(pi, insertStmt);
            rowId = id;

            try {
                if (pi.locks != null) {
                    Enumeration<LockInfo> e = pi.locks.elements();
                    while (e.hasMoreElements()) {
                        LockInfo li = e.nextElement();
                        li.personId = id;
                        lis.insertLockInfo(li, pi.serverId);
                    }
                }
            } catch (Exception e) {
                Log.i(TAG, e.getStackTrace().toString());
            }
	        db.setTransactionSuccessful();
	    } finally {
	        db.endTransaction();
	    	Log.i(TAG, "Ended transaction");
	    }
		return rowId;
	}

	/*
	 * insert service consumer to Person table. Before do insertion, 
	 * check to see whether there is already an item exists on the 
	 * local PersonInfo table matching the server id(one of this info 
	 * contained in pi); if so, that row is updated instead. Return value 
	 * is the new inserted id, or the id of the existing row.
	 */
	public long insertPersonInfo(ServiceConsumer pi, SQLiteStatement insertStmt) {
		// Zero means no existing row was found; any other value is the id of the row that will be
		// updated.
		long personId = 0;
		Cursor c = null;
		
		if (!TextUtils.isEmpty(pi.serverId)) {
			// The lookup is limited to the current owner, so another user's row with the same
			// server id does not count as existing.
			c = getPersonInfoCursorByServerId(pi.serverId);
			if (c != null && c.moveToFirst()) {
				personId = Integer.parseInt(getCursorString(c, PersonInfoTable.ID));
				c.close();
			}
		}
		
		// New consumer: every column value is put into the shared map and bound in COLUMNS order.
		if (personId == 0) {
			initialValues.put(PersonInfoTable.FIRST_NAME.getCOLUMN_NAME(), pi.firstName);
			initialValues.put(PersonInfoTable.LAST_NAME.getCOLUMN_NAME(), pi.lastName);
			initialValues.put(PersonInfoTable.ALARM_CODE.getCOLUMN_NAME(), pi.alarmCode);
			initialValues.put(PersonInfoTable.ADDRESS.getCOLUMN_NAME(), pi.address);
			initialValues.put(PersonInfoTable.CITY.getCOLUMN_NAME(), pi.city);
			initialValues.put(PersonInfoTable.ZIP_CODE.getCOLUMN_NAME(), pi.zipCode);
			initialValues.put(PersonInfoTable.PHONE_NO.getCOLUMN_NAME(), pi.phoneNo);
			initialValues.put(PersonInfoTable.KEY_INFO.getCOLUMN_NAME(), pi.keyInfo);
			initialValues.put(PersonInfoTable.DOOR_CODE.getCOLUMN_NAME(), pi.doorCode);
			initialValues.put(PersonInfoTable.IMPORTANT_NOTES.getCOLUMN_NAME(), pi.importantNotes);
			initialValues.put(PersonInfoTable.ROUTE_DESC.getCOLUMN_NAME(), pi.routeDescription);
			String rfid = null, rfidSecond = null;
			// RFID values are stored in lower case, so getPersonInfoCursorByRfid's equality match
			// expects lower-case input.
			if(pi.rfid != null ) {
				rfid = pi.rfid.toLowerCase();
			}
			if(pi.rfidSecond != null) {
				rfidSecond = pi.rfidSecond.toLowerCase();
			}
			initialValues.put(PersonInfoTable.RFID.getCOLUMN_NAME(), rfid);
			initialValues.put(PersonInfoTable.RFIDSecond.getCOLUMN_NAME(), rfidSecond);
			initialValues.put(PersonInfoTable.SSN.getCOLUMN_NAME(), pi.ssn);
			initialValues.put(PersonInfoTable.SERVER_ID.getCOLUMN_NAME(), pi.serverId);
			// Booleans are stored as "1" or "0", which getCursorBoolean reads back.
			initialValues.put(PersonInfoTable.REMOVE_PROTECTED.getCOLUMN_NAME(), pi.deleteProtected ? "1" : "0");
			initialValues.put(PersonInfoTable.OWNER.getCOLUMN_NAME(), owner);
			initialValues.put(PersonInfoTable.DELETE_NAME.getCOLUMN_NAME(), pi.delete ? "1" : "0");
			// A missing delete date is stored as "0", and getCursorDate turns "0" back into null;
			// otherwise the value is milliseconds since the epoch.
			initialValues.put(PersonInfoTable.DELETE_DATE.getCOLUMN_NAME(), pi.deleteDate == null ? "0" : pi.deleteDate
					.getTime()
					+ "");
			initialValues.put(PersonInfoTable.MAIN_LOCK.getCOLUMN_NAME(), pi.mainLock ? "1" : "0");
			initialValues.put(PersonInfoTable.LOCK_VALUE.getCOLUMN_NAME(), pi.mainLockValue + "");
			String relativeInfo = getRelatives(pi.relatives);
			initialValues.put(PersonInfoTable.RELATIVES_INFO.getCOLUMN_NAME(), relativeInfo);
			initialValues.put(PersonInfoTable.HAS_NOTES.getCOLUMN_NAME(), pi.hasNotes ? "1" : "0");
			initialValues.put(PersonInfoTable.HAS_RELAY.getCOLUMN_NAME(), pi.hasRelay ? "1" : "0");
			initialValues.put(PersonInfoTable.INACTIVE.getCOLUMN_NAME(), pi.isInactive ? "1" : "0");
			initialValues.put(PersonInfoTable.SHOW_ALLSERVICES.getCOLUMN_NAME(), pi.showAllServices + "");
			String serviceIDs = getGrantedServiceIDs(pi.grantedServicesId);
			initialValues.put(PersonInfoTable.GRANTED_SERVICES.getCOLUMN_NAME(), serviceIDs);

			try {
				// Clears the previous consumer's bindings, because the same compiled statement is
				// reused across calls in a batch import.
				insertStmt.clearBindings();
			}catch (Exception e ){
				EventLog.add("exception in: " + e);
			}

			int i = 1;
			List<String> cols = Arrays.asList(PersonInfoTable.COLUMNS).subList(1, PersonInfoTable.COLUMNS.length);
			for (String col : cols) {
				String initialValue = initialValues.get(col);
				// Null values are bound as empty strings, because SQLiteStatement.bindString does
				// not accept null. A column in COLUMNS with no map entry is also bound as "".
				if (initialValue == null) {
					initialValue = "";
				}
				insertStmt.bindString(i++, initialValue);
			}
			// The id returned here is the row id of the new row.
			personId = insertStmt.executeInsert();
		} else {
			/* update the existing row instead. */
			updateServiceConsumer(pi);
		}
		
		if (c!= null) {
			c.close();
		}
		
		return personId;
	}

	/**
	 * Sets the delete protected flag
	 */
	public void setDeleteProtected(ServiceConsumer pi) {
		// The match uses server id and ssn joined with AND, each included only when non-empty and
		// escaped with sqlEscapeString. For example, serverId "12" and an empty ssn give
		// SERVER_ID='12'. Unlike updateMainLock, this filter does not include the owner.
		StringBuilder whereClause = new StringBuilder();
		int count = 0;
		if (pi.serverId != null && pi.serverId.length() > 0) {
			count++;
			whereClause.append(PersonInfoTable.SERVER_ID.COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(pi.serverId));
		}
		if (pi.ssn != null && pi.ssn.length() > 0) {
			if (count > 0)
				whereClause.append(" AND ");
			count++;
			whereClause.append(PersonInfoTable.SSN.COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(pi.ssn));
		}
		whereClause.append("");
		ContentValues initialValues = new ContentValues();
		initialValues.put(PersonInfoTable.REMOVE_PROTECTED.getCOLUMN_NAME(), pi.deleteProtected ? "1" : "0");
		// The number of changed rows is only logged, not returned.
		int res = openDataBase().update(PersonInfoTable.TABLE_NAME, initialValues, whereClause.toString(), null);
		EventLog.add("setDeleteProtected: " + res + " was protected.");
	}

	/**
	 * Set the main lock flag
	 */
	public void setMainLock(ServiceConsumer pi) {
		// The match is built the same way as in setDeleteProtected: server id and/or ssn, with no
		// owner filter.
		StringBuilder whereClause = new StringBuilder();
		int count = 0;
		if (pi.serverId != null && pi.serverId.length() > 0) {
			count++;
			whereClause.append(PersonInfoTable.SERVER_ID.COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(pi.serverId));
		}
		if (pi.ssn != null && pi.ssn.length() > 0) {
			if (count > 0)
				whereClause.append(" AND ");
			count++;
			whereClause.append(PersonInfoTable.SSN.COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(pi.ssn));
		}
		whereClause.append("");
		ContentValues initialValues = new ContentValues();
		initialValues.put(PersonInfoTable.MAIN_LOCK.getCOLUMN_NAME(), pi.mainLock ? "1" : "0");
		int res = openDataBase().update(PersonInfoTable.TABLE_NAME, initialValues, whereClause.toString(), null);
		EventLog.add("setmainlock: " + res + " mainlock.");
	}

	/**
	 * Set the main lock value
	 */
	public void setMainLockValue(ServiceConsumer pi) {
		// The match is built the same way as in setDeleteProtected: server id and/or ssn, with no
		// owner filter.
		StringBuilder whereClause = new StringBuilder();
		int count = 0;
		if (pi.serverId != null && pi.serverId.length() > 0) {
			count++;
			whereClause.append(PersonInfoTable.SERVER_ID.COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(pi.serverId));
		}
		if (pi.ssn != null && pi.ssn.length() > 0) {
			if (count > 0)
				whereClause.append(" AND ");
			count++;
			whereClause.append(PersonInfoTable.SSN.COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(pi.ssn));
		}
		whereClause.append("");
		ContentValues initialValues = new ContentValues();
		// The value is put as the integer itself, whereas the insert paths store it as a string;
		// getUsers and getPersonInfoFromCursor parse it back with Integer.parseInt.
		initialValues.put(PersonInfoTable.LOCK_VALUE.getCOLUMN_NAME(), pi.mainLockValue);
		int res = openDataBase().update(PersonInfoTable.TABLE_NAME, initialValues, whereClause.toString(), null);
		EventLog.add("setmainlockValue: " + res + " mainlock.");
	}

	/**
	 * Set the main lock flag of the owner's consumer with the given server id
	 */
	public void updateMainLock(String serverID, int mainLock) {
		// Unlike the ServiceConsumer setters, this matches on owner and server id, both passed as
		// bound arguments.
		String where = PersonInfoTable.OWNER.COLUMN_NAME + " = ?" + " And " + PersonInfoTable.SERVER_ID.COLUMN_NAME
				+ "= ?";
		String[] whereArgs = { owner, serverID };
		ContentValues initialValues = new ContentValues();
		initialValues.put(PersonInfoTable.MAIN_LOCK.getCOLUMN_NAME(), mainLock);
		int res = openDataBase().update(PersonInfoTable.TABLE_NAME, initialValues, where, whereArgs);
		EventLog.add("updateMainLock: " + res);
	}

	/**
	 * Set the delete flag, delete date and delete protected flag
	 */
	public void setDeleted(ServiceConsumer pi) {
		// The match uses server id and/or ssn as in setDeleteProtected; the three delete-related
		// columns are written in one update.
		StringBuilder whereClause = new StringBuilder();
		int count = 0;
		if (pi.serverId != null && pi.serverId.length() > 0) {
			count++;
			whereClause.append(PersonInfoTable.SERVER_ID.COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(pi.serverId));
		}
		if (pi.ssn != null && pi.ssn.length() > 0) {
			if (count > 0)
				whereClause.append(" AND ");
			count++;
			whereClause.append(PersonInfoTable.SSN.COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(pi.ssn));
		}
		whereClause.append("");
		ContentValues initialValues = new ContentValues();
		initialValues.put(PersonInfoTable.DELETE_NAME.getCOLUMN_NAME(), pi.delete ? "1" : "0");
		initialValues.put(PersonInfoTable.DELETE_DATE.getCOLUMN_NAME(), pi.deleteDate == null ? "0" : pi.deleteDate
				.getTime()
				+ "");
		initialValues.put(PersonInfoTable.REMOVE_PROTECTED.getCOLUMN_NAME(), pi.deleteProtected ? "1" : "0");

		int res = openDataBase().update(PersonInfoTable.TABLE_NAME, initialValues, whereClause.toString(), null);
		EventLog.add("setDelete: " + res + " was to delete.");
	}

	/*
	 * update the service consumer in the Person table, matched by server id, 
	 * ssn or alarm code, and insert its locks. If no row matched, the consumer 
	 * is inserted instead. Return value is the person id.
	 */
	public long updateServiceConsumer(ServiceConsumer pi) {
		// Every writable column is written except ALARM_CODE, which is used only as a last-resort
		// match key below.
		ContentValues initialValues = new ContentValues();
		initialValues.put(PersonInfoTable.FIRST_NAME.getCOLUMN_NAME(), pi.firstName);
		initialValues.put(PersonInfoTable.LAST_NAME.getCOLUMN_NAME(), pi.lastName);
		initialValues.put(PersonInfoTable.ADDRESS.getCOLUMN_NAME(), pi.address);
		initialValues.put(PersonInfoTable.CITY.getCOLUMN_NAME(), pi.city);
		initialValues.put(PersonInfoTable.ZIP_CODE.getCOLUMN_NAME(), pi.zipCode);
		initialValues.put(PersonInfoTable.PHONE_NO.getCOLUMN_NAME(), pi.phoneNo);
		initialValues.put(PersonInfoTable.KEY_INFO.getCOLUMN_NAME(), pi.keyInfo);
		initialValues.put(PersonInfoTable.DOOR_CODE.getCOLUMN_NAME(), pi.doorCode);
		initialValues.put(PersonInfoTable.IMPORTANT_NOTES.getCOLUMN_NAME(), pi.importantNotes);
		initialValues.put(PersonInfoTable.ROUTE_DESC.getCOLUMN_NAME(), pi.routeDescription);
		String rfid = null, rfidSecond = null;
		if(pi.rfid != null ) {
			rfid = pi.rfid.toLowerCase();
		}
		if(pi.rfidSecond != null) {
			rfidSecond = pi.rfidSecond.toLowerCase();
		}
		initialValues.put(PersonInfoTable.RFID.getCOLUMN_NAME(), rfid);
		initialValues.put(PersonInfoTable.RFIDSecond.getCOLUMN_NAME(), rfidSecond);
		initialValues.put(PersonInfoTable.SSN.getCOLUMN_NAME(), pi.ssn);
		initialValues.put(PersonInfoTable.SERVER_ID.getCOLUMN_NAME(), pi.serverId);
		initialValues.put(PersonInfoTable.REMOVE_PROTECTED.getCOLUMN_NAME(), pi.deleteProtected ? "1" : "0");
		initialValues.put(PersonInfoTable.OWNER.getCOLUMN_NAME(), owner);
		initialValues.put(PersonInfoTable.DELETE_NAME.getCOLUMN_NAME(), pi.delete ? "1" : "0");
		initialValues.put(PersonInfoTable.DELETE_DATE.getCOLUMN_NAME(), pi.deleteDate == null ? "0" : pi.deleteDate
				.getTime()
				+ "");
		initialValues.put(PersonInfoTable.MAIN_LOCK.getCOLUMN_NAME(), pi.mainLock ? "1" : "0");
		initialValues.put(PersonInfoTable.LOCK_VALUE.getCOLUMN_NAME(), pi.mainLockValue + "");

		String relativeInfo = getRelatives(pi.relatives);
		initialValues.put(PersonInfoTable.RELATIVES_INFO.getCOLUMN_NAME(), relativeInfo);
		initialValues.put(PersonInfoTable.HAS_NOTES.getCOLUMN_NAME(), pi.hasNotes ? "1" : "0");
		initialValues.put(PersonInfoTable.HAS_RELAY.getCOLUMN_NAME(), pi.hasRelay ? "1" : "0");
		initialValues.put(PersonInfoTable.INACTIVE.getCOLUMN_NAME(), pi.isInactive ? "1" : "0");
		initialValues.put(PersonInfoTable.SHOW_ALLSERVICES.getCOLUMN_NAME(), pi.showAllServices);
		String serviceIDs = getGrantedServiceIDs(pi.grantedServicesId);
		initialValues.put(PersonInfoTable.GRANTED_SERVICES.getCOLUMN_NAME(), serviceIDs);


		StringBuilder whereClause = new StringBuilder();
		int count = 0;
		// Match key precedence: the server id if present, otherwise the ssn.
		if (pi.serverId != null && pi.serverId.length() > 0) {
			count++;
			whereClause.append(PersonInfoTable.SERVER_ID.COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(pi.serverId));
		} else if (pi.ssn != null && pi.ssn.length() > 0) {
			count++;
			whereClause.append(PersonInfoTable.SSN.COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(pi.ssn));
		}
		// The alarm code is used only when both server id and ssn are empty.
		if (TextUtils.isEmpty(pi.ssn) && TextUtils.isEmpty(pi.serverId) && pi.alarmCode != null
				&& pi.alarmCode.length() > 0 && count == 0) {
			whereClause.append(PersonInfoTable.ALARM_CODE.COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(pi.alarmCode));
		}
		String[] whereArgs = null;
		if (whereClause.length() > 0) {
			// The owner filter is added only when one of the keys above produced a condition, and
			// the owner is bound as an argument.
			whereClause.append(" AND " + PersonInfoTable.OWNER.COLUMN_NAME + "=?");
			whereArgs = new String[] { owner };
		}
		// Stays -1 if the updated row cannot be found again, or if the fallback insert fails with
		// an IOException.
		long personId = -1;
		Cursor c = null;
		int res = openDataBase().update(PersonInfoTable.TABLE_NAME, initialValues, whereClause.toString(), whereArgs);
		if (res > 0) {
			// The row is looked up again by ssn if present, else by its server id, to
			// recover its local row id.
			c = getPersonInfoCursorByIds(pi.ssn, TextUtils.isEmpty(pi.serverId) ? pi.id + "" : pi.serverId);
			// If the ssn or server-id lookup finds nothing and an alarm code is set, a second
			// lookup by alarm code is tried.
			if (c.moveToFirst()) {
				personId = Long.parseLong(getCursorString(c, PersonInfoTable.ID));
			} else if (pi.alarmCode != null) {
				c.close();
				c = getPersonInfoCursorByAlarmCode(pi.alarmCode);
				if (c.moveToFirst()) {
					personId = Long.parseLong(getCursorString(c, PersonInfoTable.ID));
				} else {
					EventLog.add("getSimpleAlarmFromCursor: Couldn't retrieve user");
				}
			}

			if (c != null) {
				c.close();
			}

			/* insert serviceLock to ServiceLock table. */
			try {
				if (pi.locks != null) {
					LockInfoStorage lis = new LockInfoStorage(mCtx);
					Enumeration<LockInfo> e = pi.locks.elements();
					while (e.hasMoreElements()) {
						LockInfo li = e.nextElement();
						// Each lock is linked to the local row id found above, which is -1 if
						// neither lookup succeeded.
						li.personId = personId;
						lis.insertLockInfo(li, pi.serverId);
					}
				}
			} catch (Exception e) {
				Log.i(TAG, e.getStackTrace().toString());
			}
		} else {
			try {
				// No row matched the keys, so the consumer is added in its own transaction. That
				// path can come back here through insertPersonInfo(pi, stmt) only if a row with
				// the same server id exists for the owner.
				personId = insertPersonInfo(pi);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return personId;
	}

	public void deleteAllPersonInfo() {
		try {
			// Passing "1" rather than null as the where clause still removes every row, for every
			// owner, and makes SQLiteDatabase.delete report the number removed.
			openDataBase().delete(PersonInfoTable.TABLE_NAME, "1", null);
		} catch (SQLException ex) {
			Log.d(TAG, "Failed to delete person info. " + ex.getMessage());
		}
	}

	public void cleanupProtectedPersonInfo() {

	}

	public void deleteAllPersonInfoExceptProtected() {
		try {
			// Removes every row whose protection flag is not 1, across all owners; rows written by
			// this class store the flag as "1" or "0".
			int count = openDataBase().delete(PersonInfoTable.TABLE_NAME,
					PersonInfoTable.REMOVE_PROTECTED.COLUMN_NAME + "<>1", null);
			EventLog.add("PIS:deleteAllPersonInfoExceptProtected: Removed " + count + " rows from db");
		} catch (SQLException ex) {
			Log.d(TAG, "Failed to delete person info. " + ex.getMessage());
		}
	}

	/**
	 * clear PersonInfo entries that had been scheduled to delete if their delete date is before the given date.
	 */
	public void deleteAllEnteriesSetToDeleted(Date date) {
		try {
			// Delete dates are stored as milliseconds, so they are compared with date.getTime(). A
			// row marked for deletion with no date stores "0", so it is removed for any date after
			// the epoch.
			String selection = PersonInfoTable.DELETE_NAME.COLUMN_NAME + "=1" + " AND("
					+ PersonInfoTable.DELETE_DATE.COLUMN_NAME + "<" + date.getTime() + ")";
			int count = openDataBase().delete(PersonInfoTable.TABLE_NAME, selection, null);
			EventLog.add("deleteAllEnteriesSetToDeleted: Removed " + count + " rows from db");
		} catch (SQLException ex) {
			Log.d(TAG, "Failed to delete person info. " + ex.getMessage());
		}
	}

	public void dumpDataBase() {
		super.dumpDataBase(openDataBase());
	}

	/**
	 * Builds search suggestions for the current owner: a prefix match on arg, or all of the
	 * owner's rows when arg is blank, returned as a MatrixCursor with the SearchManager columns.
	 */
	public Cursor searchPersonInfo(String arg) {
		// The owner is always refreshed from the logged-in user here, replacing the value set in
		// the constructor, and it becomes "" when no user is logged in.
		owner = LoggedInUser.getInstance().user == null ? "" : LoggedInUser.getInstance().user.name;
		if (owner.length() <= 0) {
			EventLog.add("OWNER LEn" + owner.length());
			owner = LoggedInUser.getInstance().user == null ? "" : LoggedInUser.getInstance().user.name;
		}
		String selection = null;
		String selectionArgs[] = null;

		if (arg != null && arg.trim().length() > 0) {
			String[] queryColumns = { PersonInfoTable.FIRST_NAME.getCOLUMN_NAME(),
					PersonInfoTable.LAST_NAME.getCOLUMN_NAME(), PersonInfoTable.CITY.getCOLUMN_NAME(),
					PersonInfoTable.ADDRESS.getCOLUMN_NAME(), PersonInfoTable.MAIN_LOCK.getCOLUMN_NAME() };
			StringBuilder sb = new StringBuilder();
            // The five column conditions are written twice, giving ten "col LIKE ?" terms joined
            // with OR and wrapped in parentheses before the owner condition.
            sb.append(TextUtils.join(" LIKE ? OR ", queryColumns));
            sb.append(" LIKE ? OR ");
            sb.append(TextUtils.join(" LIKE ? OR ", queryColumns));
            sb.append(" LIKE ? ");
            selection = "(" + sb.toString() + ")" + " AND " + PersonInfoTable.OWNER.getCOLUMN_NAME() + "=" + DatabaseUtils.sqlEscapeString(owner);
			// Ten arguments, one per placeholder, each arg + "%" so every term is a prefix match.
			// For example, "Ste" matches the first name "Stefan" or an address starting with
			// "Ste".
			selectionArgs = new String[queryColumns.length * 2];
			// The loop steps by five, so it runs twice and fills slots 0–4 and 5–9.
			for (int i = 0; i < selectionArgs.length; i += 5) {
				selectionArgs[i] = arg + "%";
				selectionArgs[i + 1] = arg + "%";
				selectionArgs[i + 2] = arg + "%";
				selectionArgs[i + 3] = arg + "%";
				selectionArgs[i + 4] = arg + "%";
			}
		} else {
			selection = PersonInfoTable.OWNER.getCOLUMN_NAME() + "=" + DatabaseUtils.sqlEscapeString(owner);
		}

		String[] columns = { 
				BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
				SearchManager.SUGGEST_COLUMN_ICON_1,
				SearchManager.EXTRA_DATA_KEY 
				};

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		HashMap<String, String> map = new HashMap<String, String>();
		
		// Projection map entries turn the suggestion column names into table expressions, such as
		// "first last" for text 1 and "address, city" for text 2.
		map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, "(" + PersonInfoTable.FIRST_NAME.getCOLUMN_NAME() + " || \" \" || " + PersonInfoTable.LAST_NAME.getCOLUMN_NAME() + ")"
				+ " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
		map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, PersonInfoTable.ADDRESS.getCOLUMN_NAME() + " || \", \" || " + PersonInfoTable.CITY.getCOLUMN_NAME()
				+ " AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
		// The INACTIVE flag is exposed under EXTRA_DATA_KEY, which the row loop below reads to
		// mark inactive consumers.
		map.put(SearchManager.EXTRA_DATA_KEY, PersonInfoTable.INACTIVE.getCOLUMN_NAME() + " AS " + SearchManager.EXTRA_DATA_KEY);
		// The SQLite rowid is exposed as both _ID and the intent data id, so a chosen suggestion
		// carries the consumer's row id.
		map.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		// This entry is in the map but not in columns, so the query does not select it.
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		// MAIN_LOCK is exposed as the icon column; the row loop replaces it with a drawable URI.
		map.put(SearchManager.SUGGEST_COLUMN_ICON_1, PersonInfoTable.MAIN_LOCK.getCOLUMN_NAME() + " AS " + SearchManager.SUGGEST_COLUMN_ICON_1);
		builder.setTables(PersonInfoTable.TABLE_NAME);
		builder.setProjectionMap(map);

		String sortOrder = PersonInfoTable.FIRST_NAME.getCOLUMN_NAME() 
				+ "," + PersonInfoTable.LAST_NAME.getCOLUMN_NAME() 
				+ "," + PersonInfoTable.SERVER_ID.getCOLUMN_NAME();
		Cursor c = builder.query(openDataBase(), columns, selection, selectionArgs, sortOrder, null, null);

		MatrixCursor results;

		// No match: a single placeholder row with id -1 and the localized "no matching consumer"
		// text is returned, so the suggestion list is never empty.
		if (c.getCount() == 0) {
			c.close();
			results = new MatrixCursor(columns, 1);
			results.addRow(new Object[] { -1, mCtx.getString(R.string.no_matching_consumer_found), "", -1,
					"android.resource://se.evvitor.sttmobile/2130837647", "" });
			return results;
		}

		results = new MatrixCursor(columns);
		Context context = ApplicationState.getContext();
		while (c.moveToNext()) {
			Vector<String> columnValues = new Vector<String>();
			for (int index = 0; index < columns.length; index++) {
				// The icon column becomes a resource URI: the drawable with a lock when MAIN_LOCK
				// is above 0, otherwise the plain user drawable.
				if (columns[index].compareTo(SearchManager.SUGGEST_COLUMN_ICON_1) == 0) {
					int mainLock = c.getInt(c.getColumnIndexOrThrow(columns[index]));
					String imageUri = "android.resource://se.evvitor.sttmobile/";
					if (mainLock > 0) {
						imageUri += R.drawable.userwithlock;
					} else {
						imageUri += R.drawable.usernew;
					}
					columnValues.add(imageUri);
				} else if (columns[index].compareTo(SearchManager.SUGGEST_COLUMN_TEXT_1) == 0) {
					String colValue = c.getString(c.getColumnIndexOrThrow(columns[index]));
					// The last entry of columns is EXTRA_DATA_KEY (INACTIVE), so an inactive
					// consumer's name gets the localized inactive label. Reordering columns would
					// break this check.
					if (c.getInt(c.getColumnIndexOrThrow(columns[columns.length - 1])) > 0) {
						colValue += " (" + context.getString(R.string.user_inactive) + ")";
					}
					columnValues.add(colValue);
				} else {
					String colValue = c.getString(c.getColumnIndexOrThrow(columns[index]));
					columnValues.add(colValue);
				}
			}
			results.addRow(columnValues);
		}
		c.close();

		return results;
	}

	/**
	 * The RFID matches either the first or the second RFID column of the owner's rows; stored
	 * values are lower case.
	 */
	public Cursor getPersonInfoCursorByRfid(String rfid) {
		GetLoggedInUser();
		String selection = "(" + PersonInfoTable.RFID.getCOLUMN_NAME() + " = ? OR " + PersonInfoTable.RFIDSecond.getCOLUMN_NAME() + " = ? "
				+ ") AND " + PersonInfoTable.OWNER.getCOLUMN_NAME() + "=" + DatabaseUtils.sqlEscapeString(owner);
		String[] selectionArgs = { rfid, rfid };

		return openDataBase().query(PersonInfoTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);
	}
	
	/**
	 * Loads the owner from the logged-in user only when it is still empty.
	 */
	private void GetLoggedInUser() {
		if (owner.length() <= 0)
			owner = LoggedInUser.getInstance().user == null ? "" : LoggedInUser.getInstance().user.name;
	}

	public Cursor getPersonInfoCursorByServerId(String serverId) {
		GetLoggedInUser();
		String selection = PersonInfoTable.SERVER_ID.getCOLUMN_NAME() + " = ? AND " + PersonInfoTable.OWNER.getCOLUMN_NAME() + "="
				+ DatabaseUtils.sqlEscapeString(owner);
		String[] selectionArgs = { serverId };
		return openDataBase().query(PersonInfoTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);
	}

	public Cursor getPersonInfoCursorBySsn(String ssn) {
		GetLoggedInUser();
		String selection = PersonInfoTable.SSN.getCOLUMN_NAME() + " = ? AND " + PersonInfoTable.OWNER.getCOLUMN_NAME() + "="
				+ DatabaseUtils.sqlEscapeString(owner);
		String[] selectionArgs = { ssn };
		return openDataBase().query(PersonInfoTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);
	}

	public Cursor getPersonInfoCursorByRowId(String rowId) {
		GetLoggedInUser();
		String selection = PersonInfoTable.ID.getCOLUMN_NAME() + " = ? AND " + PersonInfoTable.OWNER.getCOLUMN_NAME() + "="
				+ DatabaseUtils.sqlEscapeString(owner);
		String[] selectionArgs = { rowId };
		return openDataBase().query(PersonInfoTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);
	}

	public Cursor getPersonInfoCursorByAlarmCode(String alarmCode) {
		GetLoggedInUser();
		String selection = PersonInfoTable.ALARM_CODE.getCOLUMN_NAME() + " = ? AND " + PersonInfoTable.OWNER.getCOLUMN_NAME() + "="
				+ DatabaseUtils.sqlEscapeString(owner);
		String[] selectionArgs = { alarmCode };
		return openDataBase().query(PersonInfoTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);
	}

	/**
	 * The ssn takes precedence when present; otherwise the second argument is matched against the
	 * server id column.
	 */
	public Cursor getPersonInfoCursorByIds(String ssn, String personId) {
		return ssn != null && ssn.length() > 0 ? getPersonInfoCursorBySsn(ssn) : getPersonInfoCursorByServerId(personId);
	}

	public Cursor getAllPersonInfo() {
		GetLoggedInUser();
		String selection = PersonInfoTable.OWNER.getCOLUMN_NAME() + "= ?";
		String[] selectionArgs = { owner };
		// Groups by server id, so the cursor holds one row per server id of the owner.
		return openDataBase().query(PersonInfoTable.TABLE_NAME, null, selection, selectionArgs, PersonInfoTable.SERVER_ID.getCOLUMN_NAME(), null,
				null);
	}

	public Cursor getAllPersonInfoByLastName() {
		GetLoggedInUser();
		String selection = PersonInfoTable.OWNER.getCOLUMN_NAME() + "= ?";
		String[] selectionArgs = { owner };
		// Grouped by server id like getAllPersonInfo and ordered by last name.
		return openDataBase().query(PersonInfoTable.TABLE_NAME, null, selection, selectionArgs, PersonInfoTable.SERVER_ID.getCOLUMN_NAME(), null,
				PersonInfoTable.LAST_NAME.getCOLUMN_NAME());
	}

	public Cursor getPersonInfoCursorByLock() {
		if (owner.length() <= 0)
			owner = LoggedInUser.getInstance().user == null ? "" : LoggedInUser.getInstance().user.name;
		// Main lock rows store "1", so the flag is matched as the string "1" together with the
		// owner.
		String selection = PersonInfoTable.MAIN_LOCK.getCOLUMN_NAME() + " = ? AND " + PersonInfoTable.OWNER.getCOLUMN_NAME() + "= ?";
		String[] selectionArgs = { "1", owner };
		return openDataBase().query(PersonInfoTable.TABLE_NAME, null, selection, selectionArgs, PersonInfoTable.SERVER_ID.getCOLUMN_NAME(), null,
				null);
	}
	
	public static ServiceConsumer getPersonInfoFromCursor(Cursor c) {
		return getPersonInfoFromCursor(c, true);
	}

	/**
	 * Turns every row of the cursor into a ServiceConsumer, starting from the first row. An empty
	 * cursor is closed and null is returned; a non-empty cursor is left open for the caller to
	 * close.
	 */
	public Vector<ServiceConsumer> getUsers(Cursor c) {
		Vector<ServiceConsumer> v = new Vector<ServiceConsumer>();
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				ServiceConsumer pi = new ServiceConsumer();
				pi.ssn = getCursorString(c, PersonInfoTable.SSN);
				pi.alarmCode = getCursorString(c, PersonInfoTable.ALARM_CODE);
				pi.rfid = getCursorString(c, PersonInfoTable.RFID);
				pi.rfidSecond = getCursorString(c, PersonInfoTable.RFIDSecond);
				pi.firstName = getCursorString(c, PersonInfoTable.FIRST_NAME);
				pi.lastName = getCursorString(c, PersonInfoTable.LAST_NAME);
				pi.address = getCursorString(c, PersonInfoTable.ADDRESS);
				pi.zipCode = getCursorString(c, PersonInfoTable.ZIP_CODE);
				pi.city = getCursorString(c, PersonInfoTable.CITY);
				pi.phoneNo = getCursorString(c, PersonInfoTable.PHONE_NO);
				pi.keyInfo = getCursorString(c, PersonInfoTable.KEY_INFO);
				pi.doorCode = getCursorString(c, PersonInfoTable.DOOR_CODE);
				pi.importantNotes = getCursorString(c, PersonInfoTable.IMPORTANT_NOTES);
				pi.routeDescription = getCursorString(c, PersonInfoTable.ROUTE_DESC);
				// ID, LOCK_VALUE and SHOW_ALLSERVICES are parsed as integers, which relies on the
				// insert paths writing them as numeric text.
				pi.id = Integer.parseInt(getCursorString(c, PersonInfoTable.ID));
				pi.serverId = getCursorString(c, PersonInfoTable.SERVER_ID);
				pi.deleteProtected = getCursorBoolean(c, PersonInfoTable.REMOVE_PROTECTED);
				pi.delete = getCursorBoolean(c, PersonInfoTable.DELETE_NAME);
				pi.deleteDate = getCursorDate(c, PersonInfoTable.DELETE_DATE);
				pi.mainLock = getCursorBoolean(c, PersonInfoTable.MAIN_LOCK);
				pi.mainLockValue = Integer.parseInt(getCursorString(c, PersonInfoTable.LOCK_VALUE));
				String relatives = getCursorString(c, PersonInfoTable.RELATIVES_INFO);
				pi.relatives = getVectorRelatives(relatives);
				pi.hasNotes = getCursorBoolean(c, PersonInfoTable.HAS_NOTES);
				pi.hasRelay = getCursorBoolean(c, PersonInfoTable.HAS_RELAY);
				pi.isInactive = getCursorBoolean(c, PersonInfoTable.INACTIVE);
				pi.showAllServices = Integer.parseInt(getCursorString(c, PersonInfoTable.SHOW_ALLSERVICES));
				String grantedServiceIds = getCursorString(c, PersonInfoTable.GRANTED_SERVICES);
				pi.grantedServicesId = getGrantedServiceIDVector(grantedServiceIds);
				v.add(pi);
				c.moveToNext();
			}
		} else {
			c.close();
			v = null;
		}
		return v;
	}

	/**
	 * With moveToFirst true, the cursor is moved to its first row and null is returned when it has
	 * none. With false, the cursor's current row is read as it stands. The cursor is never closed
	 * here.
	 */
	public static ServiceConsumer getPersonInfoFromCursor(Cursor c, boolean moveToFirst) {
		ServiceConsumer pi;
		if (moveToFirst && !c.moveToFirst()) {
			pi = null;
		} else {
			pi = new ServiceConsumer();
			pi.ssn = getCursorString(c, PersonInfoTable.SSN);
			pi.alarmCode = getCursorString(c, PersonInfoTable.ALARM_CODE);
			pi.rfid = getCursorString(c, PersonInfoTable.RFID);
			pi.rfidSecond = getCursorString(c, PersonInfoTable.RFIDSecond);
			pi.firstName = getCursorString(c, PersonInfoTable.FIRST_NAME);
			pi.lastName = getCursorString(c, PersonInfoTable.LAST_NAME);
			pi.address = getCursorString(c, PersonInfoTable.ADDRESS);
			pi.zipCode = getCursorString(c, PersonInfoTable.ZIP_CODE);
			pi.city = getCursorString(c, PersonInfoTable.CITY);
			pi.phoneNo = getCursorString(c, PersonInfoTable.PHONE_NO);
			pi.keyInfo = getCursorString(c, PersonInfoTable.KEY_INFO);
			pi.doorCode = getCursorString(c, PersonInfoTable.DOOR_CODE);
			pi.importantNotes = getCursorString(c, PersonInfoTable.IMPORTANT_NOTES);
			pi.routeDescription = getCursorString(c, PersonInfoTable.ROUTE_DESC);
			pi.id = Integer.parseInt(getCursorString(c, PersonInfoTable.ID));
			pi.serverId = getCursorString(c, PersonInfoTable.SERVER_ID);
			pi.deleteProtected = getCursorBoolean(c, PersonInfoTable.REMOVE_PROTECTED);
			pi.delete = getCursorBoolean(c, PersonInfoTable.DELETE_NAME);
			pi.deleteDate = getCursorDate(c, PersonInfoTable.DELETE_DATE);
			pi.mainLock = getCursorBoolean(c, PersonInfoTable.MAIN_LOCK);
			pi.mainLockValue = Integer.parseInt(getCursorString(c, PersonInfoTable.LOCK_VALUE));
			String relatives = getCursorString(c, PersonInfoTable.RELATIVES_INFO);
			pi.relatives = getVectorRelatives(relatives);
			pi.hasNotes = getCursorBoolean(c, PersonInfoTable.HAS_NOTES);
			pi.hasRelay = getCursorBoolean(c, PersonInfoTable.HAS_RELAY);
			pi.isInactive = getCursorBoolean(c, PersonInfoTable.INACTIVE);
			pi.showAllServices = Integer.parseInt(getCursorString(c, PersonInfoTable.SHOW_ALLSERVICES));
			String grantedServiceIds = getCursorString(c, PersonInfoTable.GRANTED_SERVICES);
			pi.grantedServicesId = getGrantedServiceIDVector(grantedServiceIds);
		}
		return pi;
	}

	/**
	 * Throws IllegalArgumentException from getColumnIndexOrThrow when the cursor lacks the column,
	 * for example a cursor from a different table.
	 */
	public static String getCursorString(Cursor c, PersonInfoTable col) {
		return c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
	}

	public static boolean getCursorBoolean(Cursor c, PersonInfoTable col) {
		// Only the stored string "1" is true; "0" or any other text is false.
		return c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME())).equals("1") ? true : false;
	}

	public static Date getCursorDate(Cursor c, PersonInfoTable col) {
		String s = getCursorString(c, col);
		Long l = Long.parseLong(s);
		// Zero is the stored marker for no date, so it maps back to null.
		return l.longValue() == 0 ? null : new Date(l.longValue());
	}

	/**
	 * Joins all relatives into one string: semicolon separates the entities and within an entity comma separates
	 * name and phonenumber, for example:"Name One,+000000001;Name Two,+000000002;". Empty values are stored as
	 * INFO_TAG.
	 */
	private static String getRelatives(Vector<RelativeInfo> relatives) {
		// Returns "" when the list is null or empty. Entries are written in list order as
		// name,phone; with empty values replaced by INFO_TAG, so ("A","1") and ("","2") become
		// "A,1;INFO_TAG,2;" with the marker text in place of INFO_TAG. Empty fields of the passed
		// RelativeInfo objects are set to INFO_TAG as a side effect.
		String s = "";
		if (relatives != null && relatives.size() > 0) {
			try {
				StringBuilder relativesInfo = new StringBuilder();
				for (RelativeInfo info : relatives) {
					if (TextUtils.isEmpty(info.mName))
						info.mName = INFO_TAG;
					relativesInfo.append(info.mName);
					relativesInfo.append(",");
					if (TextUtils.isEmpty(info.mPhoneNumber))
						info.mPhoneNumber = INFO_TAG;
					relativesInfo.append(info.mPhoneNumber);
					relativesInfo.append(";");
				}
				s = relativesInfo.toString();
			} catch(Exception e) {}
		}
		return s;
	}

	/**
	 * split the string on ; get inside the senteces split on , for each loop create a relativeInfo Object with the
	 * first Token and PhoneNumber, those could be empty. Add object to Vector
	 */
	private static Vector<RelativeInfo> getVectorRelatives(String relatives) {
		Vector<RelativeInfo> vector = null;
		if (relatives != null && !TextUtils.isEmpty(relatives)) {
			try {
				String delims = "[;]+";
				// Runs of semicolons count as one separator, and String.split drops the trailing
				// empty piece, so "A,1;B,2;" yields two tokens.
				String[] tokens = relatives.split(delims);
				vector = new Vector<RelativeInfo>();
				int length = tokens.length;
				for (int i = 0; i < length; i++) {
					String tag = tokens[i];
					String delim = "[,]+";
					// The name is the part before the first comma and the phone number the part
					// after it. A token without a phone part throws an index exception, which
					// makes the whole result null.
					String[] relative = tag.split(delim);
					RelativeInfo info = new RelativeInfo();
					info.mName = relative[0];
					// INFO_TAG is turned back into an empty string, undoing the marker written by
					// getRelatives.
					if(info.mName.equals(INFO_TAG))
						info.mName = "";
					info.mPhoneNumber = relative[1];
					if(info.mPhoneNumber.equals(INFO_TAG))
						info.mPhoneNumber = "";
					vector.add(info);
				}
			} catch (Exception e) {// if any thing wrong, then return null
				vector = null;
			}
		}
		return vector;
	}

	/**
	 * Appends every id followed by ";" in list order, for example ["4","7"] gives "4;7;". A null
	 * or empty list gives "".
	 */
	private static String getGrantedServiceIDs(Vector<String> serviceIDs) {
		String s = "";
		if (serviceIDs != null && serviceIDs.size() > 0) {
			try {
				StringBuilder serviceIdList = new StringBuilder();
				for (String ID : serviceIDs) {
					serviceIdList.append(ID);
					serviceIdList.append(";");
				}
				s = serviceIdList.toString();
			} catch(Exception e) {}
		}
		return s;
	}

	private static Vector<String> getGrantedServiceIDVector(String serviceIDs) {
		Vector<String> vector = null;
		// An empty or null string gives null rather than an empty vector; otherwise "4;7;" splits
		// into ["4","7"] because the trailing empty piece is dropped.
		if (!TextUtils.isEmpty(serviceIDs)) {
			try {
				String delims = "[;]+";
				String[] tokens = serviceIDs.split(delims);
				vector = new Vector<String>();
				Collections.addAll(vector, tokens);
			} catch (Exception e) {// if any thing wrong, then return null
				vector = null;
			}
		}
		return vector;
	}
}
