/*
 * Stores alarms in the alarm table, scoped to an owner: the logged-in user's name, or the name
 * from stored preferences. storeAlarmInfo compiles an INSERT OR REPLACE over every column except
 * the first. Inside a transaction, insertAlarmInfo saves the consumer through PersonInfoStorage,
 * fills the shared initialValues map with one text value per column and binds them in column
 * order. The query methods return owner-filtered cursors, which callers must close.
 * getSimpleAlarmFromCursor turns the current row back into an Alarm, finding the consumer by SSN
 * or alarm code and unpacking the latest-alarm list. Dates are stored as epoch-millisecond text,
 * with "0" for null.
 */
package se.evvitor.sttmobile.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import se.evvitor.sttmobile.alarm.Alarm;
import se.evvitor.sttmobile.data.LatestAlarm;
import se.evvitor.sttmobile.data.User;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.schema.AlarmInfoTable;

/**
 * Saves and retrieves Alarm data from the Alarm Table in the database.
 */
public class AlarmInfoStorage extends AbstractStorage {

	private static final String TAG = VisitStorage.class.getSimpleName();
	private final Context mCtx;
	private final DatabaseHelper mDbHelper;
	private SQLiteDatabase mSqlDatBase = null;

	/* used for building sql incrementally */
	private final LinkedHashMap<String, String> initialValues = new LinkedHashMap<String, String>();
	/**
	 * Fixed at construction; every query and insert is scoped to this name.
	 */
	private final String owner;

	/**
	 * Creates the shared helper first, because openDataBase needs it. An in-memory user that is
	 * missing or has an empty name is replaced by the one kept in preferences.
	 */
	public AlarmInfoStorage(Context ctx) {
		mCtx = ctx;
		mDbHelper = getDataBaseHelper(mCtx);
		User user = LoggedInUser.getInstance().user;
		if (user == null || TextUtils.isEmpty(user.name)) { 
			user = getUserData(mCtx);
		} 
	    owner = user.name; 
		dumpDataBase();  
	}

	/**
	 * Inserts or replaces the given alarm in the alarm table.
	 */
	public void storeAlarmInfo(Alarm alarmInfo) {
		// Any failure while building, binding or executing is logged and swallowed, so the caller
		// gets no signal that the alarm was not saved.
		try {
			SQLiteDatabase db = openDataBase();
			// Create the insert statement
			StringBuilder sqlSb = new StringBuilder("INSERT OR REPLACE INTO ");
			sqlSb.append(AlarmInfoTable.TABLE_NAME);
			sqlSb.append(" (");

			// build the field list, but skip the first field
			List<String> cols = Arrays.asList(AlarmInfoTable.COLUMNS).subList(1,
					AlarmInfoTable.COLUMNS.length);
			// Takes the columns from index 1 onward. If COLUMNS has N entries, the statement has
			// N-1 placeholders, and insertAlarmInfo must bind that same list in the same order.
			sqlSb.append(TextUtils.join(",", cols));

			sqlSb.append(") values (");

			// build the question marks
			String[] wildCards = new String[cols.size()];
			// One placeholder per column; for 3 columns this gives "?,?,?".
			for (int i = 0; i < wildCards.length; i++) {
				wildCards[i] = "?";
			}
			sqlSb.append(TextUtils.join(",", wildCards));

			sqlSb.append(")");

			SQLiteStatement insertStmt = db.compileStatement(sqlSb.toString());

			// Insert record
			db.beginTransaction();
			Log.i(TAG, "Started transaction");
			try {
				insertAlarmInfo(alarmInfo, insertStmt);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				// Closes the database after the transaction, so the next openDataBase call on this
				// instance finds the handle closed and reopens it.
				db.close(); 
				Log.i(TAG, "Ended transaction");
			}

		} catch (Exception e) {
			EventLog.addError("Failed to save alarm: " + e, e);
		}
	}

