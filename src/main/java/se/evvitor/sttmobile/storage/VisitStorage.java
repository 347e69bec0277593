/*
 * Persists Visit objects in the visit-info SQLite table and reads them back, always filtering by
 * the logged-in owner captured at construction. Writes go through insertVisitInfo, which updates
 * the row matching a visit's id when it is non-negative and otherwise binds every non-first column
 * of VisitInfoTable.COLUMNS into a precompiled INSERT and stores the new row id back on the visit.
 * storeVisit, storeVisitList and the status observer each compile that INSERT, run insertVisitInfo
 * inside a transaction and close the database afterwards. Reads return raw cursors scoped to the
 * owner, which getSimpleVisitFromCursor and getVisitFromCursor turn back into Visit objects,
 * decoding the "0" date placeholders and the serialized service lists.
 */
package se.evvitor.sttmobile.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import se.evvitor.sttmobile.data.Service;
import se.evvitor.sttmobile.data.ServiceConsumer;
import se.evvitor.sttmobile.data.User;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.schema.VisitInfoTable;
import se.evvitor.sttmobile.visit.Visit;

public class VisitStorage extends AbstractStorage {
	private static final String TAG = VisitStorage.class.getSimpleName();
	
	/**
	 * Cached handle for openDb, reopened through mDbHelper when it is null or has been closed.
	 */
	private SQLiteDatabase mSqlDatBase = null;
	private final Context mCtx;
	private final AbstractStorage.DatabaseHelper mDbHelper;
	/**
	 * Account name used to filter every query and written into the OWNER column of every saved
	 * row.
	 */
	private String owner;
	/**
	 * Prefers the user held by LoggedInUser and falls back to the stored user data when that user
	 * is null or has an empty name, so owner comes from whichever source has a name.
	 */
	public VisitStorage(Context ctx) {
		mCtx = ctx;
		mDbHelper = getDataBaseHelper(mCtx);
		User user = LoggedInUser.getInstance().user;
		if (user == null || TextUtils.isEmpty(user.name)) {
			user = getUserData(mCtx);
		}
		owner = user.name;
	}

