/*
 * Supplies the name and CREATE TABLE statement for message_receiver, which links each message _id
 * to one receiver id per row.
 */
package app.chat.message;

public class MessageReceiverTable implements DbTable {

    @Override
    public String tableName()
    {
        return "message_receiver";
    }

    @Override
    public String createSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append("message_receiver").append("(");
        sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sb.append(",");
        sb.append("message_id").append(" INTEGER NOT NULL ");
        // Updating or deleting a message _id cascades to its receiver rows when SQLite enforces
        // foreign keys.
        sb.append(" REFERENCES ").append( "message").append("(").append("_id").append(") ON UPDATE CASCADE ON DELETE CASCADE");
        sb.append(",");
        sb.append("receiver_id").append(" INTEGER NOT NULL");
        sb.append(")");
        sb.append(";");
        return sb.toString();
    }
}