	/**
	 * Expects a statement compiled from storeAlarmInfo's column list. The consumer is saved before
	 * the alarm row so that the returned person id can go into PERSON_ID.
	 */
	public void insertAlarmInfo(Alarm alarm, SQLiteStatement insertStmt) {
		
		
			EventLog.add("Inserting/Updating Status message for alarmCode:" + alarm.alarmCode + ", with status:" + alarm.status);
//			Store service consumer data and get ID in the same transaction.
			PersonInfoStorage person = new PersonInfoStorage(mCtx);
			// Copies the alarm code onto the consumer and marks it delete-protected before saving
			// it.
			alarm.consumer.alarmCode = alarm.alarmCode; 
			alarm.consumer.deleteProtected = true;
			long id = person.updateServiceConsumer(alarm.consumer);			
			EventLog.add("Created or found person with id: " + id); 
	
			
			
			initialValues.put(AlarmInfoTable.PERSON_ID.getCOLUMN_NAME(), id + "");
			initialValues.put(AlarmInfoTable.PERSON_SSN.getCOLUMN_NAME(), alarm.consumer.ssn);
			initialValues.put(AlarmInfoTable.PERSONNEL.getCOLUMN_NAME(), alarm.personnel);
			initialValues.put(AlarmInfoTable.DESCRIPTION.getCOLUMN_NAME(), alarm.description);
			initialValues.put(AlarmInfoTable.ALARM_NR.getCOLUMN_NAME(),	alarm.alarmNr);
			initialValues.put(AlarmInfoTable.STATUS.getCOLUMN_NAME(), alarm.status);
			// A null date is stored as "0"; getCursorDate later reads it back as the epoch Date,
			// not as null.
			initialValues.put(AlarmInfoTable.TIME_REGISTERED.getCOLUMN_NAME(),
					(alarm.timeRegistered != null) ? (""+alarm.timeRegistered.getTime()) : "0");
			initialValues.put(AlarmInfoTable.TIME_ANSWERED.getCOLUMN_NAME(),
					(alarm.timeAnswered != null) ? (""+alarm.timeAnswered.getTime()) : "0");
			initialValues.put(AlarmInfoTable.ALARM_CODE.getCOLUMN_NAME(), alarm.alarmCode);
			initialValues.put(AlarmInfoTable.VOICE_ALARM.getCOLUMN_NAME(), alarm.voiceAlarm+"");
			initialValues.put(AlarmInfoTable.TIME_CLOSED.getCOLUMN_NAME(),
					(alarm.timeClosed != null) ? (""+alarm.timeClosed.getTime()) : "0");
			initialValues.put(AlarmInfoTable.MESSAGE.getCOLUMN_NAME(), alarm.message);
			initialValues.put(AlarmInfoTable.SENDER_ID.getCOLUMN_NAME(), alarm.senderId);
			initialValues.put(AlarmInfoTable.SENDER_PORT.getCOLUMN_NAME(), alarm.senderPort);
			initialValues.put(AlarmInfoTable.SENDER_IP_ADDRESS.getCOLUMN_NAME(), alarm.senderIpAddress);
			initialValues.put(AlarmInfoTable.TIME_VISIT_STARTED.getCOLUMN_NAME(),
					(alarm.timeVisitStarted != null) ? (""+alarm.timeVisitStarted.getTime()) : "0");
			initialValues.put(AlarmInfoTable.NEXT_VISIT_LIST.getCOLUMN_NAME(), alarm.nextVisitList);
			initialValues.put(AlarmInfoTable.OWNER.getCOLUMN_NAME(), owner);
			initialValues.put(AlarmInfoTable.OPERATOR.getCOLUMN_NAME(), alarm.mOperator);
			initialValues.put(AlarmInfoTable.REASON_TEXT.getCOLUMN_NAME(), alarm.reasonText);
			initialValues.put(AlarmInfoTable.DM80SOURCE.getCOLUMN_NAME(), alarm.dm80Source);
            // Stored as "1" or "0"; getCursorBoolean counts only 1 as true, and
            // getMonitoredAlarmsCursor filters on 1.
            if (alarm.isMonitored)
            {
            	initialValues.put(AlarmInfoTable.MONITORED.getCOLUMN_NAME(), "1");
            	}
            else
            {
            	initialValues.put(AlarmInfoTable.MONITORED.getCOLUMN_NAME(), "0");
            }
            
            if (alarm.latestAlarms == null)
            {
            	initialValues.put(AlarmInfoTable.LATEST_ALARM_LIST.getCOLUMN_NAME(), "");
            }
            else
            {

                // Convert latestAlarms to string
                StringBuilder latestAlarms = new StringBuilder();
            	
                // Packs each entry as millis##type##reason@@. For example, an entry at 1000 ms
                // with type "A" and reason "B" becomes "1000##A##B@@"; a null dateTime is written
                // as "0".
                for(int pos = 0;pos < alarm.latestAlarms.size();pos++)
                {
                	LatestAlarm la = alarm.latestAlarms.get(pos);

                	latestAlarms.append(
                			((la.dateTime != null) ? (""+la.dateTime.getTime()) : "0") + "##" +
                			la.alarmType + "##" +
                			la.alarmReason + "@@");
                }
            	
                initialValues.put(AlarmInfoTable.LATEST_ALARM_LIST.getCOLUMN_NAME(), latestAlarms.toString());
            }

			
			// Drops the previous bindings so that no value from an earlier execution stays on the
			// reused statement.
			insertStmt.clearBindings();

			int i = 1;
			List<String> cols = Arrays.asList(AlarmInfoTable.COLUMNS).subList(
					1, AlarmInfoTable.COLUMNS.length);
			for (String col : cols) {

				// A column with no map entry, or a null value, is bound as an empty string.
				String initialValue = initialValues.get(col);
				if (initialValue == null) {
					initialValue = "";
				}
				insertStmt.bindString(i, initialValue);
				i++;
			}

			// INSERT OR REPLACE replaces any existing row that conflicts on a unique or primary
			// key constraint instead of failing.
			insertStmt.executeInsert();

	}