	/**
	 * Saves a visit whenever its status changes, using the same INSERT text as storeVisit; unlike
	 * storeVisit, an exception here is not caught and reaches the caller of visitStatusChanged.
	 */
	private Visit.VisitObserver visitObserver = new Visit.VisitObserver() {
		@Override
		public void visitStatusChanged(Visit v, int last_status) {

			SQLiteDatabase db = openDataBase();

            // Builds "INSERT INTO table (c1,...,cn) values (?,...,?)" with one placeholder per
            // column; with five entries in COLUMNS the statement names the last four and carries
            // four question marks.
            StringBuilder sqlSb = new StringBuilder("INSERT INTO ");
            sqlSb.append(VisitInfoTable.TABLE_NAME).append(" (");
            // The first entry of COLUMNS is left out, so the insert binds only the remaining
            // columns, and insertVisitInfo must walk the same sublist in the same order for the
            // bind indexes to line up.
            List<String> cols = Arrays.asList(VisitInfoTable.COLUMNS).subList(1, VisitInfoTable.COLUMNS.length);
            sqlSb.append(TextUtils.join(",", cols)).append(") values (");
            String[] wildCards = new String[cols.size()];
            for (int i = 0; i < wildCards.length; i++) {
                wildCards[i] = "?";
            }
            sqlSb.append(TextUtils.join(",", wildCards)).append(")");

            SQLiteStatement insertStmt = db.compileStatement(sqlSb.toString());
            // The transaction wraps the whole write, so if insertVisitInfo throws, endTransaction
            // rolls it back because setTransactionSuccessful was never reached.
            db.beginTransaction();
            Log.i(TAG, "Started transaction");
            try {
                insertVisitInfo(v, insertStmt);
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
                // The database is closed as soon as the transaction ends, so a later call has to
                // reopen it through openDataBase.
                db.close();
                Log.i(TAG, "Ended transaction");
            }
		}
	};
	// Updates the stored row when the visit already has an id, otherwise inserts it through insertStmt.
	public void insertVisitInfo(Visit v, SQLiteStatement insertStmt){
		
		// A non-negative id means the visit already has a row and is updated in place; a negative
		// id takes the insert path, whose result replaces v.id.
		if (v.id >= 0) {
			EventLog.add("Update status to " + v.status + " for id " + v.id);
			// This local ContentValues hides the map field of the same name only inside this
			// branch; the insert branch below writes into the shared field.
			ContentValues initialValues = new ContentValues();
			// A null server id is stored as the text "0", and getSimpleVisitFromCursor reads it
			// back as the string "0", not as null.
			if (v.serverId != null) {
				initialValues.put(VisitInfoTable.SERVER_ID.getCOLUMN_NAME(), v.serverId);
			} else {
				initialValues.put(VisitInfoTable.SERVER_ID.getCOLUMN_NAME(), "0");
			}

			initialValues.put(VisitInfoTable.NAME.getCOLUMN_NAME(), v.name);
			initialValues.put(VisitInfoTable.DESCRIPTION.getCOLUMN_NAME(), v.description);
			// Dates are stored as millisecond strings, with "0" for null; a start time of 1500 ms
			// becomes "1500", and getCursorDate turns a stored "0" back into null.
			initialValues.put(VisitInfoTable.START_TIME.getCOLUMN_NAME(), (v.startTime == null ? "0" : "" + v.startTime.getTime()));
			initialValues.put(VisitInfoTable.END_TIME.getCOLUMN_NAME(), (v.endTime == null ? "0" : "" + v.endTime.getTime()));
			initialValues.put(VisitInfoTable.EXPECTED_DURATION.getCOLUMN_NAME(), "" + v.expectedDuration);
			initialValues.put(VisitInfoTable.OPERATOR.getCOLUMN_NAME(), v.operator);
			initialValues.put(VisitInfoTable.NEXT_VISIT_DESCRIPTION.getCOLUMN_NAME(), v.nextPlannedVisitDescription);
			initialValues.put(VisitInfoTable.DOUBLE_VISIT_NAME.getCOLUMN_NAME(), v.CoWorkerVisitDescription);
			initialValues.put(VisitInfoTable.DOUBLE_VISIT_PHONE.getCOLUMN_NAME(), v.CoWorkerVisitPhone);
			initialValues.put(VisitInfoTable.OWNER.getCOLUMN_NAME(), owner);
			initialValues.put(VisitInfoTable.EXCEPTION_GUID.getCOLUMN_NAME(), v.exceptionGuid);
			initialValues.put(VisitInfoTable.OLD_TIME.getCOLUMN_NAME(), (v.olddate == null ? "0" : ""
					+ v.olddate.getTime()));
			if (v.instanceID != null) {
				initialValues.put(VisitInfoTable.INSTANCE_ID.getCOLUMN_NAME(), v.instanceID);
			} else {
				initialValues.put(VisitInfoTable.INSTANCE_ID.getCOLUMN_NAME(), "0");
			}

			// Flags are written as "1" or "0"; getCursorBoolean treats only the value 1 as true.
			initialValues.put(VisitInfoTable.IS_INFO.getCOLUMN_NAME(), (v.isInfo == true ? "1" : "0"));
			// With a consumer the person columns copy its fields; without one PERSON_ID becomes
			// "-1", SSN "0", the text fields empty strings and the numeric fields "0", so each
			// column is written either way.
			if (v.consumer != null) {
				initialValues.put(VisitInfoTable.PERSON_ID.getCOLUMN_NAME(), "" + v.consumer.id);
				initialValues.put(VisitInfoTable.PERSON_SSN.getCOLUMN_NAME(), v.consumer.ssn);

				initialValues.put(VisitInfoTable.ALARM_CODE.getCOLUMN_NAME(), v.consumer.alarmCode);
				initialValues.put(VisitInfoTable.FIRST_NAME.getCOLUMN_NAME(), v.consumer.firstName);
				initialValues.put(VisitInfoTable.LAST_NAME.getCOLUMN_NAME(), v.consumer.lastName);
				initialValues.put(VisitInfoTable.ADDRESS.getCOLUMN_NAME(), v.consumer.address);
				initialValues.put(VisitInfoTable.ZIP_CODE.getCOLUMN_NAME(), v.consumer.zipCode);
				initialValues.put(VisitInfoTable.CITY.getCOLUMN_NAME(), v.consumer.city);
				initialValues.put(VisitInfoTable.DOOR_CODE.getCOLUMN_NAME(), v.consumer.doorCode);
				initialValues.put(VisitInfoTable.KEY_INFO.getCOLUMN_NAME(), v.consumer.keyInfo);
				initialValues.put(VisitInfoTable.PHONE_NO.getCOLUMN_NAME(), v.consumer.phoneNo);
				initialValues.put(VisitInfoTable.IMPORTANT_NOTES.getCOLUMN_NAME(), v.consumer.importantNotes);
				initialValues.put(VisitInfoTable.ROUTE_DESC.getCOLUMN_NAME(), v.consumer.routeDescription);
				initialValues.put(VisitInfoTable.MAIN_LOCKVALUE.getCOLUMN_NAME(), "" + v.consumer.mainLockValue);
				initialValues.put(VisitInfoTable.PERSON_SERVER_ID.getCOLUMN_NAME(), "" + v.consumer.serverId);
			} else {
				initialValues.put(VisitInfoTable.PERSON_ID.getCOLUMN_NAME(), "-1");
				initialValues.put(VisitInfoTable.PERSON_SSN.getCOLUMN_NAME(), "0");

				initialValues.put(VisitInfoTable.ALARM_CODE.getCOLUMN_NAME(), "");
				initialValues.put(VisitInfoTable.FIRST_NAME.getCOLUMN_NAME(), "");
				initialValues.put(VisitInfoTable.LAST_NAME.getCOLUMN_NAME(), "");
				initialValues.put(VisitInfoTable.ADDRESS.getCOLUMN_NAME(), "");
				initialValues.put(VisitInfoTable.ZIP_CODE.getCOLUMN_NAME(), "");
				initialValues.put(VisitInfoTable.CITY.getCOLUMN_NAME(), "");
				initialValues.put(VisitInfoTable.DOOR_CODE.getCOLUMN_NAME(), "");
				initialValues.put(VisitInfoTable.KEY_INFO.getCOLUMN_NAME(), "");
				initialValues.put(VisitInfoTable.PHONE_NO.getCOLUMN_NAME(), "");
				initialValues.put(VisitInfoTable.IMPORTANT_NOTES.getCOLUMN_NAME(), "");
				initialValues.put(VisitInfoTable.ROUTE_DESC.getCOLUMN_NAME(), "");
				initialValues.put(VisitInfoTable.MAIN_LOCKVALUE.getCOLUMN_NAME(), "0");
				initialValues.put(VisitInfoTable.PERSON_SERVER_ID.getCOLUMN_NAME(), "0");
			}

			initialValues.put(VisitInfoTable.TRAVELMODE.getCOLUMN_NAME(), v.travelMode);
			initialValues.put(VisitInfoTable.SPECILA_NOTE.getCOLUMN_NAME(), v.specialNotesVisit);
			if (v.started)
				initialValues.put(VisitInfoTable.STARTED.getCOLUMN_NAME(), 1);
			else
				initialValues.put(VisitInfoTable.STARTED.getCOLUMN_NAME(), 0);

			// Each service is flattened as id##name##type##serviceType##subCategory followed by
			// "@@"; two services give "a##..##..##..##..@@b##..##..##..##..@@", and an empty or
			// null list gives an empty string.
			if (v.plannedServices != null && v.plannedServices.size() != 0) {
				StringBuilder plannedServices = new StringBuilder();
				for (int pos = 0; pos < v.plannedServices.size(); pos++) {
					Service s = v.plannedServices.get(pos);
					plannedServices.append(s.id + "##" + s.name + "##" + s.type + "##" + s.serviceType + "##"
							+ s.subCategory + "@@");
				}
				initialValues.put(VisitInfoTable.PLANNED_SERVICES.getCOLUMN_NAME(), plannedServices.toString());
			} else {
				initialValues.put(VisitInfoTable.PLANNED_SERVICES.getCOLUMN_NAME(), "");
			}

			if (v.performedServices != null && v.performedServices.size() != 0) {
				StringBuilder performedServices = new StringBuilder();
				for (int pos = 0; pos < v.performedServices.size(); pos++) {
					Service s = v.performedServices.get(pos);
					performedServices.append(s.id + "##" + s.name + "##" + s.type + "##" + s.serviceType + "##"
							+ s.subCategory + "@@");
				}
				initialValues.put(VisitInfoTable.PERFORMED_SERVICES.getCOLUMN_NAME(), performedServices.toString());
			} else {
				initialValues.put(VisitInfoTable.PERFORMED_SERVICES.getCOLUMN_NAME(), "");
			}

			if (v.isLocked())
				initialValues.put(VisitInfoTable.VISIT_LOCK.getCOLUMN_NAME(), 1);
			else
				initialValues.put(VisitInfoTable.VISIT_LOCK.getCOLUMN_NAME(), 0);

			initialValues.put(VisitInfoTable.STATUS.getCOLUMN_NAME(), "" + v.status);

			if (v.consumer != null && v.consumer.mainLock)
				initialValues.put(VisitInfoTable.MAIN_LOCK.getCOLUMN_NAME(), 1);
			else
				initialValues.put(VisitInfoTable.MAIN_LOCK.getCOLUMN_NAME(), 0);

			// The id is concatenated into the where clause as a number; update returns the count
			// of changed rows, and zero means no row had that id, which is only logged and not
			// treated as an error.
			String s = VisitInfoTable.ID.COLUMN_NAME + "=" + v.id;

			int res = openDataBase().update(VisitInfoTable.TABLE_NAME, initialValues, s + "", null);
			if (res <= 0) {
				EventLog.add("insertVisitInfo: No row updated for id: " + v.id);
			}
        }
        else {

            // The insert branch fills the shared initialValues map. Every call writes the same set
            // of keys, so values from an earlier visit are always overwritten before they are
            // bound.
            if (v.serverId != null) {
                initialValues.put(VisitInfoTable.SERVER_ID.getCOLUMN_NAME(), v.serverId);
            } else {
                initialValues.put(VisitInfoTable.SERVER_ID.getCOLUMN_NAME(), "0");
            }

            initialValues.put(VisitInfoTable.NAME.getCOLUMN_NAME(), v.name);
            initialValues.put(VisitInfoTable.DESCRIPTION.getCOLUMN_NAME(), v.description);
            initialValues.put(VisitInfoTable.START_TIME.getCOLUMN_NAME(), (v.startTime == null ? "0" : ""
                    + v.startTime.getTime()));
            initialValues.put(VisitInfoTable.END_TIME.getCOLUMN_NAME(), (v.endTime == null ? "0" : "" +
                    v.endTime.getTime()));
            initialValues.put(VisitInfoTable.EXPECTED_DURATION.getCOLUMN_NAME(), "" + v.expectedDuration);
            initialValues.put(VisitInfoTable.OPERATOR.getCOLUMN_NAME(), v.operator);
            initialValues.put(VisitInfoTable.NEXT_VISIT_DESCRIPTION.getCOLUMN_NAME(), v.nextPlannedVisitDescription);
            initialValues.put(VisitInfoTable.DOUBLE_VISIT_NAME.getCOLUMN_NAME(), v.CoWorkerVisitDescription);
            initialValues.put(VisitInfoTable.DOUBLE_VISIT_PHONE.getCOLUMN_NAME(), v.CoWorkerVisitPhone);
            initialValues.put(VisitInfoTable.OWNER.getCOLUMN_NAME(), owner);
            initialValues.put(VisitInfoTable.EXCEPTION_GUID.getCOLUMN_NAME(), v.exceptionGuid);
            initialValues.put(VisitInfoTable.OLD_TIME.getCOLUMN_NAME(), (v.olddate == null ? "0" : ""
                    + v.olddate.getTime()));
            if (v.instanceID != null) {
                initialValues.put(VisitInfoTable.INSTANCE_ID.getCOLUMN_NAME(), v.instanceID);
            } else {
                initialValues.put(VisitInfoTable.INSTANCE_ID.getCOLUMN_NAME(), "0");
            }

            initialValues.put(VisitInfoTable.IS_INFO.getCOLUMN_NAME(), (v.isInfo == true ? "1" : "0"));
            if (v.consumer != null) {
                initialValues.put(VisitInfoTable.ALARM_CODE.getCOLUMN_NAME(), v.consumer.alarmCode);
                initialValues.put(VisitInfoTable.FIRST_NAME.getCOLUMN_NAME(), v.consumer.firstName);
                initialValues.put(VisitInfoTable.LAST_NAME.getCOLUMN_NAME(), v.consumer.lastName);
                initialValues.put(VisitInfoTable.ADDRESS.getCOLUMN_NAME(), v.consumer.address);
                initialValues.put(VisitInfoTable.ZIP_CODE.getCOLUMN_NAME(), v.consumer.zipCode);
                initialValues.put(VisitInfoTable.CITY.getCOLUMN_NAME(), v.consumer.city);
                initialValues.put(VisitInfoTable.DOOR_CODE.getCOLUMN_NAME(), v.consumer.doorCode);
                initialValues.put(VisitInfoTable.KEY_INFO.getCOLUMN_NAME(), v.consumer.keyInfo);
                initialValues.put(VisitInfoTable.PHONE_NO.getCOLUMN_NAME(), v.consumer.phoneNo);
                initialValues.put(VisitInfoTable.IMPORTANT_NOTES.getCOLUMN_NAME(), v.consumer.importantNotes);
                initialValues.put(VisitInfoTable.ROUTE_DESC.getCOLUMN_NAME(), v.consumer.routeDescription);
                initialValues.put(VisitInfoTable.PERSON_ID.getCOLUMN_NAME(), "" + v.consumer.id);
                initialValues.put(VisitInfoTable.PERSON_SSN.getCOLUMN_NAME(), v.consumer.ssn);
                initialValues.put(VisitInfoTable.MAIN_LOCKVALUE.getCOLUMN_NAME(), "" + v.consumer.mainLockValue);
                initialValues.put(VisitInfoTable.PERSON_SERVER_ID.getCOLUMN_NAME(), "" + v.consumer.serverId);
            } else {
                initialValues.put(VisitInfoTable.PERSON_ID.getCOLUMN_NAME(), "-1");
                initialValues.put(VisitInfoTable.PERSON_SSN.getCOLUMN_NAME(), "0");
                initialValues.put(VisitInfoTable.ALARM_CODE.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.FIRST_NAME.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.LAST_NAME.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.ADDRESS.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.ZIP_CODE.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.CITY.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.DOOR_CODE.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.KEY_INFO.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.PHONE_NO.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.IMPORTANT_NOTES.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.ROUTE_DESC.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.MAIN_LOCKVALUE.getCOLUMN_NAME(), "0");
                initialValues.put(VisitInfoTable.PERSON_SERVER_ID.getCOLUMN_NAME(), "0");
            }
            initialValues.put(VisitInfoTable.SPECILA_NOTE.getCOLUMN_NAME(), v.specialNotesVisit);
            initialValues.put(VisitInfoTable.TRAVELMODE.getCOLUMN_NAME(), v.travelMode);
            if (v.plannedServices != null && v.plannedServices.size() != 0) {
                StringBuilder plannedServices = new StringBuilder();
                for (int pos = 0; pos < v.plannedServices.size(); pos++) {
                    Service s = v.plannedServices.get(pos);
                    plannedServices.append(s.id + "##" + s.name + "##" + s.type + "##" + s.serviceType + "##"
                            + s.subCategory + "@@");
                }
                initialValues.put(VisitInfoTable.PLANNED_SERVICES.getCOLUMN_NAME(), plannedServices.toString());
            } else {
                initialValues.put(VisitInfoTable.PLANNED_SERVICES.getCOLUMN_NAME(), "");
            }
            if (v.performedServices != null && v.performedServices.size() != 0) {
                StringBuilder performedServices = new StringBuilder();
                for (int pos = 0; pos < v.performedServices.size(); pos++) {
                    Service s = v.performedServices.get(pos);
                    performedServices.append(s.id + "##" + s.name + "##" + s.type + "##" + s.serviceType + "##"
                            + s.subCategory + "@@");
                }
                initialValues.put(VisitInfoTable.PERFORMED_SERVICES.getCOLUMN_NAME(), performedServices.toString());
            } else {
                initialValues.put(VisitInfoTable.PERFORMED_SERVICES.getCOLUMN_NAME(), "");
            }
            if (v.started)
                initialValues.put(VisitInfoTable.STARTED.getCOLUMN_NAME(), "1");
            else
                initialValues.put(VisitInfoTable.STARTED.getCOLUMN_NAME(), "0");
            initialValues.put(VisitInfoTable.STATUS.getCOLUMN_NAME(), "" + v.status);
            // OWNER is put a second time here as a string; the entry written earlier is replaced
            // and the key keeps its place in the LinkedHashMap.
            initialValues.put(VisitInfoTable.OWNER.getCOLUMN_NAME(), "" + owner);
            if (v.isLocked())
                initialValues.put(VisitInfoTable.VISIT_LOCK.getCOLUMN_NAME(), "1");
            else
                initialValues.put(VisitInfoTable.VISIT_LOCK.getCOLUMN_NAME(), "0");

            if (v.consumer != null && v.consumer.mainLock)
                initialValues.put(VisitInfoTable.MAIN_LOCK.getCOLUMN_NAME(), "1");
            else
                initialValues.put(VisitInfoTable.MAIN_LOCK.getCOLUMN_NAME(), "0");
            // Clearing old bindings lets one compiled statement be reused for every visit in
            // storeVisitList.
            insertStmt.clearBindings();
            // SQLite bind indexes start at 1, and each index matches the position of its column in
            // the sublist that built the SQL.
            int i = 1;

            List<String> cols = Arrays.asList(VisitInfoTable.COLUMNS).subList(1, VisitInfoTable.COLUMNS.length);
            for(String col : cols) {
                // A column with no map entry or a null value is bound as an empty string, so no
                // placeholder is ever left unbound.
                String initialValue = initialValues.get(col);
                if (initialValue == null) {
                    initialValue = "";
                }
                insertStmt.bindString(i, initialValue);
                i++;
            }
            // executeInsert returns the new row id, which becomes the visit's id so that its next
            // save takes the update path.
            v.id = insertStmt.executeInsert();
        }
			// After the row is saved, the consumer's person record is updated through
			// PersonInfoStorage; this runs for both the update and the insert paths.
			if (v.consumer != null) {

				// Status 1 with no end time marks the consumer delete-protected and not deleted,
				// then writes the protection, main-lock and deleted fields in that order.
				if (v.status == 1 && v.endTime == null) {
					EventLog.add("Set personInfo to deleteProtected in DB");
					v.consumer.deleteProtected = true;
					PersonInfoStorage pis = new PersonInfoStorage(mCtx);
					v.consumer.delete = false;
					pis.setDeleteProtected(v.consumer);
					pis.setMainLock(v.consumer);
					pis.setDeleted(v.consumer);
				} else if (v.status == 3) {
					v.consumer.delete = true;
					v.consumer.deleteDate = v.startTime;
					v.consumer.deleteProtected = true;
					PersonInfoStorage pis = new PersonInfoStorage(mCtx);
					pis.setDeleted(v.consumer);
				}
			}
	}

