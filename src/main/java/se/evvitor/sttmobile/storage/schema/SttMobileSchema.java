/*
 * Builds one CREATE TABLE statement per table from that table class's name, column and type
 * arrays, and a matching DROP TABLE IF EXISTS statement for each of them. getDropList takes its
 * keys from getTableCreationList, so a table added to the creation list is also dropped.
 */
package se.evvitor.sttmobile.storage.schema;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SQL that creates and drops the app's tables, keyed by table name. The maps keep their key
 * order, and AbstractStorage runs the statements in that order.
 */
public class SttMobileSchema {

	public static Map<String, String> getTableCreationList() {
		// A LinkedHashMap keeps insertion order, so the eight tables come out in the order they
		// are put here.
		Map<String, String> list = new LinkedHashMap<String, String>();
		list.put(AlarmInfoTable.TABLE_NAME, createTable(AlarmInfoTable.TABLE_NAME, AlarmInfoTable.COLUMNS, AlarmInfoTable.COLUMNS_TYPE));
		list.put(CommonVisitTable.TABLE_NAME, createTable(CommonVisitTable.TABLE_NAME, CommonVisitTable.COLUMNS, CommonVisitTable.COLUMNS_TYPE));
		list.put(LockInfoTable.TABLE_NAME, createTable(LockInfoTable.TABLE_NAME, LockInfoTable.COLUMNS, LockInfoTable.COLUMNS_TYPE));
		list.put(NoteInfoTable.TABLE_NAME, createTable(NoteInfoTable.TABLE_NAME, NoteInfoTable.COLUMNS, NoteInfoTable.COLUMNS_TYPE));
		list.put(PersonInfoTable.TABLE_NAME, createTable(PersonInfoTable.TABLE_NAME, PersonInfoTable.COLUMNS, PersonInfoTable.COLUMNS_TYPE));
		list.put(RegistrationTable.TABLE_NAME, createTable(RegistrationTable.TABLE_NAME, RegistrationTable.COLUMNS, RegistrationTable.COLUMNS_TYPE));
		list.put(ServiceInfoTable.TABLE_NAME, createTable(ServiceInfoTable.TABLE_NAME, ServiceInfoTable.COLUMNS, ServiceInfoTable.COLUMNS_TYPE));
		list.put(VisitInfoTable.TABLE_NAME, createTable(VisitInfoTable.TABLE_NAME, VisitInfoTable.COLUMNS, VisitInfoTable.COLUMNS_TYPE));
		return list;
	}

	public static Map<String, String> getDropList() {
		Map<String, String> list = new LinkedHashMap<String, String>();
		// Builds the whole creation map again, only to use its keys.
		for (String table : getTableCreationList().keySet()) {
			list.put(table, "DROP TABLE IF EXISTS " + table);
		}
		return list;
	}

	/**
	 * columns and types are parallel arrays, and types must be at least as long as columns or
	 * types[c] throws. For example, table t with columns {"id", "name"} and types {"INTEGER",
	 * "TEXT"} gives "CREATE TABLE t (id INTEGER, name TEXT)", and an empty columns array gives
	 * "CREATE TABLE t ()".
	 */
	private static String createTable(String table, String[] columns, String[] types) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(table).append(" (");
		for (int c = 0; c < columns.length; c++) {
			if (c > 0) {
				sb.append(", ");
			}
			sb.append(columns[c]).append(' ').append(types[c]);
		}
		sb.append(')');
		return sb.toString();
	}
}