	public void dumpDataBase() {
	}

	/**
	 * Retrieve all alarms of this owner that are not completed.
	 * 
	 * @return Cursor over the alarms
	 */
	public Cursor getTakenAlarmsCursor() {

		// The owner is escaped with sqlEscapeString before it goes into the SQL. Every status
		// except the literal 'Completed' is included.
		String sql = "SELECT * FROM " + AlarmInfoTable.TABLE_NAME
				+ " WHERE " + AlarmInfoTable.STATUS.COLUMN_NAME + "<>'Completed' AND "
				+ AlarmInfoTable.OWNER.COLUMN_NAME + "=" + DatabaseUtils.sqlEscapeString(owner);

		return openDataBase().rawQuery(sql, null);
	}


	/**
	 * Retrieve all alarm data for the given status.
	 * 
	 * @param statusSelectionArgs
	 * @return Cursor over all alarms
	 */
	public Cursor getAlarmsCursor(String[] statusSelectionArgs) {
	
		String selection = AlarmInfoTable.STATUS.getCOLUMN_NAME() + " = ?  AND "
				+ AlarmInfoTable.OWNER.getCOLUMN_NAME() + "=" + DatabaseUtils.sqlEscapeString(owner);
		
		// statusSelectionArgs must hold exactly one value, for the single "?". Results are ordered
		// with the most recently closed alarms first.
		return openDataBase().query(AlarmInfoTable.TABLE_NAME, null, selection, statusSelectionArgs,
					null, null, "time_closed DESC");
	}
	
	/**
	 * Retrieve all monitored alarms of this owner.
	 * 
	 * @return Cursor over all alarms
	 */ 
	public Cursor getMonitoredAlarmsCursor() {
	
		String selection = AlarmInfoTable.MONITORED.getCOLUMN_NAME() + " = 1  AND "
				+ AlarmInfoTable.OWNER.getCOLUMN_NAME() + "=" + DatabaseUtils.sqlEscapeString(owner);
		
		return openDataBase().query(AlarmInfoTable.TABLE_NAME, null, selection , null,
					null, null, AlarmInfoTable.TIME_REGISTERED + " DESC");
		 
	}

	/**
	 * Deletes all completed alarms registered before the given time.
	 * 
	 * @param dateTimeLimit
	 *            the time limit.
	 */