    /**
     * Shared across every insert done by this instance, so two threads inserting through the same
     * VisitStorage would write into the same map.
     */
    private final LinkedHashMap<String, String> initialValues = new LinkedHashMap<String, String>();

	/**
	 * Returns the cached handle, getting a new writable database only when none is cached or the
	 * cached one has been closed.
	 */
	private SQLiteDatabase openDb() throws SQLException {
		if (mSqlDatBase == null) {
			mSqlDatBase = mDbHelper.getWritableDatabase();
		} else {
			if (!mSqlDatBase.isOpen()) {
				mSqlDatBase = mDbHelper.getWritableDatabase();
			} else {
				if (mSqlDatBase.isOpen()) {
				}
			}
		}
		return mSqlDatBase;
	}

	public void dumpDataBase() {
		// Hands the current database to the parent's dump routine.
		super.dumpDataBase(openDataBase());
	}

	public Visit getVisit(String visitId) {
		// Builds a new Visit with status 3 and returns it without reading visitId or the database.
		try {
			Visit v = new Visit();
			v.status = 3;
			return v;
		} catch (Exception e) {
			EventLog.addError("Failed to get visit.", e);
			return null;
		}
	}

	/**
	 * Logs the list size and then each element's description; every element is cast to Visit, so
	 * any other type throws ClassCastException.
	 */
	public static void listResult(List<?> result) {
		EventLog.add("" + result.size());
		for (Object o : result) {
			Visit v = (Visit) o;
			EventLog.add(v.description);
		}
	}

