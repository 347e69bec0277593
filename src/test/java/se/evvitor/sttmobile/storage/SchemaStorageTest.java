/*
 * Checks that the schema creates every table the storage classes rely on, with their columns in
 * declared order. A note written and read back through NoteInfoStorage shows the database works.
 * Then each table in the schema's creation list is queried for its column names, which are
 * compared with that table class's COLUMNS.
 */
package se.evvitor.sttmobile.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import se.evvitor.sttmobile.data.NoteInfo;
import se.evvitor.sttmobile.storage.schema.*;

@RunWith(RobolectricTestRunner.class)
public class SchemaStorageTest {

	/**
	 * Expected columns per table name; a table in the creation list that is missing here gives a
	 * null expectation and fails the comparison.
	 */
	private static final Map<String, String[]> COLUMNS = new HashMap<String, String[]>();
	static {
		COLUMNS.put(AlarmInfoTable.TABLE_NAME, AlarmInfoTable.COLUMNS);
		COLUMNS.put(CommonVisitTable.TABLE_NAME, CommonVisitTable.COLUMNS);
		COLUMNS.put(LockInfoTable.TABLE_NAME, LockInfoTable.COLUMNS);
		COLUMNS.put(NoteInfoTable.TABLE_NAME, NoteInfoTable.COLUMNS);
		COLUMNS.put(PersonInfoTable.TABLE_NAME, PersonInfoTable.COLUMNS);
		COLUMNS.put(RegistrationTable.TABLE_NAME, RegistrationTable.COLUMNS);
		COLUMNS.put(ServiceInfoTable.TABLE_NAME, ServiceInfoTable.COLUMNS);
		COLUMNS.put(VisitInfoTable.TABLE_NAME, VisitInfoTable.COLUMNS);
	}

	@Test
	public void schemaCreatesEveryTableTheStoragesQuery() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NoteInfoStorage notes = new NoteInfoStorage(context);
		NoteInfo note = new NoteInfo();
		note.name = "Anna";
		note.description = "Key under the mat";
		note.date = "20261214120000";
		notes.insertNoteInfo(note, "C1");
		Vector<NoteInfo> read = NoteInfoStorage.getVectorNoteInfoFromCursor(notes.getNoteInfoByServerId("C1"));
		assertEquals("Key under the mat", read.get(0).description);
		// Eight, matching the entries in COLUMNS, so a table added to the schema without an entry
		// here fails this count first.
		assertEquals(8, SttMobileSchema.getTableCreationList().size());

		// Opens the database by name after the storage has written to it; if the storage used
		// another file, the queries below would find no tables.
		SQLiteDatabase db = context.openOrCreateDatabase("sttmobile.db", 0, null);
		for (Map.Entry<String, String> table : SttMobileSchema.getTableCreationList().entrySet()) {
			// LIMIT 0 returns no rows but still reports the table's columns, in order.
			Cursor c = db.rawQuery("SELECT * FROM " + table.getKey() + " LIMIT 0", null);
			// The table name is the failure message, so a mismatch names the table.
			assertArrayEquals(table.getKey(), COLUMNS.get(table.getKey()), c.getColumnNames());
			c.close();
		}
	}
}
