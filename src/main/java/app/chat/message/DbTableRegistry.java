/*
 * Keeps table definitions in a static map, keyed by table name and shared by every AppDbHelper,
 * and runs CREATE, row deletion or row counts across all of them. Iteration follows
 * ConcurrentHashMap order, not registration order.
 */
package app.chat.message;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.ConcurrentHashMap;

import java.util.concurrent.ConcurrentMap;

public abstract class DbTableRegistry {
	private static final ConcurrentMap<String, DbTable> tableRegistry = new ConcurrentHashMap<>();
	
	public static void register(DbTable table) {
		tableRegistry.put(table.tableName(), table);
	}
	
	public static void createAll(SQLiteDatabase db) {
		for(DbTable table : tableRegistry.values()) {
			db.execSQL(table.createSql());			
		}
	}

	public static void dropAll(SQLiteDatabase db) {
		for(DbTable table : tableRegistry.values()) {
			db.delete(table.tableName(), null, null);
		}
	}
	
	/**
	 * Returns 0 for a null manager, and otherwise the total row count over every registered table.
	 */
	static int countRows(DbManager dbManager) {
		int cnt = 0;
		
		if (null==dbManager) return cnt;
		
		for(DbTable table : tableRegistry.values()) {
			cnt+=BaseDao.countRows(dbManager, table.tableName(), null, null, null);
		}
		
		return cnt;
	}
}