	/**
	 * Writes all visits in one transaction. Any exception in the loop skips
	 * setTransactionSuccessful, so the whole batch is rolled back, the visits get back their
	 * earlier ids and the failure is logged instead of the "Stored" count.
	 */
	public void storeVisitList(Vector<Visit> visits) {
		try {
            // Compiles the INSERT once for the whole batch; insertVisitInfo clears its bindings
            // before each reuse.
            SQLiteDatabase db = openDataBase();

            StringBuilder sqlSb = new StringBuilder("INSERT INTO ");
            sqlSb.append(VisitInfoTable.TABLE_NAME).append(" (");
            List<String> cols = Arrays.asList(VisitInfoTable.COLUMNS).subList(1, VisitInfoTable.COLUMNS.length);
            sqlSb.append(TextUtils.join(",", cols)).append(") values (");
            String[] wildCards = new String[cols.size()];
            for (int i = 0; i < wildCards.length; i++) {
                wildCards[i] = "?";
            }
            sqlSb.append(TextUtils.join(",", wildCards)).append(")");

            SQLiteStatement insertStmt = db.compileStatement(sqlSb.toString());

            db.beginTransaction();

            EventLog.add("Started transaction VISOT LIST");
            // Ids are saved before each write so that a rollback can restore them, because the
            // insert path overwrites visit.id even though the rolled-back rows no longer exist.
            long[] oldIds = new long[visits.size()];
            int n = 0;
            try {
                for (Visit visit : visits) {
                    // n is incremented before the write, so it also counts the visit that fails;
                    // with three visits and a failure on the second, n is 2 and visits 0 and 1 get
                    // their old ids back.
                    oldIds[n++] = visit.id;
                    insertVisitInfo(visit, insertStmt);
                }
                db.setTransactionSuccessful();
            }
            catch (Exception e) {
                e.printStackTrace();
                // Indexes with visits.get(k), relying on the Vector having the same order as the
                // for-each loop, which holds because the loop walks it from index 0.
                for (int k = 0; k < n; k++) {
                    visits.get(k).id = oldIds[k];
                }
                // Rethrowing still runs the finally block, which ends the transaction without
                // committing and closes the database before the outer catch logs the error.
                throw new RuntimeException(e);
            }
            finally {
                db.endTransaction();
                db.close();
            }
            // Reached only after a commit, because any failure jumps to the outer catch first.
            EventLog.add("Stored " + visits.size() + " visits into DB.");

		} catch (Exception e) {
			EventLog.addError("Failed to save visit", e);
		}
	}

