/*
 * Defines chat_room_user, the link table that maps each chat room to its member friend ids.
 * ChatRoomDao and FriendDao query it to find rooms by friend and friends by room.
 */
package app.chat.message;

public class ChatRoomUserTable implements DbTable {
    public static final String TABLE_NAME = "chat_room_user";
    public static final String
        COL_NAME_CHAT_ROOM_ID = "chat_room_id",
        COL_NAME_FRIEND_ID = "friend_id";
    @Override
    public String tableName() {
        return TABLE_NAME;
    }
    /**
     * chat_room_id references chat_room._id with cascading update and delete. friend_id has no
     * reference to the friend table.
     */
    @Override
    public String createSql() {
        return new StringBuilder("")
            .append("CREATE TABLE ").append(TABLE_NAME).append("(")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT")
                .append(",").append(COL_NAME_CHAT_ROOM_ID)
                    .append(" INTEGER NOT NULL REFERENCES ")
                    .append(ChatRoomTable.TABLE_NAME).append("(").append("_id").append(")")
                    .append(" ON UPDATE CASCADE ON DELETE CASCADE")
                .append(",").append(COL_NAME_FRIEND_ID).append(" INTEGER NOT NULL")
            .append(");")
            .toString();
    }

}
