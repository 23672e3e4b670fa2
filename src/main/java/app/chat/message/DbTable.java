/*
 * Table definition: its name and CREATE SQL, used by DbTableRegistry.
 */
package app.chat.message;

public interface DbTable {
	public abstract String tableName();
	public abstract String createSql();
}