	/**
	 * Saves a single visit in its own transaction; any failure, including from compiling the
	 * statement, is logged and not rethrown.
	 */
	public void storeVisit(Visit visit) {
		try {
            SQLiteDatabase db = openDataBase();

            StringBuilder sqlSb = new StringBuilder("INSERT INTO ");
            sqlSb.append(VisitInfoTable.TABLE_NAME).append(" (");
            List<String> cols = Arrays.asList(VisitInfoTable.COLUMNS).subList(1, VisitInfoTable.COLUMNS.length);
            sqlSb.append(TextUtils.join(",", cols)).append(") values (");
            String[] wildCards = new String[cols.size()];
            for (int i = 0; i < wildCards.length; i++) {
                wildCards[i] = "?";
            }
            sqlSb.append(TextUtils.join(",", wildCards)).append(")");

            SQLiteStatement insertStmt = db.compileStatement(sqlSb.toString());
            db.beginTransaction();
            EventLog.add("Started transaction STORE Visit");
            try {
                insertVisitInfo(visit, insertStmt);
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
                db.close();
            }
		} catch (Exception e) {
			EventLog.addError("Failed to save visit", e);
		}
	}

	public void deleteOldEntries(Date dateTimeLimit) {
		// A null or non-positive limit returns without deleting anything.
		if (dateTimeLimit == null || dateTimeLimit.getTime() <= 0) {
			return;
		}
		
		try {
            // Deletes every row with status 0 regardless of age, and rows with status 3 only when
            // their stored end time is below the limit in milliseconds; with a limit of 5000, a
            // status-3 row ending at 4000 is removed and one ending at 6000 is kept.
            int count = openDataBase().delete(VisitInfoTable.TABLE_NAME, VisitInfoTable.STATUS.COLUMN_NAME + "=0"
			+ " OR ("+ VisitInfoTable.STATUS.COLUMN_NAME + "=3"
            		+ " AND "+VisitInfoTable.END_TIME.COLUMN_NAME+"<"+dateTimeLimit.getTime()+")", null);
			EventLog.add("VisitStorage: Removed " + count + " rows from db");
		} catch (SQLException ex) {
			EventLog.addError("Failed to delete old visits.", ex);
		}
	}
	/**
	 * Deletes the visits of all owners, not only the current one; the where clause "1" matches
	 * every row.
	 */
	public void deleteAllVisits() {
		try {
            openDataBase().delete(VisitInfoTable.TABLE_NAME,   "1", null);
          
		} catch (SQLException ex) {
		   Log.d(TAG, "Failed to delete lock info. "+ex.getMessage());
		}
	}
	/**
	 * Deletes the visits of all owners that match the status clause; the clause is built from the
	 * string form of VisitInfoTable.STATUS followed by "<>1", and the number of removed rows is
	 * logged.
	 */
	public void deleteAllVisitsExceptOngoing() {
		try {
            int size = openDataBase().delete(VisitInfoTable.TABLE_NAME, VisitInfoTable.STATUS + "<>1", null);
			EventLog.add("deleteAllVisitsExceptOngoing size: " + size);
		} catch (SQLException ex) {
		   Log.d(TAG, "Failed to delete lock info. "+ex.getMessage());
		}
	}
	/**
	 * Deletes the rows of all owners matched by the status-equals-0 clause, built from the string
	 * form of VisitInfoTable.STATUS, and logs the count under the same message as
	 * deleteAllVisitsExceptOngoing.
	 */
	public void deleteAllInactiveVisit() {
		try {
            int size =  openDataBase().delete(VisitInfoTable.TABLE_NAME,   VisitInfoTable.STATUS +"=0", null);
			EventLog.add("deleteAllVisitsExceptOngoing size: " + size);
		} catch (SQLException ex) {
		   Log.d(TAG, "Failed to delete lock info. "+ex.getMessage());
		}
	}

