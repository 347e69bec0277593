/*
 * Shares SQLite access among storage subclasses. One static DatabaseHelper is created on the first
 * getDataBaseHelper call and reused by every instance. openDataBase depends on that helper, so
 * getDataBaseHelper must run first. openDataBase caches a writable handle per instance and reopens
 * it when it is found closed. getUserData rebuilds the logged-in user from shared preferences,
 * with each value split across two entries. The nested helper creates tables from the schema map
 * and, on any upgrade, drops and recreates them. LeaklessCursor closes its owning database when
 * the cursor itself is closed.
 */
package se.evvitor.sttmobile.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.util.Log;

import se.evvitor.sttmobile.data.User;
import se.evvitor.sttmobile.storage.schema.SttMobileSchema;

public abstract class AbstractStorage {

	protected static final String DATABASE_NAME = "sttmobile.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade, which drops every table and
	 * recreates it, losing stored data.
	 */
	protected static final int DATABASE_VERSION = 96;
	/**
	 * Static, so every subclass instance shares one helper, and through it one underlying database
	 * file.
	 */
	private static DatabaseHelper databaseHelper;

	/**
	 * Per-instance cached handle; openDataBase hands it back while it is still open and replaces
	 * it once it has been closed.
	 */
	private SQLiteDatabase mSqlDatBase = null;
	
	/**
	 * Only the context passed on the very first call is used to build the helper; contexts passed
	 * later are ignored.
	 */
	protected DatabaseHelper getDataBaseHelper(Context mCtx) {
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(mCtx);
		}
		return databaseHelper;
	}

	/**
	 * Each user field is the concatenation of two preference entries, each defaulting to "". A
	 * user that was never stored therefore gets empty strings rather than nulls.
	 */
	protected User getUserData(Context mCtx) {
		User user = new User();
	    SharedPreferences settings = mCtx.getSharedPreferences("logginfile", 0);
	    user.name = settings.getString("username", "");
	    String firstPasPart = settings.getString("passwordFirst", "");
	    String secondPasPart = settings.getString("passwordSecond", "");
    	user.password = firstPasPart + secondPasPart;
    	String firstPasRSA = settings.getString("firstRSA", "");
	    String secondPasRSA = settings.getString("secondRSA", "");
    	user.pwd2 = firstPasRSA + secondPasRSA;
    	String firstPart = settings.getString("teamIdfirst", "");	
	    String secondPart = settings.getString("teamIdsecond", "");
    	user.teamId = firstPart + secondPart;							    
	    String firstPersonnelPart = settings.getString("PersonelIdfirst", "");
	    String seconPersonneldPart = settings.getString("PersonelIdsecond", "");
    	user.personnelId = firstPersonnelPart + seconPersonneldPart;

		return user;
	}

	/**
	 * Dereferences the static helper, so a NullPointerException follows if getDataBaseHelper has
	 * not run. A handle closed elsewhere, for example by db.close() after a transaction, fails
	 * isOpen and is replaced with a fresh writable one.
	 */
	protected SQLiteDatabase openDataBase() {

		if (mSqlDatBase == null) {
			mSqlDatBase = databaseHelper.getWritableDatabase();
		} else {
			if (!mSqlDatBase.isOpen()) {
				if (databaseHelper == null) {

				}
				mSqlDatBase = databaseHelper.getWritableDatabase();
			}
		}

		return mSqlDatBase;
	}

	protected void dumpDataBase(SQLiteDatabase db) {
	}

	/**
	 * Left-pads to 20 characters with spaces. For example, "abc" (length 3) gets a space inserted
	 * at the front while i < 17, giving 17 spaces plus "abc". Strings of 20 or more characters
	 * come back unchanged.
	 */
	private String padColumn(String s) {
		int n = 20;
		boolean paddingLeft = true;
		char c = ' ';
		
		StringBuilder builder = new StringBuilder(s);
		int strLength = builder.length();
		if (n > 0 && n > strLength) {
			for (int i = 0; i <= n; i++) {
				if (paddingLeft) {
					if (i < n - strLength) {
						builder.insert(0, c);
					}
				} else {
					if (i >= strLength) {
						builder.append(c);
					}
				}
			}
		}

		return builder.toString();
	}
	
	protected static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		/**
		 * Runs every CREATE statement in the schema map, in the map's key iteration order.
		 */
		private void createTables(SQLiteDatabase db) {
			for(String key : SttMobileSchema.getTableCreationList().keySet()) {
				db.execSQL(SttMobileSchema.getTableCreationList().get(key));
			}
		}

		private void dropTables(SQLiteDatabase db) {
			for(String key : SttMobileSchema.getDropList().keySet()) {
				db.execSQL(SttMobileSchema.getDropList().get(key));
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("DbSchema", "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");
			dropTables(db);
			onCreate(db);
		}

	}
	
	/**
	 * Wraps each query run through this factory in a LeaklessCursor, so closing the cursor also
	 * closes its database.
	 */
	public static class LeaklessCursorFactory implements SQLiteDatabase.CursorFactory {

        @Override
        public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
            return new LeaklessCursor(db, masterQuery, editTable, query);
        }

    }
	
	public static class LeaklessCursor extends SQLiteCursor {

        static final String TAG = "LeaklessCursor";

        public LeaklessCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(db, driver, editTable, query);
        }

        @Override
        public void close() {
            // The database is fetched before super.close() so the cursor's owning database can
            // still be closed afterwards. Any other code holding that same SQLiteDatabase will
            // find it closed.
            SQLiteDatabase db = getDatabase();
            super.close();

            if (db != null) {
                Log.d(TAG, "Closing LeaklessCursor: " + db.getPath());
                db.close();
            }
        }
    }
}
