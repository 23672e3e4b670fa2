/*
 * Defines friend_contact_history, a table whose only column is an integer primary key, created
 * through the same DbTable contract as the other tables.
 */
package app.chat.message;

public class FriendContactHistoryTable implements DbTable {
    public static final String TABLE_NAME = "friend_contact_history";
    @Override
    public String tableName() {
        return TABLE_NAME;
    }
    @Override
    public String createSql() {
        return new StringBuilder("")
            .append("CREATE TABLE ").append(TABLE_NAME).append("(")
                .append("_id").append(" INTEGER PRIMARY KEY")
            .append(");")
            .toString();
    }

}