	/**
	 * Looks up the consumer's visits by server id first and falls back to the SSN only when that
	 * finds no rows or the server id is empty. Each returned visit gets sc as its consumer, and
	 * visits with status 3 are left out.
	 */
	public Vector<Visit> getVisitsForConsumer(ServiceConsumer sc) {
		Cursor c;
		Vector<Visit> visits = new Vector<Visit>();

		try {

			// A null consumer, or one with neither a server id nor an SSN, yields an empty list.
			if (sc != null) {
				if (sc.serverId != null && sc.serverId.length() > 0) {
					c = getVisitInfoCursorByPersonId(sc.serverId);
					// moveToFirst is only called after checking the count, so the do-while never
					// reads from an empty cursor.
					if (c.getCount() > 0) {
						c.moveToFirst();
						do {
							Visit v = getSimpleVisitFromCursor(c);
							// getSimpleVisitFromCursor returns null only for an empty cursor, so
							// the null check never skips a row here.
							if (v != null && v.status != 3) {
								v.consumer = sc;
								visits.add(v);
							}
						} while (c.moveToNext());
					} else if (sc.ssn != null && sc.ssn.length() > 0) {
						c = getVisitInfoCursorByPersonSsn(sc.ssn);
						if (c.getCount() > 0) {
							c.moveToFirst();
							do {
								Visit v = getSimpleVisitFromCursor(c);
								if (v != null && v.status != 3) {
									v.consumer = sc;
									visits.add(v);
								}
							} while (c.moveToNext());
						}
						c.close();
					}
					c.close();
				} else if (sc.ssn != null && sc.ssn.length() > 0) {
					c = getVisitInfoCursorByPersonSsn(sc.ssn);
					if (c.getCount() > 0) {
						c.moveToFirst();
						do {
							Visit v = getSimpleVisitFromCursor(c);
							if (v != null && v.status != 3) {
								v.consumer = sc;
								visits.add(v);
							}
						} while (c.moveToNext());
					}
					c.close();
				}
			}
		} catch (Exception e) {

			EventLog.add("getVisitsForConsumer:"+e.getMessage());
			EventLog.add(""+e.getStackTrace())	;

		}
		return visits;
	}

	/**
	 * Returns every row whose PERSON_ID matches and whose owner is the current one; the caller
	 * must close the cursor.
	 */
	public Cursor getVisitInfoCursorByPersonId(String personId) {

        // personId is bound as a query argument, while owner is inlined as a quoted literal by
        // sqlEscapeString, so a quote inside the name cannot end the string early.
        String selection = VisitInfoTable.PERSON_ID.getCOLUMN_NAME() + " = ?" + " AND " + VisitInfoTable.OWNER.getCOLUMN_NAME() + "=" + DatabaseUtils.sqlEscapeString("" + owner);
        String[] selectionArgs={personId};

		SQLiteDatabase db = openDataBase();
		Cursor c = db.query(VisitInfoTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);
		return c;
	}

