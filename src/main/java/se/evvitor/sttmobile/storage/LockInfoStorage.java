/*
 * Stores and reads lock records in the local SQLite lock table, scoped to an owner name taken from
 * the logged-in user when the object is built. An insert first deletes any row with the same
 * address, owner and server person id, so each such triple keeps one row. The query methods return
 * raw cursors, or null when nothing matches, and the static helpers turn a cursor into LockInfo
 * objects, closing it as they go. The consumer lookup joins lock rows to person rows, and
 * startLoadingLocksWithCallback runs it on a new thread and passes the result to a callback.
 */
package se.evvitor.sttmobile.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import se.evvitor.sttmobile.data.LockInfo;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.data.User;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.schema.LockInfoTable;
import se.evvitor.sttmobile.storage.schema.PersonInfoTable;

public class LockInfoStorage extends AbstractStorage {
	private final Context mCtx;
	/**
	 * Cached database handle used by openDb; it is replaced whenever it is null or has been
	 * closed.
	 */
	private SQLiteDatabase mSqlDatBase = null;
	private final DatabaseHelper mDbHelper;
	private static final String TAG = LockInfoStorage.class.getSimpleName();
	/**
	 * User name fixed at construction; insert and the query methods filter or tag rows with it,
	 * while the update methods, deleteLock and the bulk deletes ignore it.
	 */
	private final String owner;

	/**
	 * Takes the owner from the LoggedInUser singleton, falling back to getUserData when that user
	 * is missing or has an empty name; a null user from the fallback would throw here.
	 */
	public LockInfoStorage(Context ctx) {
		mCtx = ctx;
		mDbHelper = getDataBaseHelper(mCtx);

		User user = LoggedInUser.getInstance().user;
		if (user == null || TextUtils.isEmpty(user.name)) {
			user = getUserData(mCtx);
		}
		owner = user.name;
	}

	/**
	 * Returns a writable handle, opening a new one through the helper when none is cached or the
	 * cached one was closed.
	 */
	private SQLiteDatabase openDb() throws SQLException {
		if (mSqlDatBase == null) {
			mSqlDatBase = mDbHelper.getWritableDatabase();
		} else if (!mSqlDatBase.isOpen()) {
			mSqlDatBase = mDbHelper.getWritableDatabase();
		} else if (mSqlDatBase.isOpen()) {

		}

		return mSqlDatBase;
	}

	/**
	 * Insert lock info
	 * 
	 * @param li
	 *            Lock to store
	 * @param serverPersonId
	 *            Used as filter
	 * @throws IOException
	 */
	public void insertLockInfo(LockInfo li, String serverPersonId)
			throws IOException {
		// Spreads the LockInfo fields into the private overload; serverPersonId comes from the
		// caller, not from li.
		insertLockInfo(li.personId, li.address, li.key, li.deviceName,
				li.deviceType, li.legacyDeviceType, serverPersonId,
				li.validFrom, li.validUntil, li.batteryStatus,
				li.installedVersion, li.recommendedVersion, li.checksumVersion,
				li.batteryLevel, li.batteryHealth, li.description,
				li.serialNumber, li.lockHoldTime, li.installationType);
	}

