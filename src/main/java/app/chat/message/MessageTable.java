/*
 * Supplies the name and CREATE TABLE statement for the message table whose columns MessageDao maps
 * to MessageVo.
 */
package app.chat.message;

public class MessageTable implements DbTable {

    @Override
    public String tableName()
    {
        return "message";
    }

    @Override
    public String createSql()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append("message").append("(");
        sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sb.append(",");
        sb.append("room_id").append(" INTEGER NOT NULL");
        // Each message references a chat_room row and is removed with it when SQLite enforces
        // foreign keys.
        sb.append(" REFERENCES ").append("chat_room").append("(").append("_id").append(") ON UPDATE CASCADE ON DELETE CASCADE");
        sb.append(",");
        sb.append("friend_id").append(" INTEGER NOT NULL");
        sb.append(",");
        sb.append("msg_id").append(" INTEGER NOT NULL");
        sb.append(",");
        sb.append("msg_type").append(" INTEGER NOT NULL DEFAULT ").append(1);
        sb.append(",");
        // -1 marks no sub id, matching the -1 that MessageDao.getMsgTypeSubId returns when no row
        // is found.
        sb.append("msg_type_sub_id").append(" INTEGER NOT NULL DEFAULT ").append(-1L);
        sb.append(",");
        sb.append("text_message").append(" TEXT NOT NULL");
        sb.append(",");
        sb.append("send_date").append(" INTEGER NOT NULL");
        sb.append(",");
        sb.append("send_time").append(" INTEGER NOT NULL");
        sb.append(",");
        sb.append("check_count").append(" INTEGER NOT NULL");
        sb.append(",");
        // is_check and res_state default to 0. room_id, friend_id, msg_id, text_message,
        // send_date, send_time and check_count have no default and must be supplied on every
        // insert.
        sb.append("is_check").append(" INTEGER DEFAULT ").append(0);
        sb.append(",");
        sb.append("res_state").append(" INTEGER DEFAULT ").append(0);
        sb.append(");");
        return sb.toString();
    }
}
