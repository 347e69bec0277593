/*
 * Persists visits in the CommonVisitTable SQLite table for the logged-in owner and rebuilds them
 * from cursors. storeVisit compiles an INSERT covering every column but the first and hands it to
 * insertVisitInfo inside a transaction. insertVisitInfo updates the existing row when the visit
 * already has an id, and otherwise binds values through that statement and stores the new row id
 * on the visit. Service and patient lists are flattened into strings with "##" between fields and
 * "@@" after each entry, and getSimpleVisitFromCursor splits them back, resolving patients through
 * PersonInfoStorage. Times are stored as epoch milliseconds, with 0 meaning no time.
 */
package se.evvitor.sttmobile.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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
import se.evvitor.sttmobile.storage.schema.CommonVisitTable;
import se.evvitor.sttmobile.visit.CommonVisit;

public class CommonVisitStorage extends AbstractStorage {
	
	@SuppressWarnings("unused")
	private static final String TAG = CommonVisitStorage.class.getSimpleName();
	
	private final Context mCtx;
	private SQLiteDatabase mSqlDatBase = null;
	private final DatabaseHelper mDbHelper;
	
    /**
     * Insert-path value buffer keyed by column name; it lives as long as this object, so values
     * from an earlier insert stay until they are overwritten.
     */
    private final LinkedHashMap<String, String> initialValues = new LinkedHashMap<String, String>();
    /**
     * Owner name stamped on every row written and used to filter queries; fixed at construction.
     */
    private String owner;
	
	public CommonVisitStorage( Context ctx ) {
		mCtx = ctx;
		mDbHelper = getDataBaseHelper(mCtx); 
		
		User user = LoggedInUser.getInstance().user;
		
		// Falls back to stored user data when no user is logged in or the logged-in name is empty.
		if(user==null || TextUtils.isEmpty(user.name)) {
			user = getUserData(mCtx);
		}
		
		owner = user.name;
		
	}
	