	/**
	 * Works as an upsert: the delete removes an earlier row for the same address, owner and
	 * serverPersonId, then a fresh row is inserted with every column.
	 */
	private void insertLockInfo(long personId, String address, String key,
			String deviceName, int deviceType, int legacyDeviceType,
			String serverPersonId, Date validFrom, Date validUntil,
			String batteryStatus, String installedVersion,
			String recommendedVersion, int checksumVersion, int batteryLevel,
			int batteryHealth, String description, String serialNumber,
			int lockHoldTime, int installationType) throws IOException {
		SQLiteDatabase db = openDataBase();
		try {
			String where = LockInfoTable.ADDRESS.COLUMN_NAME + " = ?" + " And "
					+ LockInfoTable.OWNER.COLUMN_NAME + " = ?" + " And "
					+ LockInfoTable.SERVER_PERSON_ID.COLUMN_NAME + "= ?";
			String[] whereArgs = { address, owner, serverPersonId };
			// A failed delete is only logged and the insert still runs, so an old row for the same
			// key can remain next to the new one.
			db.delete(LockInfoTable.TABLE_NAME, where, whereArgs);
		} catch (SQLException ex) {
			EventLog.add("Failed to delete lock info.: " + ex.getMessage());
		}

		ContentValues initialValues = new ContentValues();

		initialValues.put(LockInfoTable.PERSON_ID.getCOLUMN_NAME(), personId);
		initialValues.put(LockInfoTable.SERVER_PERSON_ID.getCOLUMN_NAME(),
				serverPersonId);
		initialValues.put(LockInfoTable.ADDRESS.getCOLUMN_NAME(), address);
		initialValues.put(LockInfoTable.KEY.getCOLUMN_NAME(), key);
		initialValues.put(LockInfoTable.DEVICE_NAME.getCOLUMN_NAME(),
				deviceName);
		initialValues.put(LockInfoTable.DEVICE_TYPE.getCOLUMN_NAME(),
				deviceType);
		initialValues.put(LockInfoTable.LEGACY_DEVICE_TYPE.getCOLUMN_NAME(),
				legacyDeviceType);
		// The dates are stored only when validFrom is set, and validUntil only when it is also
		// non-null. When they are absent, getCursorDate later reads them back as the
		// current time.
		if (validFrom != null) {
			initialValues.put(LockInfoTable.VALID_FROM.getCOLUMN_NAME(),
					validFrom.getTime());
			if (validUntil != null) {
				initialValues.put(LockInfoTable.VALID_UNTIL.getCOLUMN_NAME(),
						validUntil.getTime());
			}
		}
		initialValues.put(LockInfoTable.BATTERY_STATUS.getCOLUMN_NAME(),
				batteryStatus);
		// Tags the row with the constructor's owner, so the owner-filtered queries only see rows
		// written by the same user.
		initialValues.put(LockInfoTable.OWNER.getCOLUMN_NAME(), owner);

		initialValues.put(LockInfoTable.INSTALLED_VERSION.getCOLUMN_NAME(),
				installedVersion);
		initialValues.put(LockInfoTable.RECOMMENDED_VERSION.getCOLUMN_NAME(),
				recommendedVersion);
		initialValues.put(LockInfoTable.CHECKSUM_VERSION.getCOLUMN_NAME(),
				checksumVersion);
		initialValues.put(LockInfoTable.BATTERY_LEVEL.getCOLUMN_NAME(),
				batteryLevel);
		initialValues.put(LockInfoTable.BATTERY_HEALTH.getCOLUMN_NAME(),
				batteryHealth);
		initialValues
				.put(LockInfoTable.DESCRIPTION.getCOLUMN_NAME(), description);
		initialValues.put(LockInfoTable.SERIAL_NUMBER.getCOLUMN_NAME(),
				serialNumber);
		initialValues.put(LockInfoTable.LOCK_HOLD_TIME.getCOLUMN_NAME(),
				lockHoldTime);
		initialValues.put(LockInfoTable.INSTALLATION_TYPE.getCOLUMN_NAME(),
				installationType);

		// SQLiteDatabase.insert returns -1 instead of throwing on a failed insert, and that result
		// is ignored here.
		openDataBase().insert(LockInfoTable.TABLE_NAME, null, initialValues);
	}

	/**
	 * Deletes every row for every owner; a where clause of "1" matches all rows, and any
	 * SQLException is dropped.
	 */
	public void deleteAllLockInfo() {
		try {
			openDataBase().delete(LockInfoTable.TABLE_NAME, "1", null);
		} catch (SQLException ex) {
		}
	}

	/**
	 * Deletes lock rows whose person row has REMOVE_PROTECTED other than 1, by first selecting
	 * them and then deleting each by its ID.
	 */
	public void deleteAllLockInfoExceptProtected() {
		try {

			StringBuilder statement = new StringBuilder();
			statement.append("SELECT * FROM " + LockInfoTable.TABLE_NAME);
			statement.append(" WHERE EXISTS (");
			statement.append("SELECT * FROM " + PersonInfoTable.TABLE_NAME);
			statement.append(" WHERE ");
			// In SQL, NULL != 1 is not true, so a person with a NULL flag counts as protected, and
			// lock rows with no matching person row are never selected.
			statement.append(PersonInfoTable.TABLE_NAME
					+ "."
					+ PersonInfoTable.REMOVE_PROTECTED.getCOLUMN_NAME()
					+ " != 1");
			statement.append(" AND ");
			statement.append(PersonInfoTable.TABLE_NAME + "."
					+ PersonInfoTable.ID.getCOLUMN_NAME() + " ="
					+ LockInfoTable.TABLE_NAME + "."
					+ LockInfoTable.PERSON_ID.getCOLUMN_NAME());
			statement.append(")");

			EventLog.add("deleteAllLockInfoExceptProtectedNEw: "
					+ statement.toString());

			SQLiteDatabase db = openDataBase();
			Cursor c = db.rawQuery(statement.toString(), null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				long id;
				do {
					// The ID is read as text and parsed; a null or non-numeric ID throws
					// NumberFormatException, which this SQLException catch does not handle.
					id = Long.parseLong(getCursorString(c, LockInfoTable.ID));
					String where = LockInfoTable.ID.COLUMN_NAME + " = ?";
					// Each delete targets one row by primary key, so the count logged below is 0
					// or 1.
					String[] whereArgs = { "" + id };
					int res = db.delete(LockInfoTable.TABLE_NAME, where,
							whereArgs);
					EventLog.add("Deleted lock is: " + res);
				} while (c.moveToNext());
			}
			if (c != null) {
				c.close();
			}

		} catch (SQLException ex) {
			EventLog.add("Failed to delete lock info. " + ex.getMessage());
		}
	}

