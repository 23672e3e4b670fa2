/*
 * Defines the chat_room schema: the column names shared by ChatRoomDao and ChatRoomVo, the
 * NOT_RECV_DATE marker, and the CREATE TABLE statement supplied through DbTable.
 */
package app.chat.message;

public class ChatRoomTable implements DbTable {
    public static final String TABLE_NAME = "chat_room";
    /**
     * These columns hold a copy of one representative friend's details. ChatRoomDao refreshes them
     * from the friend table instead of joining on every read, although getRoomList does join.
     */
    public static final String
        COL_NAME_FRIEND_ID = "rm_f_id",
        COL_NAME_FRIEND_NAME = "rm_f_name",
        COL_NAME_FRIEND_IMAGE_URL = "rm_f_image_url",
        COL_NAME_FRIEND_IMAGE_PATH = "rm_f_image_path";
    public static final String
        COL_NAME_LAST_MESSAGE_ID = "rm_msg_id", // message._id
        COL_NAME_TEXT_MESSAGE = "rm_text_message";
    public static final String
        COL_NAME_LAST_RECV_DATE = "rm_recv_date";
    public static final String
        COL_NAME_NEW_MESSAGE_COUNT = "new_msg_count";
    public static final String
        COL_NAME_SERVER_ID = "server_id";
    public static final String
        COL_NAME_CREATE_TIME = "create_time",
        COL_NAME_UPDATE_TIME = "update_time";
    
    /**
     * Marks a room that has no received message yet. It is the column default, getRoomList hides
     * rooms that still carry it, and updateLastMessage always replaces it.
     */
    public static final long NOT_RECV_DATE = -1;

    @Override
    public String tableName() {
        return TABLE_NAME;
    }

    /**
     * With AUTOINCREMENT, SQLite does not reuse the ids of deleted rooms, so an old chat_room_user
     * link or a stored room id never points to a different, later room.
     */
    @Override
    public String createSql() {
        return new StringBuilder("")
            .append("CREATE TABLE ").append(TABLE_NAME).append("(")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT")
                .append(",").append(COL_NAME_FRIEND_ID).append(" INTEGER")
                .append(",").append(COL_NAME_FRIEND_NAME).append(" TEXT NOT NULL DEFAULT ''")
                .append(",").append(COL_NAME_FRIEND_IMAGE_URL).append(" TEXT NOT NULL DEFAULT ''")
                .append(",").append(COL_NAME_FRIEND_IMAGE_PATH).append(" TEXT NOT NULL DEFAULT ''")
                .append(",").append(COL_NAME_LAST_MESSAGE_ID).append(" INTEGER")
                .append(",").append(COL_NAME_TEXT_MESSAGE).append(" TEXT")
                .append(",").append(COL_NAME_LAST_RECV_DATE).append(" INTEGER NOT NULL")
                    .append(" DEFAULT ").append(NOT_RECV_DATE)
                .append(",").append(COL_NAME_NEW_MESSAGE_COUNT).append(" INTEGER")
                .append(",").append(COL_NAME_SERVER_ID).append(" INTEGER NOT NULL")
                    .append(" DEFAULT ").append(-1L)
                .append(",").append(COL_NAME_CREATE_TIME).append(" INTEGER DEFAULT NULL")
                    .append(" DEFAULT ").append(-1L)
                .append(",").append(COL_NAME_UPDATE_TIME).append(" INTEGER DEFAULT NULL")
                    .append(" DEFAULT ").append(-1L)
            .append(");")
            .toString();
    }

}
