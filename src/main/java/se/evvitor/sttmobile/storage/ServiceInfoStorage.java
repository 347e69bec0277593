/*
 * Keeps the logged-in user's services in the service info table of the local SQLite database,
 * tagging each inserted row with an owner name that most queries also filter by. Rows go in one at
 * a time through insertServiceInfo, or all together in one transaction through
 * insertArrayServiceList, with the boolean service type written as "0" or "1". Query methods
 * return raw cursors, and getServices, getServiceSubCategory and getVectorServiceInfoFromCursor
 * turn those cursors into lists using getCursorString and getCursorBoolean. The list helpers
 * return null instead of an empty list and close the cursor on that path.
 */
package se.evvitor.sttmobile.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import se.evvitor.sttmobile.data.Service;
import se.evvitor.sttmobile.data.TesListItem;
import se.evvitor.sttmobile.log.EventLog;
import se.evvitor.sttmobile.storage.schema.ServiceInfoTable;

/**
 * ServiceInfoStorage saves and loads service information for the logged in
 * user in the local database.
 */
public class ServiceInfoStorage extends AbstractStorage {

	/**
	 * Read once when the instance is built, so a storage made before anyone logs in keeps "" as
	 * owner for its inserts and queries, even after a later login.
	 */
	private final String owner = LoggedInUser.getInstance().user == null ? "" : LoggedInUser.getInstance().user.name;
	
	public void insertServiceInfo(final Service servicelist) throws IOException {
		EventLog.add("insert Service info");
		// Booleans are stored as text, and getCursorBoolean reads them back with getInt: true
		// becomes "1", which reads back as 1 and then true.
		String serviceType="0";
		if(servicelist.serviceType) 
			serviceType = "1";
		final ContentValues initialValues = new ContentValues();
		initialValues.put(ServiceInfoTable.TYPE.getCOLUMN_NAME(),
				servicelist.type);
		initialValues.put(ServiceInfoTable.NAME.getCOLUMN_NAME(),
				servicelist.name);
		initialValues.put(ServiceInfoTable.SERVICEID.getCOLUMN_NAME(),
				servicelist.id);
		initialValues.put(ServiceInfoTable.SERVICETYPE.getCOLUMN_NAME(),
				serviceType);		
		initialValues.put(ServiceInfoTable.SUBCATEGORY.getCOLUMN_NAME(),
				servicelist.subCategory);
		initialValues.put(ServiceInfoTable.OWNER.getCOLUMN_NAME(), owner);

		openDataBase().insert(ServiceInfoTable.TABLE_NAME, null,
				initialValues);
	}
	