	/**
	 * Same select-then-delete-by-ID pass as above, but picks lock rows whose person row has
	 * DELETE_NAME equal to 1.
	 */
	public void deleteAllLockInfoWithPersonToDelete() {
		try {
			StringBuilder statement = new StringBuilder();
			statement.append("SELECT * FROM " + LockInfoTable.TABLE_NAME);
			statement.append(" WHERE EXISTS (");
			statement.append("SELECT * FROM " + PersonInfoTable.TABLE_NAME);
			statement.append(" WHERE ");
			statement.append(PersonInfoTable.TABLE_NAME
					+ "."
					+ PersonInfoTable.DELETE_NAME.getCOLUMN_NAME() + "="
					+ "1");
			statement.append(" AND ");
			statement.append(PersonInfoTable.TABLE_NAME + "."
					+ PersonInfoTable.ID.getCOLUMN_NAME() + "="
					+ LockInfoTable.TABLE_NAME + "."
					+ LockInfoTable.PERSON_ID.getCOLUMN_NAME());
			statement.append(")");

			SQLiteDatabase db = openDataBase();
			Cursor c = db.rawQuery(statement.toString(), null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				long id;
				do {
					id = Long.parseLong(getCursorString(c, LockInfoTable.ID));
					String where = LockInfoTable.ID.COLUMN_NAME + " = ?";
					String[] whereArgs = { "" + id };
					db.delete(LockInfoTable.TABLE_NAME, where, whereArgs);
				} while (c.moveToNext());
			}
			if (c != null) {
				c.close();
			}

		} catch (SQLException ex) {
			EventLog.add("Failed to delete lock info. " + ex.getMessage());
		}
	}

	/**
	 * Passes the shared handle to the parent's dump routine.
	 */
	public void dumpDataBase() {
		super.dumpDataBase(openDataBase());
	}

	/**
	 * get Lock Info by address
	 * 
	 * @param address
	 * @return
	 */
	public Cursor getLockInfoByAddress(String address) {
		// Selects every column that getLockInfo and getLockInfoFromCursor read by name, so the
		// result can go straight to either helper.
		String[] queryColumns = { LockInfoTable.ADDRESS.getCOLUMN_NAME(),
				LockInfoTable.KEY.getCOLUMN_NAME(),
				LockInfoTable.PERSON_ID.getCOLUMN_NAME(),
				LockInfoTable.ID.getCOLUMN_NAME(),
				LockInfoTable.SERVER_PERSON_ID.getCOLUMN_NAME(),
				LockInfoTable.DEVICE_NAME.getCOLUMN_NAME(),
				LockInfoTable.DEVICE_TYPE.getCOLUMN_NAME(),
				LockInfoTable.LEGACY_DEVICE_TYPE.getCOLUMN_NAME(),
				LockInfoTable.VALID_FROM.getCOLUMN_NAME(),
				LockInfoTable.VALID_UNTIL.getCOLUMN_NAME(),
				LockInfoTable.BATTERY_STATUS.getCOLUMN_NAME(),
				LockInfoTable.INSTALLED_VERSION.getCOLUMN_NAME(),
				LockInfoTable.RECOMMENDED_VERSION.getCOLUMN_NAME(),
				LockInfoTable.CHECKSUM_VERSION.getCOLUMN_NAME(),
				LockInfoTable.BATTERY_LEVEL.getCOLUMN_NAME(),
				LockInfoTable.BATTERY_HEALTH.getCOLUMN_NAME(),
				LockInfoTable.DESCRIPTION.getCOLUMN_NAME(),
				LockInfoTable.SERIAL_NUMBER.getCOLUMN_NAME(),
				LockInfoTable.LOCK_HOLD_TIME.getCOLUMN_NAME(),
				LockInfoTable.INSTALLATION_TYPE.getCOLUMN_NAME(),
				LockInfoTable.OWNER.getCOLUMN_NAME() };

		StringBuilder statement = new StringBuilder();
		statement.append("SELECT ");
		for (int pos = 0; pos < queryColumns.length; pos++) {
			statement.append(queryColumns[pos]);
			if (pos < queryColumns.length - 1) {
				statement.append(",");
			}
		}
		statement.append(" FROM ");
		statement.append(LockInfoTable.TABLE_NAME);
		// Matches the address only among rows owned by the current user.
		statement.append(" WHERE " + LockInfoTable.ADDRESS.COLUMN_NAME + "= ?");
		statement.append(" AND " + LockInfoTable.OWNER.COLUMN_NAME + "= ?");

		String[] whereArgs = { address, owner };

		SQLiteDatabase db = openDataBase();
		Cursor c = db.rawQuery(statement.toString(), whereArgs);
		// On no rows the cursor and the database handle are both closed and null is returned, so
		// callers must check for null; otherwise the caller must close the cursor.
		if (c.getCount() == 0) {
			c.close();
			db.close();
			c = null;
		}
		return c;
	}

