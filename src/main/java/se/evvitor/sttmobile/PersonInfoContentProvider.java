/*
 * Read-only ContentProvider for person info held in PersonInfoStorage. query chooses by the first
 * path segment: rowid looks up by row id, rfid by tag id, and any other URI searches with the
 * first selection argument or null. getType gives the same item MIME type for every URI, and
 * insert, delete and update always throw.
 */
package se.evvitor.sttmobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import se.evvitor.sttmobile.storage.PersonInfoStorage;
import se.evvitor.sttmobile.storage.schema.PersonInfoTable;

public class PersonInfoContentProvider extends ContentProvider {
	public static String AUTHORITY = "se.evvitor.sttmobile.PersonInfoContentProvider";
	/**
	 * The URIs below are built from AUTHORITY once, when the class is initialized.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri CONTENT_URI_ROWID = Uri.parse(CONTENT_URI + "/rowid");
	public static final Uri CONTENT_URI_TAG_ID = Uri.parse(CONTENT_URI + "/rfid");
	public static final String ROWID = "rowid";
	public static final String TAGID = "rfid";
	/**
	 * Column names come from the table schema, so clients read the same names the cursors use.
	 */
	public static final String FIRST_NAME = PersonInfoTable.FIRST_NAME.getCOLUMN_NAME();
	public static final String LAST_NAME = PersonInfoTable.LAST_NAME.getCOLUMN_NAME();
	public static final String CITY = PersonInfoTable.CITY.getCOLUMN_NAME();
	public static final String ADDRESS = PersonInfoTable.ADDRESS.getCOLUMN_NAME();
	
	private static final String MIME_TYPE = "vnd.android.cursor.item/se.evvitor.personinfo";
	private PersonInfoStorage dao;

	
	@Override
	public String getType(Uri uri) {
		return MIME_TYPE;
	}

	@Override
	public boolean onCreate() {
		// The storage is created here, before any query can use it.
		dao = new PersonInfoStorage(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		List<String> pathSegments = uri.getPathSegments();
		if (pathSegments.size() > 0) {
			if (ROWID.equals(pathSegments.get(0))) {
				String rowId = uri.getLastPathSegment();
				return dao.getPersonInfoCursorByRowId(rowId);
			} else if (TAGID.equals(pathSegments.get(0))) {
				String tagId = uri.getLastPathSegment();
				return dao.getPersonInfoCursorByRfid(tagId);
			}
		}
		// Projection, selection and sortOrder are ignored; only the first selection argument is
		// used, and an unknown first segment also falls through to this search.
		return (selectionArgs != null && selectionArgs.length > 0) ? dao
				.searchPersonInfo(selectionArgs[0]) : dao.searchPersonInfo(null);
	}

	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The provider is read-only; any write raises UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