	public void insertArrayServiceList(final Vector<TesListItem> servicelist) {
		EventLog.add("*********insert arrayservice list*********");	
		// The column order here fixes the bind positions used below: 1 type, 2 item text as name,
		// 3 item id as service id, 4 service type, 5 subcategory, 6 owner.
		String INSERT = "insert into "
				+ ServiceInfoTable.TABLE_NAME
				+ " ("				
				+ ServiceInfoTable.TYPE.getCOLUMN_NAME()
				+ ", "
				+ ServiceInfoTable.NAME.getCOLUMN_NAME()
				+ ", "
				+ ServiceInfoTable.SERVICEID.getCOLUMN_NAME()
				+ ", "
				+ ServiceInfoTable.SERVICETYPE.getCOLUMN_NAME()
				+ ", "				
				+ ServiceInfoTable.SUBCATEGORY.getCOLUMN_NAME() + ", " + ServiceInfoTable.OWNER.getCOLUMN_NAME() +") values (?, ?, ?, ?, ?, ?)";
		
		SQLiteDatabase db;
		// If the database can't be opened, the whole list is dropped and nothing is logged.
		try {
			db = openDataBase();
		} catch (SQLException sqle) {
			return;
		}

		// The rows commit together: an SQLException on any row skips setTransactionSuccessful, so
		// endTransaction in finally rolls back every row inserted before it.
		db.beginTransaction();
		try {
			// One compiled statement serves every item; each bindString replaces the previous
			// row's value at that position before executeInsert.
			SQLiteStatement stmt = db.compileStatement(INSERT);
			for (final TesListItem items : servicelist) {
				String serviceType="0";
				if(items.serviceType)
					serviceType="1";
				stmt.bindString(1, items.type);
				stmt.bindString(2, items.itemText); // title
				stmt.bindString(3, items.itemId);   
				stmt.bindString(4, serviceType);	// serviceType		
				stmt.bindString(5, items.subCategory);
				stmt.bindString(6, owner);										
				stmt.executeInsert();
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			EventLog.add("Error in insert Array" + e.getMessage());
		} finally {
			db.endTransaction();
		}

		try {
			db.close();
		} catch (Exception de) {
			EventLog.add("Error in insert" + de.getMessage());
		}

	}
	
	public Cursor getServiceInfoByType(String type){		
		String query, selectQuery[];
		final String[]tableId={ServiceInfoTable.TYPE.getCOLUMN_NAME(),
				ServiceInfoTable.ID.getCOLUMN_NAME(),
				ServiceInfoTable.SERVICEID.getCOLUMN_NAME(),
				ServiceInfoTable.NAME.getCOLUMN_NAME(),	
				ServiceInfoTable.SERVICETYPE.getCOLUMN_NAME(),
				ServiceInfoTable.SUBCATEGORY.getCOLUMN_NAME(),
				ServiceInfoTable.OWNER.getCOLUMN_NAME()};
		final StringBuilder sqlBuilder=new StringBuilder("SELECT ");
		for(int i=0;i<tableId.length;i++){
			sqlBuilder.append(tableId[i]);
			if(i<tableId.length-1)
				sqlBuilder.append(",");
		}
		sqlBuilder.append(" FROM ");
		sqlBuilder.append(ServiceInfoTable.TABLE_NAME);
		sqlBuilder.append(" WHERE "+ServiceInfoTable.TYPE.COLUMN_NAME+"= ?");
		sqlBuilder.append(" AND "+ServiceInfoTable.OWNER.COLUMN_NAME+"= ?");
		sqlBuilder.append("ORDER BY "+ServiceInfoTable.NAME.COLUMN_NAME);
		
		query = sqlBuilder.toString();		
		selectQuery=new String[]{type,owner};
		SQLiteDatabase db = openDataBase();
		Cursor serviceInfoCursor = db.rawQuery(query, selectQuery);

		// With no matching rows, the cursor and database are closed here and null is returned.
		// Otherwise the database stays open and the caller owns the cursor.
		if (serviceInfoCursor.getCount() == 0) {
			serviceInfoCursor.close();
			db.close();
			serviceInfoCursor = null;
		}
		return serviceInfoCursor;
	}
	/**
	 * Maps each row to a Service. A non-empty cursor is left open for the caller. An empty one is
	 * closed and gives null instead of an empty list. A null cursor throws NullPointerException on
	 * getCount.
	 */
	private static List<Service> getServiceInfo(final Cursor serviceInfoCursor) {
		List<Service> v = new ArrayList<Service>();

		if (serviceInfoCursor.getCount() > 0) {
			serviceInfoCursor.moveToFirst();
			while (!serviceInfoCursor.isAfterLast()) {
				final Service service = new Service();
				service.type= getCursorString(serviceInfoCursor, ServiceInfoTable.TYPE);
				service.id = getCursorString(serviceInfoCursor, ServiceInfoTable.SERVICEID);
				service.name = getCursorString(serviceInfoCursor, ServiceInfoTable.NAME);		
				service.serviceType=getCursorBoolean(serviceInfoCursor, ServiceInfoTable.SERVICETYPE);
				service.subCategory=getCursorString(serviceInfoCursor, ServiceInfoTable.SUBCATEGORY);
				v.add(service);
				serviceInfoCursor.moveToNext();
			}
		} else {
			serviceInfoCursor.close();
			v = null;
		}
		return v;
	}
	
	/**
	 * Any exception is logged and gives null, including the NullPointerException from the null
	 * that getServiceInfoByType returns on no match. A non-null cursor is always closed in
	 * finally. The result is null or holds at least one service.
	 */
	public static List<Service> getVectorServiceInfoFromCursor(Cursor tmPtrCursor) {
		List<Service> v = null;
		try {
			v = getServiceInfo(tmPtrCursor);
		} catch (Exception e) {
			EventLog.add("getVectorServiceInfoFromCursor:" + e.getMessage());
			EventLog.add(e.getStackTrace() + "");
		} finally {
			EventLog.add("Close cursor");
			if (tmPtrCursor != null) {
				tmPtrCursor.close();
			}
		}
		if (v != null) {
			if (v.size() > 0) {
				EventLog.add("Number of servcie: " + v.size());
			} else {
				EventLog.add("Number of service1: 0");
				v = null;
			}
		} else {
			EventLog.add("Number of service: 0");
		}
		return v;
	}
		
	public void deleteAllServieInfo(){
		 try {         
			 SQLiteDatabase db = openDataBase();    
             // The where clause "1" is true for every row, so this removes the rows of every
             // owner; an SQLException is ignored.
             db.delete(ServiceInfoTable.TABLE_NAME, "1", null);         
         } catch (SQLException e) {          
         }
	}
	
	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column, so
	 * the cursor's query must select it.
	 */
	public static String getCursorString(final Cursor tmtypeCursor,
			final ServiceInfoTable col) {
		return tmtypeCursor.getString(tmtypeCursor
				.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
	}
	
	public Cursor getServiceCusor(String[]serviceids){
		String query;	
		if(serviceids.length == 0)
			return null;	
		// This query matches on service id alone, with no owner filter. For three ids the clause
		// is "IN (?,?,?)", with the ids bound in array order.
		query = "SELECT * FROM "+ServiceInfoTable.TABLE_NAME+" WHERE "+ServiceInfoTable.SERVICEID.getCOLUMN_NAME()+" IN ("+
				makePlaceholders(serviceids.length)+")";		
		SQLiteDatabase db = openDataBase();
		Cursor serviceInfoCursor = db.rawQuery(query, serviceids);	
		return serviceInfoCursor;
	}
	
	public Cursor getServiceSubCategoryCusor(String type){
		String query,selectionArgs[];
		// GROUP BY gives one row per distinct subcategory, and only that column is selected, so
		// this cursor fits getServiceSubCategory but not getServices.
		query = "SELECT "+ServiceInfoTable.SUBCATEGORY.getCOLUMN_NAME()+" FROM "+ServiceInfoTable.TABLE_NAME+" WHERE "
				+ServiceInfoTable.TYPE.getCOLUMN_NAME()+"= ?"+" AND "+
				ServiceInfoTable.OWNER.getCOLUMN_NAME()+"= ?"+" GROUP BY "+ServiceInfoTable.SUBCATEGORY.COLUMN_NAME;
		selectionArgs = new String[]{type,owner};
		SQLiteDatabase db = openDataBase();
		Cursor serviceInfoCursor = db.rawQuery(query, selectionArgs);
		return serviceInfoCursor;
	}
	public Cursor getServiceByTypeAndSubCategoryCusor(String serviceType,String subCategory){
		String query,selectionArgs[];
		query = "SELECT * FROM "+ServiceInfoTable.TABLE_NAME+" WHERE "
				+ServiceInfoTable.TYPE.getCOLUMN_NAME()+"= ?"+" AND "+
				ServiceInfoTable.SUBCATEGORY.getCOLUMN_NAME()+"= ?"+" AND "+ServiceInfoTable.OWNER.getCOLUMN_NAME()
				+"= ?"+" ORDER BY "+ServiceInfoTable.NAME.COLUMN_NAME;
		selectionArgs = new String[]{serviceType,subCategory,owner};
		SQLiteDatabase db = openDataBase();
		Cursor serviceInfoCursor = db.rawQuery(query, selectionArgs);
		return serviceInfoCursor;
	}
	/**
	 * A null or empty cursor gives null, and a non-null one is closed first. A non-empty cursor is
	 * left open for the caller to close.
	 */
	public List<String> getServiceSubCategory(final Cursor serviceSubCategoryCursor){
		List<String> serviceSubCategory = new ArrayList<String>();

		if (serviceSubCategoryCursor != null && serviceSubCategoryCursor.getCount() > 0) {
			serviceSubCategoryCursor.moveToFirst();
			while (!serviceSubCategoryCursor.isAfterLast()) {
				
				String name = getCursorString(serviceSubCategoryCursor, ServiceInfoTable.SUBCATEGORY);
				serviceSubCategory.add(name);
					serviceSubCategoryCursor.moveToNext();
			}
		} else {
			if (serviceSubCategoryCursor != null) {
				serviceSubCategoryCursor.close();
			}
			serviceSubCategory = null;
		}

		return serviceSubCategory;
	}
	
	/**
	 * Works like getServiceInfo: a non-empty cursor stays open, an empty one is closed and gives
	 * null, and a null cursor throws.
	 */
	public List<Service> getServices(final Cursor serviceCursor){
		List<Service> arrayservices = new ArrayList<Service>();

		if (serviceCursor.getCount() > 0) {
			serviceCursor.moveToFirst();
			while (!serviceCursor.isAfterLast()) {
				final Service service = new Service();
				service.id = getCursorString(serviceCursor, ServiceInfoTable.SERVICEID);
				service.name = getCursorString(serviceCursor, ServiceInfoTable.NAME);
				service.type= getCursorString(serviceCursor, ServiceInfoTable.TYPE);
				service.serviceType=getCursorBoolean(serviceCursor, ServiceInfoTable.SERVICETYPE);							
				service.subCategory=getCursorString(serviceCursor, ServiceInfoTable.SUBCATEGORY);				
				arrayservices.add(service);
				serviceCursor.moveToNext();
			}
		} else {
			serviceCursor.close();
			arrayservices = null;
		}

		return arrayservices;
	}
	
	String makePlaceholders(int len) {
	    if (len < 1) {
	        // It will lead to an invalid query anyway ..
	        return "";
	    } else {
	        // The capacity len*2-1 fits exactly: one "?" plus ",?" for each further item, so len 3
	        // gives "?,?,?", which is 5 chars.
	        StringBuilder sb = new StringBuilder(len * 2 - 1);
	        sb.append("?");
	        for (int i = 1; i < len; i++) {
	            sb.append(",?");
	        }
	        return sb.toString();
	    }
	}
	/**
	 * Only 1 maps to true; 0 or any other integer maps to false.
	 */
	public static boolean getCursorBoolean(final Cursor serviceTypeCursor,
			final ServiceInfoTable col) {
		int i=serviceTypeCursor.getInt(serviceTypeCursor
				.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
		return (i==1)?true:false;
	}
	
}