	/**
	 * Query lock table on serverPersonId
	 */
	public Cursor getLockInfoByServerPersonId(String serverPersonId) {
		String[] queryColumns = { LockInfoTable.ADDRESS.getCOLUMN_NAME(),
				LockInfoTable.KEY.getCOLUMN_NAME(),
				LockInfoTable.PERSON_ID.getCOLUMN_NAME(),
				LockInfoTable.ID.getCOLUMN_NAME(),
				LockInfoTable.SERVER_PERSON_ID.getCOLUMN_NAME(),
				LockInfoTable.DEVICE_NAME.getCOLUMN_NAME(),
				LockInfoTable.DEVICE_TYPE.getCOLUMN_NAME(),
				LockInfoTable.LEGACY_DEVICE_TYPE.getCOLUMN_NAME(),
				LockInfoTable.VALID_FROM.getCOLUMN_NAME(),
				LockInfoTable.VALID_UNTIL.getCOLUMN_NAME(),
				LockInfoTable.BATTERY_STATUS.getCOLUMN_NAME(),
				LockInfoTable.INSTALLED_VERSION.getCOLUMN_NAME(),
				LockInfoTable.RECOMMENDED_VERSION.getCOLUMN_NAME(),
				LockInfoTable.CHECKSUM_VERSION.getCOLUMN_NAME(),
				LockInfoTable.BATTERY_LEVEL.getCOLUMN_NAME(),
				LockInfoTable.BATTERY_HEALTH.getCOLUMN_NAME(),
				LockInfoTable.DESCRIPTION.getCOLUMN_NAME(),
				LockInfoTable.SERIAL_NUMBER.getCOLUMN_NAME(),
				LockInfoTable.LOCK_HOLD_TIME.getCOLUMN_NAME(),
				LockInfoTable.INSTALLATION_TYPE.getCOLUMN_NAME(),
				LockInfoTable.OWNER.getCOLUMN_NAME() };

		StringBuilder statement = new StringBuilder();
		statement.append("SELECT ");
		for (int pos = 0; pos < queryColumns.length; pos++) {
			statement.append(queryColumns[pos]);
			if (pos < queryColumns.length - 1) {
				statement.append(",");
			}
		}
		statement.append(" FROM ");
		statement.append(LockInfoTable.TABLE_NAME);
		statement.append(" WHERE "
				+ LockInfoTable.SERVER_PERSON_ID.COLUMN_NAME + "=?");
		statement.append(" AND " + LockInfoTable.OWNER.COLUMN_NAME + "=?");

		// String.valueOf on a null serverPersonId yields the text "null", which is then bound as
		// the filter value.
		String[] whereArgs = { String.valueOf(serverPersonId),
				String.valueOf(owner) };

		SQLiteDatabase db = openDataBase();
		Cursor c = db.rawQuery(statement.toString(), whereArgs);
		if (c.getCount() == 0) {
			c.close();
			db.close();
			c = null;
		}
		return c;
	}