	/**
	 * A non-negative v.id means the row already exists and is updated by id; a negative id means a
	 * new row is inserted through insertStmt, which must be the statement compiled by storeVisit.
	 */
	public void insertVisitInfo(CommonVisit v, SQLiteStatement insertStmt) {
		
		if( v.id >= 0 )  {
			
            EventLog.add("Update status to " + v.status + " for id " + v.id);
			
			// Update
    		ContentValues initialValues = new ContentValues();

    		initialValues.put( CommonVisitTable.SERVER_ID.getCOLUMN_NAME(), v.serverId );
    		initialValues.put( CommonVisitTable.NAME.getCOLUMN_NAME(), v.name );
    		// A null time is stored as "0", otherwise as epoch milliseconds in text, e.g. 1000 ms
    		// becomes "1000"; getCursorDate turns "0" back into null.
    		initialValues.put( CommonVisitTable.START_TIME.getCOLUMN_NAME(), (v.startTime == null ? "0" :"" +v.startTime.getTime()) );
    		initialValues.put( CommonVisitTable.END_TIME.getCOLUMN_NAME(), ( v.endTime == null ? "0" :"" +v.endTime.getTime() ) );
    		initialValues.put( CommonVisitTable.OPERATOR.getCOLUMN_NAME(), v.operator );
    		initialValues.put( CommonVisitTable.OWNER.getCOLUMN_NAME(), this.owner );
    		initialValues.put( CommonVisitTable.EXCEPTION_GUID.getCOLUMN_NAME(), v.exceptionGuid );
    		initialValues.put( CommonVisitTable.DESCRIPTION.getCOLUMN_NAME(), v.description );
    		
    		
    		if(v.started){
    			initialValues.put( CommonVisitTable.STARTED.getCOLUMN_NAME(), 1 );
    		} else {
    			initialValues.put( CommonVisitTable.STARTED.getCOLUMN_NAME(), 0 );
    		}

    		if(v.performedServices != null && v.performedServices.size() != 0 ) {
    			StringBuilder sbPerformedServices = new StringBuilder();
	    		for (int pos = 0; pos < v.performedServices.size(); pos++) {
	    			Service s = v.performedServices.get(pos);
	    			// Each service becomes "id##name##type@@", e.g. id 7, name Bath, type A gives
	    			// "7##Bath##A@@".
	    			sbPerformedServices.append(s.id + "##" + s.name+ "##" + s.type + "@@");
				}
	    		initialValues.put( CommonVisitTable.PERFORMED_SERVICES.getCOLUMN_NAME(), sbPerformedServices.toString());
    		}else{
    			initialValues.put( CommonVisitTable.PERFORMED_SERVICES.getCOLUMN_NAME(),"");
    		}

    		if(v.patiensArray != null && v.patiensArray.size() != 0 ) { 
	    		StringBuilder sbConsumerArray = new StringBuilder();
				for (int pos = 0; pos < v.patiensArray.size(); pos++) {
					ServiceConsumer s = v.patiensArray.get(pos);
					// Null patients are skipped, so they leave no empty segment in the string.
					if(s != null){
						sbConsumerArray.append(s.id + "##" + s.serverId+ "##" + s.ssn + "@@");
					}
				}
				
	    		initialValues.put( CommonVisitTable.PATIENS.getCOLUMN_NAME(), sbConsumerArray.toString());
    		}else{
    			initialValues.put( CommonVisitTable.PATIENS.getCOLUMN_NAME(),"");
    		}
    		
    		initialValues.put( CommonVisitTable.STATUS.getCOLUMN_NAME(), "" +v.status );
    		
    		// The id is numeric, so it is concatenated straight into the WHERE clause.
    		String s = CommonVisitTable.ID.COLUMN_NAME + "=" + v.id;
			int res = openDataBase().update(CommonVisitTable.TABLE_NAME, initialValues, "" + s, null);
	        // A result of zero means no row had this id; it is only logged, and no row is inserted
	        // in its place.
	        if (res <= 0) {
	            EventLog.add("insertVisitInfo: No row updated for id: " + v.id);            
	        }
		} else {
			

    		initialValues.put( CommonVisitTable.SERVER_ID.getCOLUMN_NAME(), v.serverId );
    		initialValues.put( CommonVisitTable.NAME.getCOLUMN_NAME(), v.name );
    		initialValues.put( CommonVisitTable.START_TIME.getCOLUMN_NAME(), (v.startTime == null ? "0" :"" +v.startTime.getTime()) );
    		initialValues.put( CommonVisitTable.END_TIME.getCOLUMN_NAME(), ( v.endTime == null ? "0" :"" +v.endTime.getTime() ) );
    		initialValues.put( CommonVisitTable.OPERATOR.getCOLUMN_NAME(), v.operator );
    		initialValues.put( CommonVisitTable.OWNER.getCOLUMN_NAME(), this.owner );
    		initialValues.put( CommonVisitTable.EXCEPTION_GUID.getCOLUMN_NAME(), v.exceptionGuid );
    		
    		if(v.performedServices != null && v.performedServices.size() != 0 ) { 
	    		StringBuilder sbPerformedServices = new StringBuilder();
	    		for (int pos = 0; pos < v.performedServices.size(); pos++) {
	    			Service s = v.performedServices.get(pos);
	    			sbPerformedServices.append(s.id + "##" + s.name+ "##" + s.type + "@@");
				}
	    		initialValues.put( CommonVisitTable.PERFORMED_SERVICES.getCOLUMN_NAME(), sbPerformedServices.toString());
    		}else{
    			initialValues.put( CommonVisitTable.PERFORMED_SERVICES.getCOLUMN_NAME(),"");
    		}

    		if(v.patiensArray != null && v.patiensArray.size() != 0 ) { 
	    		StringBuilder sbConsumerArray = new StringBuilder();
				for (int pos = 0; pos < v.patiensArray.size(); pos++) {
					ServiceConsumer s = v.patiensArray.get(pos);
					if(s != null){
						sbConsumerArray.append(s.id + "##" + s.serverId+ "##" + s.ssn + "@@");
					}
				}
	    		initialValues.put( CommonVisitTable.PATIENS.getCOLUMN_NAME(), sbConsumerArray.toString());
    		}else{
    			initialValues.put( CommonVisitTable.PATIENS.getCOLUMN_NAME(),"");
    		}
    		
    		
    		if(v.started) {
    			initialValues.put( CommonVisitTable.STARTED.getCOLUMN_NAME(), "1");
    		} else {
    			initialValues.put( CommonVisitTable.STARTED.getCOLUMN_NAME(), "0");
    		}
    		
    		initialValues.put( CommonVisitTable.STATUS.getCOLUMN_NAME(), "" + + v.status );

    		// Clearing first ensures no binding from the previous visit carries over.
    		insertStmt.clearBindings();
    		int i = 1;
    		List<String> cols = Arrays.asList( CommonVisitTable.COLUMNS );
    		// Skips the first column, matching the column list storeVisit uses to build the
    		// INSERT, so placeholder i binds to the i-th remaining column.
    		cols = cols.subList(1, CommonVisitTable.COLUMNS.length);
    		for (String col : cols) {
    			String initialValue = initialValues.get(col);
    			// Columns with no value in the map, such as DESCRIPTION on this path, are bound as
    			// empty strings rather than NULL.
    			if(initialValue==null){
    				initialValue = "";
    			}
    			insertStmt.bindString(i++, initialValue);
			}
    		
    		// Writing the new row id back means a later call with the same visit takes the update
    		// path.
    		v.id = insertStmt.executeInsert();
		}
		
		
	}
	