	public void deleteOldEntries(Date dateTimeLimit) throws IOException {

		// A null or non-positive limit deletes nothing. Because a null registration time is stored
		// as "0", such completed rows fall below any positive limit and are removed.
		if ((dateTimeLimit) != null && (dateTimeLimit.getTime() > 0)) {
			int count = 0;
			try {
				count = openDataBase().delete(
						AlarmInfoTable.TABLE_NAME,
						AlarmInfoTable.TIME_REGISTERED.getCOLUMN_NAME()
								+ "<" + dateTimeLimit.getTime() + 
								" AND " + AlarmInfoTable.STATUS + "='Completed'", null);

				EventLog.add("AlarmInfoStorage: Removed " + count + " rows from db");
			} catch (SQLException ex) {
				EventLog.addError("Failed to delete old alarms.", ex);
			}

		}

	}

	/**
	 * Returns a new empty alarm; storageId is not used.
	 * 
	 * @param storageId
	 * @return a new Alarm, or null on failure
	 */

	public Alarm getAlarm(int storageId) {
		Alarm alarm = null;
		try {
			alarm = new Alarm();
			return alarm;
		} catch (Exception e) {
			EventLog.addError("Failed to get alarm.", e);
		}

		return null;
	}

	/**
	 * Deletes all stored alarms.
	 */
	public void deleteAllAlarms() {
		try {
			EventLog.add("Removing all alarms...");

			// The where clause "1" matches every row, and it is not limited to this owner.
			openDataBase().delete(AlarmInfoTable.TABLE_NAME,
					"1", null);

		} catch (Exception e) {
			EventLog.addError("Failed to delete all stored alarms.", e);
		}
	}