	/**
	 * 
	 * @param consumer
	 *            - Get Serverdid and Ssn
	 * @return
	 */
	public Cursor getLockInfoByConsumer(ServiceConsumer consumer) {

		// Same column list as the other queries; the projection below qualifies each column with
		// the lock table name.
		String[] queryColumns = { LockInfoTable.ADDRESS.getCOLUMN_NAME(),
				LockInfoTable.KEY.getCOLUMN_NAME(),
				LockInfoTable.PERSON_ID.getCOLUMN_NAME(),
				LockInfoTable.ID.getCOLUMN_NAME(),
				LockInfoTable.SERVER_PERSON_ID.getCOLUMN_NAME(),
				LockInfoTable.DEVICE_NAME.getCOLUMN_NAME(),
				LockInfoTable.DEVICE_TYPE.getCOLUMN_NAME(),
				LockInfoTable.LEGACY_DEVICE_TYPE.getCOLUMN_NAME(),
				LockInfoTable.VALID_FROM.getCOLUMN_NAME(),
				LockInfoTable.VALID_UNTIL.getCOLUMN_NAME(),
				LockInfoTable.BATTERY_STATUS.getCOLUMN_NAME(),
				LockInfoTable.INSTALLED_VERSION.getCOLUMN_NAME(),
				LockInfoTable.RECOMMENDED_VERSION.getCOLUMN_NAME(),
				LockInfoTable.CHECKSUM_VERSION.getCOLUMN_NAME(),
				LockInfoTable.BATTERY_LEVEL.getCOLUMN_NAME(),
				LockInfoTable.BATTERY_HEALTH.getCOLUMN_NAME(),
				LockInfoTable.DESCRIPTION.getCOLUMN_NAME(),
				LockInfoTable.SERIAL_NUMBER.getCOLUMN_NAME(),
				LockInfoTable.LOCK_HOLD_TIME.getCOLUMN_NAME(),
				LockInfoTable.INSTALLATION_TYPE.getCOLUMN_NAME(),
				LockInfoTable.OWNER.getCOLUMN_NAME() };

		StringBuilder statement = new StringBuilder();
		statement.append("SELECT ");
		for (int pos = 0; pos < queryColumns.length; pos++) {
			// The join makes names such as the ID and owner ambiguous, so each column is qualified
			// and aliased back to its bare name for getColumnIndexOrThrow. For example, ADDRESS
			// becomes lockTable.ADDRESS AS ADDRESS.
			statement.append(LockInfoTable.TABLE_NAME + "." + queryColumns[pos]
					+ " AS " + queryColumns[pos]);
			if (pos < queryColumns.length - 1) {
				statement.append(",");
			}
		}

		final String ptName = PersonInfoTable.TABLE_NAME + ".";
		statement.append(" FROM ");
		statement.append(LockInfoTable.TABLE_NAME);
		statement.append(" INNER JOIN ");
		// The derived table PT holds only the person ID and SERVER_ID of rows matching the
		// consumer and owner; the join then keeps lock rows whose PERSON_ID equals one of those
		// IDs.
		statement.append("(SELECT " + ptName
				+ PersonInfoTable.ID.COLUMN_NAME + " AS "
				+ PersonInfoTable.ID.COLUMN_NAME + ", " + ptName
				+ PersonInfoTable.SERVER_ID.COLUMN_NAME + " FROM "
				+ PersonInfoTable.TABLE_NAME);
		String personFilter;
		// A non-empty serverId is the filter. Otherwise the ssn is used: a consumer with serverId
		// "" and an ssn value is matched on the SSN column with that value as text.
		if (consumer.serverId != null && consumer.serverId.length() > 0) {
			statement
					.append(" WHERE "
							+ ptName
							+ PersonInfoTable.SERVER_ID.COLUMN_NAME
							+ "=?");
			personFilter = consumer.serverId;
		} else {
			statement.append(" WHERE " + ptName
					+ PersonInfoTable.SSN.COLUMN_NAME + "=?");
			personFilter = String.valueOf(consumer.ssn);
		}
		// This owner column is unqualified, but inside the subquery only the person table is in
		// scope, so it refers to the person owner.
		statement.append(" AND " + PersonInfoTable.OWNER.COLUMN_NAME + "=?");
		statement.append(") PT");
		statement.append(" ON PT." + PersonInfoTable.ID.COLUMN_NAME + "="
				+ LockInfoTable.TABLE_NAME + "."
				+ LockInfoTable.PERSON_ID.COLUMN_NAME + " ");
		statement.append(" WHERE " + LockInfoTable.TABLE_NAME + "."
				+ LockInfoTable.OWNER.COLUMN_NAME + "=?");

		// The bind order follows the placeholders: person filter, person owner, lock owner.
		String[] whereArgs = { personFilter, String.valueOf(owner),
				String.valueOf(owner) };

		// Query database
		SQLiteDatabase db = openDataBase();
		Cursor c = null;
		try {
			c = db.rawQuery(statement.toString(), whereArgs);
			if (c.getCount() == 0) {
				EventLog.add("Count = 0");
				c.close();
				db.close();
				c = null;
			} else {
				EventLog.add("Count: " + c.getCount());
			}
		} catch (Exception e) {
			EventLog.add("" + e.getStackTrace());
			if (db != null) {
				db.close();
			}
			c = null;
		}

		return c;
	}