	/**
	 * Returns the cached handle, reopening it through the helper when it is null or has been
	 * closed.
	 */
	private SQLiteDatabase openDb() throws SQLException {
		if( mSqlDatBase == null ) {
			mSqlDatBase = mDbHelper.getWritableDatabase();
		}
		else {
			if( !mSqlDatBase.isOpen() ) {
				mSqlDatBase = mDbHelper.getWritableDatabase();
			}
			else {
				if( mSqlDatBase.isOpen() ){
					
				}
				
			}
		}
		return mSqlDatBase;
	}
	
	public void dumpDataBase() {
		super.dumpDataBase( openDataBase() );
	}
	
    /**
     * Store a visit in database.
     */
	public void storeVisit(CommonVisit visit) {
		SQLiteStatement insertStmt;
        try {
            SQLiteDatabase db = openDataBase();
            // With COLUMNS [a, b, c] this builds "INSERT INTO table (b,c) values (?,?)".
            StringBuilder sqlSb = new StringBuilder("INSERT INTO ");
            sqlSb.append(CommonVisitTable.TABLE_NAME);
            sqlSb.append(" (");
    		List<String> cols = Arrays.asList( CommonVisitTable.COLUMNS );
    		cols = cols.subList(1, CommonVisitTable.COLUMNS.length);
    		sqlSb.append(TextUtils.join(",", cols));
    		sqlSb.append(") values (");
    		String[] wildCards = new String[cols.size()];
    		for(int i = 0; i<wildCards.length;i++) {
    			wildCards[i] = "?";
    		}
    		sqlSb.append(TextUtils.join(",", wildCards));
    		sqlSb.append(")");
            insertStmt = db.compileStatement(sqlSb.toString());
            db.beginTransaction();
            EventLog.add("Started transaction STORE Visit");
            try {
            	insertVisitInfo(visit, insertStmt);
            	db.setTransactionSuccessful();
            } finally {
            	// The transaction commits only if insertVisitInfo returns normally; the database
            	// is closed either way, so later calls must reopen it.
            	db.endTransaction();
                db.close();
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller cannot tell whether the visit
            // was saved.
            EventLog.addError("Failed to save visit", e);
        }
	}

	
	public void deleteOldEntries( Date dateTimeLimit ) {
		
		
		// A missing or non-positive limit deletes nothing, not even rows with status 0.
		if( dateTimeLimit == null || dateTimeLimit.getTime() <= 0 ) {
			return;
		}
		
		try {
			SQLiteDatabase db = openDataBase();
			int count = db.delete(
					CommonVisitTable.TABLE_NAME, 
					CommonVisitTable.STATUS.COLUMN_NAME + "=0 OR (" + CommonVisitTable.STATUS.COLUMN_NAME + "=3 AND " + CommonVisitTable.END_TIME.COLUMN_NAME + "<" + dateTimeLimit.getTime() + ")", // status 0, or status 3 ended before the limit
					null );
			
			EventLog.add("VisitStorage: Removed " + count + " rows from db");
		} catch (SQLException ex) {
			EventLog.addError("Failed to delete old visits.", ex);
		}
		
	}
	
	public void deleteAllVisits() {
		try {
			
			
			SQLiteDatabase db = openDataBase();
			
			// The WHERE clause "1" matches every row, so the whole table is cleared regardless of
			// owner.
			db.delete( 
					CommonVisitTable.TABLE_NAME, 
					"1",
					null
					);
			
		} catch( SQLException ex ) {
			Log.d( TAG, "Failed to delete lock info. " + ex.getMessage() );
		}
	}
	
	  public void deleteAllVisitsExceptOngoing() {
	        try {

	            SQLiteDatabase db = openDataBase();
	            int size = db.delete(
	                    CommonVisitTable.TABLE_NAME,
	                    CommonVisitTable.STATUS + "<>1",
	                    null
	                    );
	            // The number of removed rows is logged; rows of every owner are affected.
	            EventLog.add("deleteAllVisitsExceptOngoing size: "+size);
	        } catch( SQLException ex ) {
	            Log.d( TAG, "Failed to delete lock info. " + ex.getMessage() );
	        }
	    }
	  public void deleteAllInactiveVisit() {
	        try {

	            SQLiteDatabase db = openDataBase();
	            // Removes rows with status 0 for every owner, logging the count under the same
	            // message text as deleteAllVisitsExceptOngoing.
	            int size = db.delete(
	                    CommonVisitTable.TABLE_NAME,
	                    CommonVisitTable.STATUS + "=0",
	                    null
	                    );
	            EventLog.add("deleteAllVisitsExceptOngoing size: "+size);
	        } catch( SQLException ex ) {
	            Log.d( TAG, "Failed to delete lock info. " + ex.getMessage() );
	        }
	    }
	/**
	 * Obtain the owner's visits with any of the given statuses from database.
	 * @return Cursor to the matching visits
	 */
	public Cursor getVisitsWithStatus(String[] statusSelectionArgs) {
		SQLiteDatabase db = openDataBase();
		
		String selection = "(";
		// One placeholder per status, e.g. two statuses give "(status = ? OR status = ?)"; an
		// empty array leaves "()", so at least one status is expected.
		for (int i = 0; i < statusSelectionArgs.length; i++) {
			
			if(i > 0){
				selection += " OR ";
				
			}
			
			selection += CommonVisitTable.STATUS.getCOLUMN_NAME() + " = ?";
			
		}
		
		selection += ")";
		
		// quotes in the owner name are escaped
		selection += " AND " + CommonVisitTable.OWNER.getCOLUMN_NAME()+"='"+String.valueOf(owner).replace("'", "''")+"'";
		

		
		// Results come newest first by start time; the caller owns the returned cursor and must
		// close it.
		Cursor c = db.query(
	    		CommonVisitTable.TABLE_NAME, 
	    		null, //all columns
	    		selection, 
	    		statusSelectionArgs,
	    		null,
	    		null,
	    		CommonVisitTable.START_TIME + " DESC"
    		);
        return c;
	}
	
	  public Cursor getFinishedVisits(String[] statusSelectionArgs) {
	        SQLiteDatabase db = openDataBase();
	        
	        // Only one placeholder is built, so statusSelectionArgs must hold exactly one value.
	        String selection = CommonVisitTable.STATUS.getCOLUMN_NAME() + " = ? ";
	        // quotes in the owner name are escaped
	        selection += " AND " + CommonVisitTable.OWNER.getCOLUMN_NAME()+"='"+String.valueOf(owner).replace("'", "''")+"'";
	        
	        // Ordered by end time, newest first; the caller closes the cursor.
	        Cursor c = db.query(
	                CommonVisitTable.TABLE_NAME, 
	                null, //all columns
	                selection, 
	                statusSelectionArgs,
	                null,
	                null,
	                CommonVisitTable.END_TIME + " DESC"
	            );
	        return c;
	    }
	  

	/**
	 * Get a visit filled with data from current cursor item.
	 * @param c The cursor
	 * @return A visit, or null if the cursor is empty
	 */
	public CommonVisit getSimpleVisitFromCursor(Cursor c) 
	{
		CommonVisit visit = null;
		// Checks only that the cursor is non-empty; values come from whichever row the cursor is
		// on, so the caller must position it first.
		if( c.getCount() > 0 ) {
			visit = new CommonVisit();
			visit.serverId = getCursorString( c, CommonVisitTable.SERVER_ID );
			visit.name = getCursorString( c, CommonVisitTable.NAME );
			visit.startTime = getCursorDate( c, CommonVisitTable.START_TIME );
			visit.endTime = getCursorDate( c, CommonVisitTable.END_TIME );
			// STATUS and ID are read as text and parsed, so a non-numeric value throws here.
			visit.status = Integer.parseInt( getCursorString( c, CommonVisitTable.STATUS ) );
			visit.operator = getCursorString( c, CommonVisitTable.OPERATOR );
			visit.id = Long.parseLong( getCursorString( c, CommonVisitTable.ID ) );
			visit.started = getCursorBoolean( c, CommonVisitTable.STARTED );
			visit.owner = getCursorString( c, CommonVisitTable.OWNER );
			visit.exceptionGuid = getCursorString( c, CommonVisitTable.EXCEPTION_GUID );
			visit.description = getCursorString( c, CommonVisitTable.DESCRIPTION );
			String t = getCursorString( c, CommonVisitTable.PERFORMED_SERVICES );
			
			
			
			try {
				ArrayList<Service> performedServices = new ArrayList<Service>();
				// Splits "id##name##type@@" back into services, skipping empty segments; a fourth
				// field, if present, is read as the serviceType flag. An exception leaves
				// performedServices as it was.
				String[] splitted = t.split("@@");
				
				
				for(int i = 0; i < splitted.length; i++) {
					if(splitted[i].length()>0){
						String[] temp = splitted[i].split("##");
						if(temp.length>0){
							
	
							Service service = new Service();
							
							service.id = temp[0];
							
							if(temp.length>=2){
								service.name = temp[1];
							}
							if(temp.length>=3){
								service.type = temp[2];
							}
							if(temp.length>=4){
								service.serviceType = Boolean.parseBoolean(temp[3]);
							}
							
							
							performedServices.add(service);
						}
					}
				}
				visit.performedServices = performedServices;
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			PersonInfoStorage storage = new PersonInfoStorage(mCtx);
			
			String value = getCursorString( c, CommonVisitTable.PATIENS );
			
			try {
				
				Vector<ServiceConsumer> consumers = new Vector<ServiceConsumer>();
				
				
				String[] splitted = value.split("@@");
				
				for(int i = 0; i < splitted.length; i++) {
					if(splitted[i].length()>0){
						String[] temp = splitted[i].split("##");
						if(temp.length>0){
							@SuppressWarnings("unused")
							ServiceConsumer patien = new ServiceConsumer();
							
							// Only the second field, the patient's server id, is used, and the
							// patient is reloaded from PersonInfoStorage; patients not found there
							// are dropped, and an entry with a single field throws and abandons
							// the whole list.
							Cursor c1 = storage.getPersonInfoCursorByServerId(temp[1]);
							ServiceConsumer consumer =  PersonInfoStorage.getPersonInfoFromCursor(c1);
							// The lookup cursor is closed right after its single row is read.
							c1.close();
							if(consumer!=null){
								consumers.add(consumer);
							}
						}
					}
				}
				visit.patiensArray = consumers;
				
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
		return visit;
	}

	
	public static boolean getCursorBoolean( Cursor c, CommonVisitTable col ) {
		int i = c.getInt( c.getColumnIndexOrThrow(col.getCOLUMN_NAME()) );
		// Only 1 reads as true, matching the 1 or "1" written for STARTED.
		return i == 1;
	}
	
	public static String getCursorString( Cursor c, CommonVisitTable col){
		return c.getString( c.getColumnIndexOrThrow( col.getCOLUMN_NAME() ) );
	}

	public static Date getCursorDate( Cursor c, CommonVisitTable col  ) {
	
		String s = getCursorString( c, col );
		// A null or non-numeric value throws; a stored 0 yields null, matching the "0" written for
		// a missing time.
		Long l = Long.parseLong(s);
		
		return l == 0 ? null : new Date( l );
	} 
}