	/**
	 * Reads the row at the cursor's current position, so the caller must position the cursor
	 * first. Returns null only for an empty cursor. A non-numeric date column throws a
	 * NumberFormatException out of this method.
	 */
	public Alarm getSimpleAlarmFromCursor(Cursor c) {
		Alarm alarm = null;
		if (c.getCount() > 0) {
			alarm = new Alarm();
			alarm.alarmCode = getCursorString(c, AlarmInfoTable.ALARM_CODE);
			alarm.personnel = getCursorString(c,
					AlarmInfoTable.PERSONNEL);
			alarm.description = getCursorString(c,
					AlarmInfoTable.DESCRIPTION);
			alarm.alarmNr = getCursorString(c,
					AlarmInfoTable.ALARM_NR);
			alarm.status = getCursorString(c, AlarmInfoTable.STATUS);
			alarm.timeRegistered = getCursorDate(c,
					AlarmInfoTable.TIME_REGISTERED);
			alarm.timeAnswered = getCursorDate(c,
					AlarmInfoTable.TIME_ANSWERED);
			// VOICE_ALARM was written as the boolean's text, so only "true" maps back to true.
			alarm.voiceAlarm = "true".equals(getCursorString(c,
					AlarmInfoTable.VOICE_ALARM)) ? true : false;
			alarm.timeClosed = getCursorDate(c,
					AlarmInfoTable.TIME_CLOSED);
			alarm.message = getCursorString(c, AlarmInfoTable.MESSAGE);
			alarm.senderId = getCursorString(c,
					AlarmInfoTable.SENDER_ID);
			alarm.senderPort = getCursorString(c,
					AlarmInfoTable.SENDER_PORT);
			alarm.senderIpAddress = getCursorString(c,
					AlarmInfoTable.SENDER_IP_ADDRESS);
			alarm.timeVisitStarted = getCursorDate(c,
					AlarmInfoTable.TIME_VISIT_STARTED);
			alarm.nextVisitList = getCursorString(c,
					AlarmInfoTable.NEXT_VISIT_LIST);
			
			alarm.isMonitored = getCursorBoolean(c, AlarmInfoTable.MONITORED);
			alarm.mOperator = getCursorString(c,
					AlarmInfoTable.OPERATOR);
			alarm.reasonText = getCursorString(c,
					AlarmInfoTable.REASON_TEXT);
			alarm.dm80Source = getCursorString(c,
					AlarmInfoTable.DM80SOURCE);
			
			PersonInfoStorage pis = new PersonInfoStorage(mCtx);
			// Looks the consumer up by SSN first. If the SSN is empty or finds no row, it falls
			// back to the alarm code. If neither finds a row, an event is logged and the consumer
			// keeps the value new Alarm() gave it.
			String ssn = getCursorString(c, AlarmInfoTable.PERSON_SSN);
			Cursor c2 = pis.getPersonInfoCursorBySsn(ssn);
			//If ssn given and not empty look for person otherwise search by alarm id
			if (ssn.length() > 0 && c2 != null && c2.moveToFirst()) {
				alarm.consumer = PersonInfoStorage.getPersonInfoFromCursor(c2);
				if (c2 != null) {
					c2.close();
				}
			} else {
				if (c2 != null) {
					c2.close();
				}
	  			c2 = pis.getPersonInfoCursorByAlarmCode(alarm.alarmCode);
	  	  		if (c2.moveToFirst()) {
	  	  			alarm.consumer = PersonInfoStorage.getPersonInfoFromCursor(c2);
	  	  		} else {
	  	  			EventLog.add("getSimpleAlarmFromCursor: Couldn't retrieve user");
	  	  		}
	  	  		if (c2 != null) {
	  	  			c2.close();
	  	  		} 
			}
			  
			String cursorString = getCursorString(c,
                    AlarmInfoTable.LATEST_ALARM_LIST);
            
            // Restore latestAlarmList
            try
            {
            	
            	Vector<LatestAlarm> latestAlarms = new Vector<LatestAlarm>();
            	
            	// Reverses the packed format. For example, "1000##A##B@@" splits on "@@" into
            	// ["1000##A##B"], because Java drops trailing empty strings, and then on "##" into
            	// ["1000","A","B"]. An empty stored string yields an empty vector.
            	String[] splitted = cursorString.split("@@");
            	
            	for(int i = 0;i < splitted.length;i++)
            	{
            		if (splitted[i].length() > 0)
            		{
                		String[] temp = splitted[i].split("##");
            			
                		// A segment made only of separators, such as "##", splits into an empty
                		// array and is skipped.
                		if (temp.length > 0)
                		{
                			LatestAlarm la = new LatestAlarm();
                			
                			Date d;

                			try
                			{
                				Long timestamp = Long.parseLong(temp[0]);
                				d = new Date(timestamp);

                				la.dateTime = d;
                			}
                			catch(Exception ex)
                			{
                    			EventLog.add("Error parsing LatestAlarm.dateTime");
                    			ex.printStackTrace();

                				// An unparsable timestamp falls back to the current time rather
                				// than leaving dateTime null.
                				la.dateTime = new Date(); // If something fails...
                			}

                			try
                			{
                				// A missing part raises ArrayIndexOutOfBoundsException, which is
                				// caught here and replaced by "".
                				la.alarmType = temp[1];
                			}
                			catch(Exception ex)
                			{
                				la.alarmType = "";
                			}

                			try
                			{
                				la.alarmReason = temp[2];
                			}
                			catch(Exception ex)
                			{
                				la.alarmReason = "";
                			}
                			
                    		latestAlarms.addElement(la);
                		}
            		}
            	}
            	
            	// If parsing throws before this point, latestAlarms keeps whatever value new
            	// Alarm() set.
            	alarm.latestAlarms = latestAlarms;
            }
            catch(Exception ex)
            {
    			EventLog.add("getSimpleAlarmFromCursor:");
    			ex.printStackTrace();
            }
		}
		return alarm;
	}

	public static String getCursorString(Cursor c, AlarmInfoTable col) {
		// getColumnIndexOrThrow throws IllegalArgumentException when the column is missing from
		// the cursor.
		return c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
	}

	public static Date getCursorDate(Cursor c, AlarmInfoTable col) {
		String s = getCursorString(c, col);
		// Expects epoch-millisecond text. "0" gives the epoch Date, while null or empty text
		// throws NumberFormatException.
		Long l = Long.parseLong(s);
		Date d = new Date(l);

		return d;
	}
	
	public static boolean getCursorBoolean(Cursor c, AlarmInfoTable col) {
		int i = c.getInt(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
		
		// Only exactly 1 counts as true; every other value, 0 included, is false.
		return i == 1;
	}

}