	/**
	 * Returns at once; the query and conversion run on a new thread, and onLocksLoaded is called
	 * on that thread, not the caller's.
	 */
	public void startLoadingLocksWithCallback(
			final ServiceConsumer consumer,
			final LockLoaderCallback loadLockCmdCallback) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Vector<LockInfo> locks = new Vector<LockInfo>();
					Cursor lockInfoCursor = getLockInfoByConsumer(consumer);
					// getVectorLockInfoFromCursor closes the cursor and returns null both for no
					// rows and for a null cursor, because a null cursor makes getLockInfo throw
					// and that exception is caught.
					locks = getVectorLockInfoFromCursor(lockInfoCursor);

					if (lockInfoCursor != null) {
						lockInfoCursor.close();
					}
					loadLockCmdCallback.onLocksLoaded(locks);
				} catch (Exception e) {
					// The callback gets null on any exception, the same value it gets when no
					// locks are found.
					loadLockCmdCallback.onLocksLoaded(null);
				}
			}
		});
		t.start();
	}

	/**
	 * Reads only the first row and always closes the cursor, returning null for an empty result. A
	 * null cursor throws NullPointerException, and a null numeric column throws
	 * NumberFormatException from parseInt.
	 */
	public static LockInfo getLockInfoFromCursor(Cursor c) {
		LockInfo info;
		if ((c.getCount() > 0) && c.moveToFirst()) {
			info = new LockInfo();
			info._id = Integer.parseInt(getCursorString(c, LockInfoTable.ID));
			info.address = getCursorString(c, LockInfoTable.ADDRESS);
			info.key = getCursorString(c, LockInfoTable.KEY);
			// PERSON_ID is parsed as an int, so a stored value outside the int range throws
			// NumberFormatException.
			info.personId = Integer.parseInt(getCursorString(c,
					LockInfoTable.PERSON_ID));
			info.serverID = getCursorString(c, LockInfoTable.SERVER_PERSON_ID);
			info.deviceName = getCursorString(c, LockInfoTable.DEVICE_NAME);
			info.deviceType = Integer.parseInt(getCursorString(c,
					LockInfoTable.DEVICE_TYPE));
			info.legacyDeviceType = Integer.parseInt(getCursorString(c,
					LockInfoTable.LEGACY_DEVICE_TYPE));
			// Missing dates come back as the current time, per getCursorDate.
			info.validFrom = getCursorDate(c, LockInfoTable.VALID_FROM);
			info.validUntil = getCursorDate(c, LockInfoTable.VALID_UNTIL);
			info.batteryStatus = getCursorString(c,
					LockInfoTable.BATTERY_STATUS);
			info.installedVersion = getCursorString(c,
					LockInfoTable.INSTALLED_VERSION);
			info.recommendedVersion = getCursorString(c,
					LockInfoTable.RECOMMENDED_VERSION);
			info.checksumVersion = Integer.parseInt(getCursorString(c,
					LockInfoTable.CHECKSUM_VERSION));
			info.batteryHealth = Integer.parseInt(getCursorString(c,
					LockInfoTable.BATTERY_HEALTH));
			info.batteryLevel = Integer.parseInt(getCursorString(c,
					LockInfoTable.BATTERY_LEVEL));
			info.owner = getCursorString(c, LockInfoTable.OWNER);
			info.description = getCursorString(c, LockInfoTable.DESCRIPTION);
			info.serialNumber = getCursorString(c,
					LockInfoTable.SERIAL_NUMBER);
			info.lockHoldTime = Integer.parseInt(getCursorString(c,
					LockInfoTable.LOCK_HOLD_TIME));
			info.installationType = Integer.parseInt(getCursorString(c,
					LockInfoTable.INSTALLATION_TYPE));
			c.close();
		} else {
			c.close();
			info = null;
		}
		return info;
	}

	/**
	 * Builds one LockInfo for each row, from the first row to the end. On an empty cursor it
	 * closes it and returns null. On a non-empty one it leaves the cursor open for the caller, and
	 * any parse error propagates.
	 */
	private static Vector<LockInfo> getLockInfo(Cursor c) {
		LockInfo li;
		Vector<LockInfo> v = new Vector<LockInfo>();
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				li = new LockInfo();
				li._id = Integer.parseInt(getCursorString(c, LockInfoTable.ID));
				li.address = getCursorString(c, LockInfoTable.ADDRESS);
				li.key = getCursorString(c, LockInfoTable.KEY);
				li.personId = Integer.parseInt(getCursorString(c,
						LockInfoTable.PERSON_ID));
				li.serverID = getCursorString(c,
						LockInfoTable.SERVER_PERSON_ID);
				li.deviceName = getCursorString(c, LockInfoTable.DEVICE_NAME);
				li.deviceType = Integer.parseInt(getCursorString(c,
						LockInfoTable.DEVICE_TYPE));
				li.legacyDeviceType = Integer.parseInt(getCursorString(c,
						LockInfoTable.LEGACY_DEVICE_TYPE));
				li.validFrom = getCursorDate(c, LockInfoTable.VALID_FROM);
				li.validUntil = getCursorDate(c, LockInfoTable.VALID_UNTIL);
				li.batteryStatus = getCursorString(c,
						LockInfoTable.BATTERY_STATUS);
				li.installedVersion = getCursorString(c,
						LockInfoTable.INSTALLED_VERSION);
				li.recommendedVersion = getCursorString(c,
						LockInfoTable.RECOMMENDED_VERSION);
				li.checksumVersion = Integer.parseInt(getCursorString(c,
						LockInfoTable.CHECKSUM_VERSION));
				li.batteryHealth = Integer.parseInt(getCursorString(c,
						LockInfoTable.BATTERY_HEALTH));
				li.batteryLevel = Integer.parseInt(getCursorString(c,
						LockInfoTable.BATTERY_LEVEL));
				li.owner = getCursorString(c, LockInfoTable.OWNER);
				li.description = getCursorString(c, LockInfoTable.DESCRIPTION);				
				li.serialNumber = getCursorString(c,
						LockInfoTable.SERIAL_NUMBER);
				li.lockHoldTime = Integer.parseInt(getCursorString(c,
						LockInfoTable.LOCK_HOLD_TIME));
				li.installationType = Integer.parseInt(getCursorString(c,
						LockInfoTable.INSTALLATION_TYPE));
				v.add(li);
				// Advancing until isAfterLast ends the loop after the last row.
				c.moveToNext();
			}
		} else {
			c.close();
			v = null;
		}
		return v;
	}

	/**
	 * Returns every lock row of the current owner, or null when there are none. Unlike the other
	 * lookups it closes only the cursor on an empty result and leaves the database handle open.
	 */
	public Cursor getLockInfoAllLocks() {
		String[] queryColumns = { LockInfoTable.ADDRESS.getCOLUMN_NAME(),
				LockInfoTable.KEY.getCOLUMN_NAME(),
				LockInfoTable.PERSON_ID.getCOLUMN_NAME(),
				LockInfoTable.ID.getCOLUMN_NAME(),
				LockInfoTable.SERVER_PERSON_ID.getCOLUMN_NAME(),
				LockInfoTable.DEVICE_NAME.getCOLUMN_NAME(),
				LockInfoTable.DEVICE_TYPE.getCOLUMN_NAME(),
				LockInfoTable.LEGACY_DEVICE_TYPE.getCOLUMN_NAME(),
				LockInfoTable.VALID_FROM.getCOLUMN_NAME(),
				LockInfoTable.VALID_UNTIL.getCOLUMN_NAME(),
				LockInfoTable.BATTERY_STATUS.getCOLUMN_NAME(),
				LockInfoTable.INSTALLED_VERSION.getCOLUMN_NAME(),
				LockInfoTable.RECOMMENDED_VERSION.getCOLUMN_NAME(),
				LockInfoTable.CHECKSUM_VERSION.getCOLUMN_NAME(),
				LockInfoTable.BATTERY_LEVEL.getCOLUMN_NAME(),
				LockInfoTable.BATTERY_HEALTH.getCOLUMN_NAME(),
				LockInfoTable.DESCRIPTION.getCOLUMN_NAME(),
				LockInfoTable.SERIAL_NUMBER.getCOLUMN_NAME(),
				LockInfoTable.LOCK_HOLD_TIME.getCOLUMN_NAME(),
				LockInfoTable.INSTALLATION_TYPE.getCOLUMN_NAME(),
				LockInfoTable.OWNER.getCOLUMN_NAME() };
		StringBuilder statement = new StringBuilder();
		// The double space after SELECT has no effect on the SQL.
		statement.append("SELECT  ");
		for (int pos = 0; pos < queryColumns.length; pos++) {
			statement.append(queryColumns[pos]);
			if (pos < queryColumns.length - 1) {
				statement.append(",");
			}
		}
		statement.append(" FROM ");
		statement.append(LockInfoTable.TABLE_NAME);
		statement.append(" WHERE " + LockInfoTable.TABLE_NAME + "."
				+ LockInfoTable.OWNER.COLUMN_NAME + "=?");

		String[] whereArgs = { String.valueOf(owner) };

		SQLiteDatabase db = openDataBase();
		Cursor c = db.rawQuery(statement.toString(), whereArgs);
		if (c.getCount() == 0) {
			c.close();
			c = null;
		}

		return c;
	}

	/**
	 * Matches on address alone, so every row with that address is updated whatever its owner or
	 * person; SQLExceptions are dropped.
	 */
	public void updateInstalledVersion(String address, String installedVersion) {
		try {
			StringBuilder whereClause = new StringBuilder();
			whereClause.append(LockInfoTable.TABLE_NAME + "."
					+ LockInfoTable.ADDRESS.getCOLUMN_NAME() + " =?");
			String[] whereArgs = { String.valueOf(address) };
			EventLog.add(TAG + "updateInstalledVersion: "
					+ whereClause.toString());

			ContentValues initialValues = new ContentValues();
			initialValues.put(LockInfoTable.INSTALLED_VERSION.getCOLUMN_NAME(),
					installedVersion);

			int res = openDataBase().update(LockInfoTable.TABLE_NAME,
					initialValues, whereClause.toString(), whereArgs);
			EventLog.add(TAG + "updateInstalledVersion: " + res + " records.");

		} catch (SQLException ex) {
		}
	}

	/**
	 * Same address-only matching and silent error handling as updateInstalledVersion, applied to
	 * the recommended version column.
	 */
	public void updateRecomendedVersion(String address,
			String recomendedVersion) {
		try {
			StringBuilder whereClause = new StringBuilder();
			whereClause.append(LockInfoTable.TABLE_NAME + "."
					+ LockInfoTable.ADDRESS.getCOLUMN_NAME() + " =?");
			String[] whereArgs = { String.valueOf(address) };
			EventLog.add(TAG + "updateRecomendedVersion: "
					+ whereClause.toString());

			ContentValues initialValues = new ContentValues();
			initialValues.put(
					LockInfoTable.RECOMMENDED_VERSION.getCOLUMN_NAME(),
					recomendedVersion);

			int res = openDataBase().update(LockInfoTable.TABLE_NAME,
					initialValues, whereClause.toString(), whereArgs);
			EventLog.add(TAG + "updateRecomendedVersion: " + res
					+ " records.");

		} catch (SQLException ex) {
		}
	}

	/**
	 * Converts all rows and closes the cursor in every case through finally. Errors and empty
	 * results both give null, so a caller never receives an empty Vector.
	 */
	public static Vector<LockInfo> getVectorLockInfoFromCursor(Cursor c) {
		Vector<LockInfo> v = null;
		try {
			v = getLockInfo(c);
		} catch (Exception e) {
			v = null;
			EventLog.add("getVectorLockInfoFromCursor:" + e.getMessage());
			EventLog.add("" + e.getStackTrace());
		} finally {
			EventLog.add("Close cursor");
			if (c != null) {				
				c.close();
			}
		}
		// getLockInfo already returns null for a cursor with no rows; this check also turns any
		// empty Vector into null.
		if (v != null) {
			if (v.size() <= 0) {
				EventLog.add("Number of locks: 0");
				v = null;
			} else {
				EventLog.add("Number of locks: " + v.size());
			}
		}
		return v;
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException when the column is not in the cursor's
	 * projection, so every query read here must select the columns its reader asks for.
	 */
	public static String getCursorString(Cursor c, LockInfoTable col) {
		String s = c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
		return s;
	}

	/**
	 * Parses the stored value as milliseconds since the epoch, so "1000" gives a Date one second
	 * after the epoch. A null value gives the current time, and non-numeric text throws
	 * NumberFormatException.
	 */
	public static Date getCursorDate(Cursor c, LockInfoTable col) {
		Date d;
		String s = getCursorString(c, col);
		if (s != null) {
			Long l = Long.parseLong(s);
			d = new Date(l);
		} else {
			d = new Date();
		}
		return d;
	}

	/**
	 * Removes every row with this address for any owner; unlike the bulk deletes it does not catch
	 * SQLException.
	 */
	public void deleteLock(String btAddress) {
		String where = LockInfoTable.ADDRESS.COLUMN_NAME + " = ?";
		String[] whereArgs = { btAddress };
		int res = openDataBase().delete(LockInfoTable.TABLE_NAME, where,
				whereArgs);
		EventLog.add("deleted lock = " + res);
	}
}