	/**
	 * Takes status values as strings and adds one "status = ?" placeholder per value, newest start
	 * time first; with {"1","2"} the clause is "(status = ? OR status = ?) AND owner='name'".
	 */
	public Cursor getVisitsWithStatus(String[] statusSelectionArgs) {
		String selection = "(";
		for (int i=0; i<statusSelectionArgs.length; i++) {
			if (i > 0) {
				selection +=" OR ";
			}
			selection +=VisitInfoTable.STATUS.getCOLUMN_NAME() + " = ?" ;
		}
		// The OR terms are grouped in parentheses so that the owner filter applies to every
		// status, not only the last one.
		selection += ") AND " + VisitInfoTable.OWNER.getCOLUMN_NAME() + "="+ DatabaseUtils.sqlEscapeString("" + owner);
		SQLiteDatabase db = openDataBase();
		Cursor c = db.query(VisitInfoTable.TABLE_NAME, null, selection, statusSelectionArgs, null, null,VisitInfoTable.START_TIME +" DESC");
		return c;
	}
	/**
	 * Has exactly one placeholder, so the array must hold exactly one status value; rows come back
	 * with the latest end time first.
	 */
	public Cursor getFinishedVisits(String[] statusSelectionArgs) {
		String selection =  VisitInfoTable.STATUS.getCOLUMN_NAME() + " = ? "+" AND " + VisitInfoTable.OWNER.getCOLUMN_NAME() + "="+ DatabaseUtils.sqlEscapeString("" + owner);
		SQLiteDatabase db = openDataBase();
		Cursor c = db.query(VisitInfoTable.TABLE_NAME, null, selection, statusSelectionArgs, null, null, VisitInfoTable.END_TIME + " DESC");
		return c;
	}
	/**
	 * Same as the person-id lookup, but matches the stored SSN, which is "0" for visits saved
	 * without a consumer.
	 */
	public Cursor getVisitInfoCursorByPersonSsn(String personSsn) {

        String selection = VisitInfoTable.PERSON_SSN.getCOLUMN_NAME() + " = ?" + " AND " + VisitInfoTable.OWNER.getCOLUMN_NAME() + "=" + DatabaseUtils.sqlEscapeString("" + owner);

		String[] selectionArgs={personSsn};

		SQLiteDatabase db = openDataBase();
		Cursor c = db.query(VisitInfoTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);
		return c;
	}

