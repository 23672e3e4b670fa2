/*
 * Defines the friend table schema: the column names used by FriendDao, the integer values stored
 * in the block and new-friend columns, and the CREATE TABLE statement.
 */
package app.chat.message;

public class FriendTable implements DbTable {
    public static final String TABLE_NAME ="friend";
    public static final String
        COL_NAME_FRIEND_TYPE ="type";
    public static final String
        COL_NAME_IS_BLOCK ="is_block";
    public static final String
        COL_NAME_NICK_NAME ="nick_name",
        COL_NAME_NICK_NAME_CHOSEONG ="nick_name_choseong",
        COL_NAME_NICK_NAME_CHOSEONG_INDEX ="nick_name_choseong_index";
    public static final String
        COL_NAME_PROFILE_IMAGE_URL ="profile_image_url",
        COL_NAME_PROFILE_IMAGE_PATH ="profile_image_path";
    public static final String
        COL_NAME_PHONE ="phone",
        COL_NAME_UPDATE_DATE ="update_date",
        COL_NAME_RELATIONSHIP_DATE ="relationship_date";
    public static final String    
        COL_NAME_IS_NEW = "is_new";
   
    /**
     * Values stored in is_block. FriendDao converts booleans to and from these values, and
     * NOT_BLOCKED is the column default.
     */
    public static final int
        IS_BLOCKED=1,
        NOT_BLOCKED=0;
    /**
     * Values stored in is_new. The column defaults to READ, so a row inserted without is_new
     * counts as already seen.
     */
    public static final int
        READ=0,
        NEW_FRIEND=1;
    
    @Override
    public String tableName(){
        return TABLE_NAME;
    }

    /**
     * _id has no AUTOINCREMENT because FriendDao supplies the server id as the key. The nickname
     * and choseong columns are NOT NULL, so a row missing any of them is rejected by SQLite.
     */
    @Override
    public String createSql(){
        return new StringBuilder("")
            .append("CREATE TABLE ").append(TABLE_NAME).append("(")
                .append("_id").append(" INTEGER PRIMARY KEY")
                .append(",").append(COL_NAME_FRIEND_TYPE).append(" INTEGER NOT NULL")
                .append(",").append(COL_NAME_IS_BLOCK).append(" INTEGER")
                    .append(" DEFAULT ").append(NOT_BLOCKED)
                .append(",").append(COL_NAME_NICK_NAME).append(" TEXT NOT NULL")
                .append(",").append(COL_NAME_NICK_NAME_CHOSEONG).append(" TEXT NOT NULL")
                .append(",").append(COL_NAME_NICK_NAME_CHOSEONG_INDEX).append(" TEXT NOT NULL")
                .append(",").append(COL_NAME_PROFILE_IMAGE_URL).append(" TEXT")
                .append(",").append(COL_NAME_PROFILE_IMAGE_PATH).append(" TEXT")
                .append(",").append(COL_NAME_PHONE).append(" TEXT")
                .append(",").append(COL_NAME_UPDATE_DATE).append(" INTEGER NOT NULL")
                .append(",").append(COL_NAME_RELATIONSHIP_DATE).append(" INTEGER NOT NULL")
                .append(",").append(COL_NAME_IS_NEW).append(" INTEGER")
                    .append(" DEFAULT ").append(READ)
            .append(");")
            .toString();
    }
}
