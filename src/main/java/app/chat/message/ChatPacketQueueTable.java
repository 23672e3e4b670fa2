/*
 * Supplies the name and the CREATE TABLE statement for the chat_packet_queue table.
 */
package app.chat.message;

public class ChatPacketQueueTable implements DbTable {
    static final String TABLE_NAME = "chat_packet_queue";
    static final String CHAT_ROOM_ID = "chat_room_id";
    static final String TYPE = "type";
    static final String BODY = "body";
    static final String RECV_TIME = "recv_time";

    @Override
    public String createSql() {
        StringBuilder sql = new StringBuilder();
        // Produces CREATE TABLE chat_packet_queue(chat_room_id INTEGER NOT NULL,type INTEGER NOT
        // NULL,body TEXT NOT NULL,recv_time INTEGER NOT NULL); with no primary key, so identical
        // rows can be stored more than once.
        sql.append("CREATE TABLE ")
                .append(TABLE_NAME)
                .append("(")
                .append(CHAT_ROOM_ID)
                .append(" INTEGER NOT NULL")
                .append(",")
                .append(TYPE)
                .append(" INTEGER NOT NULL")
                .append(",")
                .append(BODY)
                .append(" TEXT NOT NULL")
                .append(",")
                .append(RECV_TIME)
                .append(" INTEGER NOT NULL")
                .append(");");

        return sql.toString();
    }

    @Override
    public String tableName() {
        return TABLE_NAME;
    }
}