	/**
	 * Reads the row the cursor is currently on, so the caller must position it first; returns null
	 * only when the cursor has no rows. Consumer details are copied onto the visit's own fields
	 * and v.consumer is left unset.
	 */
	public static Visit getSimpleVisitFromCursor(Cursor c) {
		Visit visit;
		if (c.getCount() > 0) {
			visit = new Visit();

			visit.serverId = getCursorString(c, VisitInfoTable.SERVER_ID);
			visit.name = getCursorString(c, VisitInfoTable.NAME);
			visit.description = getCursorString(c, VisitInfoTable.DESCRIPTION);
			visit.startTime = getCursorDate(c, VisitInfoTable.START_TIME);
			visit.endTime = getCursorDate(c, VisitInfoTable.END_TIME);
			// parseInt throws on an empty or non-numeric value, so a malformed numeric column
			// makes the whole conversion fail.
			visit.expectedDuration = Integer.parseInt(getCursorString(c, VisitInfoTable.EXPECTED_DURATION));
			visit.status = Integer.parseInt(getCursorString(c, VisitInfoTable.STATUS));
			visit.operator = getCursorString(c, VisitInfoTable.OPERATOR);
			// ID is read as a string and parsed, so it must hold a whole number.
			visit.id = Long.parseLong(getCursorString(c, VisitInfoTable.ID));
			visit.started = getCursorBoolean(c, VisitInfoTable.STARTED);
			visit.nextPlannedVisitDescription = getCursorString(c, VisitInfoTable.NEXT_VISIT_DESCRIPTION);
			visit.CoWorkerVisitDescription = getCursorString(c, VisitInfoTable.DOUBLE_VISIT_NAME);
			visit.CoWorkerVisitPhone = getCursorString(c, VisitInfoTable.DOUBLE_VISIT_PHONE);
			visit.owner = getCursorString(c, VisitInfoTable.OWNER);
			visit.exceptionGuid = getCursorString(c, VisitInfoTable.EXCEPTION_GUID);
			visit.setLocked(getCursorBoolean(c, VisitInfoTable.VISIT_LOCK));

			visit.olddate = getCursorDate(c, VisitInfoTable.OLD_TIME);
			visit.alarmCode = getCursorString(c, VisitInfoTable.ALARM_CODE);
			visit.firstName = getCursorString(c, VisitInfoTable.FIRST_NAME);
			visit.lastName = getCursorString(c, VisitInfoTable.LAST_NAME);
			visit.address = getCursorString(c, VisitInfoTable.ADDRESS);
			visit.zipCode = getCursorString(c, VisitInfoTable.ZIP_CODE);
			visit.city = getCursorString(c, VisitInfoTable.CITY);
			visit.doorCode = getCursorString(c, VisitInfoTable.DOOR_CODE);
			visit.keyInfo = getCursorString(c, VisitInfoTable.KEY_INFO);
			visit.phoneNo = getCursorString(c, VisitInfoTable.PHONE_NO);
			visit.importantNotes = getCursorString(c, VisitInfoTable.IMPORTANT_NOTES);
			visit.routeDescription = getCursorString(c, VisitInfoTable.ROUTE_DESC);
			visit.person_ssn = getCursorString(c, VisitInfoTable.PERSON_SSN);
			visit.person_server_id = getCursorString(c, VisitInfoTable.PERSON_SERVER_ID);
			visit.travelMode = getCursorString(c, VisitInfoTable.TRAVELMODE);
			visit.mainLock = getCursorBoolean(c, VisitInfoTable.MAIN_LOCK);
			visit.mainLockValue = Integer.parseInt(getCursorString(c, VisitInfoTable.MAIN_LOCKVALUE));
			visit.specialNotesVisit = getCursorString(c, VisitInfoTable.SPECILA_NOTE);
			visit.instanceID = getCursorString(c, VisitInfoTable.INSTANCE_ID);
			visit.isInfo = getCursorBoolean(c, VisitInfoTable.IS_INFO);

			// Services are stored as "id##name##type##serviceType##subCategory" entries separated by "@@".
			String t = getCursorString(c, VisitInfoTable.PLANNED_SERVICES);
			// A null column makes split throw; the catch swallows it, and plannedServices keeps
			// whatever value a new Visit starts with.
			try {
				ArrayList<Service> plannedServices = new ArrayList<Service>();
				// split drops trailing empty strings, so "a##b@@c##d@@" gives two entries, and the
				// length check skips empty pieces between adjacent "@@" markers.
				String[] splitted = t.split("@@");
				for (int i = 0; i < splitted.length; i++) {
					if (splitted[i].length() > 0) {
						String[] temp = splitted[i].split("##");

						// Fields missing from an entry are left at their Service defaults;
						// "5##Walk" sets only the id and name, and serviceType is true only when
						// the fourth field reads "true" in any letter case.
						if (temp.length > 0) {
							Service s = new Service();
							s.id = temp[0];
							if (temp.length >= 2)
								s.name = temp[1];
							if (temp.length >= 3)
								s.type = temp[2];
							if (temp.length >= 4)
								s.serviceType = Boolean.parseBoolean(temp[3]);
							if (temp.length >= 5)
								s.subCategory = temp[4];
							plannedServices.add(s);
						}
					}
				}
				visit.plannedServices = plannedServices;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Performed services use the same format and decoding as planned services, with a
			// failure likewise leaving the list unassigned.
			t = getCursorString(c, VisitInfoTable.PERFORMED_SERVICES);
			try {
				ArrayList<Service> performedServices = new ArrayList<Service>();
				String[] splitted = t.split("@@");
				for (int i = 0; i < splitted.length; i++) {
					if (splitted[i].length() > 0) {
						String[] temp = splitted[i].split("##");
						if (temp.length > 0) {
							Service s = new Service();
							s.id = temp[0];
							if (temp.length >= 2)
								s.name = temp[1];
							if (temp.length >= 3)
								s.type = temp[2];
							if (temp.length >= 4)
								s.serviceType = Boolean.parseBoolean(temp[3]);
							if (temp.length >= 5)
								s.subCategory = temp[4];
							performedServices.add(s);
						}
					}
				}
				visit.performedServices = performedServices;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return visit;
		}
		// Returned only for an empty cursor.
		return null;
	}

	/**
	 * Adds the full consumer record to the simple visit by looking up the person by SSN and id; if
	 * no match is found, the visit is returned without a consumer.
	 */
	public Visit getVisitFromCursor(Cursor c) {
		Visit v = getSimpleVisitFromCursor(c);
		PersonInfoStorage pis = new PersonInfoStorage(mCtx);
		// PERSON_ID must parse as an int; visits saved without a consumer store "-1", which passes
		// the non-zero check, so the lookup still runs with the SSN "0".
		int personId = Integer.parseInt(getCursorString(c, VisitInfoTable.PERSON_ID));

		if (personId != 0) {
			String ssn = getCursorString(c, VisitInfoTable.PERSON_SSN);
			Cursor c2 = pis.getPersonInfoCursorByIds(ssn, "" + personId);
			// Only the first matching person is used; the person cursor is closed whether or not a
			// match was found.
			if (c2.moveToFirst()) {
				v.consumer = PersonInfoStorage.getPersonInfoFromCursor(c2);
			} else {
				EventLog.add("getVisitFromCursor: Couldn't retrieve user");
			}
			c2.close();
		}
		return v;
	}

	/**
	 * Only the value 1 counts as true; 0, any other number or a text that is not numeric gives
	 * false.
	 */
	public static boolean getCursorBoolean(Cursor c, VisitInfoTable col) {
		int i = c.getInt(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
		return i == 1;
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException when the column is missing from the
	 * cursor, so it fails fast instead of reading column -1.
	 */
	public static String getCursorString(Cursor c, VisitInfoTable col) {
		return c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
	}

	/**
	 * Turns the stored millisecond string back into a Date, with "0" mapping to null; a null or
	 * non-numeric value throws from parseLong.
	 */
	public static Date getCursorDate(Cursor c, VisitInfoTable col) {
		String s = getCursorString(c, col);
		Long l = Long.parseLong(s);
		return l == 0 ? null : new Date(l);
	}

	/**
	 * Checks for at least one row of the current owner with status 1; the query limit of "1" stops
	 * after the first match.
	 */
	public boolean isOngoingVisit(){
        boolean result = false;
        SQLiteDatabase db = openDataBase();
        try {
            // Both the owner and the status are bound as arguments here, unlike the other queries,
            // which inline the escaped owner.
            String selection = VisitInfoTable.OWNER.getCOLUMN_NAME()+" = ? AND "+VisitInfoTable.STATUS.getCOLUMN_NAME()+" = ? ";
            String[] selectionArgs={owner,"1"};
            Cursor c = db.query(VisitInfoTable.TABLE_NAME, null, selection, selectionArgs, null, null,  null,"1");
            if (c.getCount() > 0 && c.moveToFirst()) {
                result = true;
            }
            if (c != null) {
                c.close();
            }
        }
        finally {
            // The database is closed even if the query throws, so later calls have to reopen it.
            db.close();
        }
        return result;

	}
}
