/*
 * Reads and writes friend rows, using the friend's server id as the _id key, on top of BaseDao's
 * generic helpers. friendToValues always writes is_new as READ; insertFriend raises it to
 * NEW_FRIEND for type 1, and markNewFriendsRead and updateBlockByIds set it back.
 * getGroupedFriends builds one filtered query and runs it once for each character from
 * StringUtils.getJamoChars to produce ItemGroup sections. Other methods look up friends through
 * chat_room_user, count rows by flag, or delete a friend together with its profile image folder.
 */
package app.chat.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.common.InputSanitizer;
import app.geometry.ItemGroup;
import app.util.FileUtils;
import app.util.StringUtils;

public class FriendDao extends BaseDao {

    @Override
    protected String tableName() {
        return FriendTable.TABLE_NAME;
    }

    @Override
    protected ContentValues toValues(Object friend) {
        return friendToValues((Friend) friend);
    }

    /**
     * serverId comes from _id. When a row has a nickname but an empty choseong value, the name is
     * passed back through setNickName. The database row itself is not changed here.
     */
    @Override
    protected Friend toEntity(Cursor cursor) {
        Friend friend = new Friend();
        friend.serverId = cursor.getLong(cursor.getColumnIndex("_id"));
        friend.setType(cursor.getInt(cursor.getColumnIndex(FriendTable.COL_NAME_FRIEND_TYPE)));
        friend.hidden = intToBool(cursor.getInt(cursor.getColumnIndex(FriendTable.COL_NAME_IS_BLOCK)));
        friend.nickName = cursor.getString(cursor.getColumnIndex(FriendTable.COL_NAME_NICK_NAME));
        friend.nickNameChoseong = cursor.getString(cursor.getColumnIndex(FriendTable.COL_NAME_NICK_NAME_CHOSEONG));
        friend.nickNameChoseongIndex = cursor.getString(cursor.getColumnIndex(FriendTable.COL_NAME_NICK_NAME_CHOSEONG_INDEX));
        if (TextUtils.isEmpty(friend.nickName) == false
                && TextUtils.isEmpty(friend.nickNameChoseong))
            friend.setNickName(friend.nickName);
        friend.profileImageUrl = cursor.getString(cursor.getColumnIndex(FriendTable.COL_NAME_PROFILE_IMAGE_URL));
        friend.profileImagePath = cursor.getString(cursor.getColumnIndex(FriendTable.COL_NAME_PROFILE_IMAGE_PATH));
        // memo is stored in the phone column, and friendToValues writes it back there.
        friend.memo = cursor.getString(cursor.getColumnIndex(FriendTable.COL_NAME_PHONE));
        friend.updateDate = cursor.getLong(cursor.getColumnIndex(FriendTable.COL_NAME_UPDATE_DATE));
        friend.relationshipDate = cursor.getLong(cursor.getColumnIndex(FriendTable.COL_NAME_RELATIONSHIP_DATE));

        return friend;
    }

    @Override
    protected Friend defaultEntity() {
        return null;
    }

    /**
     * _id is written explicitly, so inserts keep the server id as the key. is_new is always
     * written as READ here, which means any write built from these values clears the new mark
     * unless the caller overrides it.
     */
    protected ContentValues friendToValues(Friend friend) {
        ContentValues v = new ContentValues();
        v.put("_id", friend.serverId);
        v.put(FriendTable.COL_NAME_FRIEND_TYPE, friend.type);
        v.put(FriendTable.COL_NAME_IS_BLOCK, boolToInt(friend.hidden));
        v.put(FriendTable.COL_NAME_NICK_NAME, friend.nickName);
        v.put(FriendTable.COL_NAME_NICK_NAME_CHOSEONG, friend.nickNameChoseong);
        v.put(FriendTable.COL_NAME_NICK_NAME_CHOSEONG_INDEX, friend.nickNameChoseongIndex);
        v.put(FriendTable.COL_NAME_PROFILE_IMAGE_URL, friend.profileImageUrl);
        v.put(FriendTable.COL_NAME_PROFILE_IMAGE_PATH, friend.profileImagePath);
        v.put(FriendTable.COL_NAME_PHONE, friend.memo);
        v.put(FriendTable.COL_NAME_UPDATE_DATE, friend.updateDate);
        v.put(FriendTable.COL_NAME_RELATIONSHIP_DATE, friend.relationshipDate);
        v.put(FriendTable.COL_NAME_IS_NEW, 0);
        return v;
    }

    public Friend getFriendById(long friendId) {
        return (Friend) findByLong("_id", friendId);
    }

    public boolean hasFriend(long friendId) {
        return countWhere("_id" + "=" + friendId) > 0;
    }

    /**
     * Only type 1 friends are inserted with the NEW_FRIEND mark; all other types keep READ. The
     * method returns true when the insert yields a positive row id.
     */
    public boolean insertFriend(Friend friend) {
        if (isDatabaseUnavailable())
            return false;
        ContentValues v = friendToValues(friend);
        if (friend.type == 1)
            v.put(FriendTable.COL_NAME_IS_NEW, FriendTable.NEW_FRIEND);
        return database.insert(tableName(), v) > 0;
    }

    public boolean updateFriend(Friend friend) {
        if (isDatabaseUnavailable())
            return false;
        return updateEntityByLong(
                "_id", friend.getServerId(), friend);
    }

    /**
     * Changing the block state also clears the new mark of every listed friend. idsSql is placed
     * inside IN (...) as given.
     */
    public boolean updateBlockByIds(String idsSql, boolean isBlock) {
        if (isDatabaseUnavailable())
            return false;
        ContentValues v = new ContentValues();
        v.put(FriendTable.COL_NAME_IS_NEW, FriendTable.READ);
        
        v.put(FriendTable.COL_NAME_IS_BLOCK, isBlock);
        String qry = "_id" + " IN (" + idsSql + ")";
        return 0 < database.update(tableName(), v, qry, null);
    }

    /**
     * Clears the new mark only on type 1 rows, matching the rows that insertFriend marked.
     */
    public boolean markNewFriendsRead() {
        if (isDatabaseUnavailable())
            return false;
        String tableName = tableName();
        String sql = "UPDATE " + tableName 
                + " SET " + FriendTable.COL_NAME_IS_NEW
                + "=" + FriendTable.READ
                + " WHERE " + FriendTable.COL_NAME_IS_NEW + "=" + FriendTable.NEW_FRIEND
                + " AND " + FriendTable.COL_NAME_FRIEND_TYPE + "=" + 1;
        database.execSql(sql);
        return true;
    }

    /**
     * Builds one WHERE clause and runs it once per index character. Example: types {1,2}, isBlock
     * false and search "ab" give "nick_name_choseong_index=? AND is_block=0 AND (type=1 OR type=2)
     * AND (nick_name like ? OR nick_name_choseong like ?)", with arguments {char, "%ab%", "%" +
     * sanitized + "%"}. When friendTypes is null or empty, no type filter is added. Characters
     * with no matching rows produce no group.
     */
    public List getGroupedFriends(int[] friendTypes, boolean isBlock, String searchTerm) {
        List groupedFriends = new ArrayList();
        if(isDatabaseUnavailable()) return groupedFriends;
        
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(FriendTable.COL_NAME_NICK_NAME_CHOSEONG_INDEX).append("=?");
        queryBuilder.append(" AND ").append(FriendTable.COL_NAME_IS_BLOCK)
            .append("=").append(boolToInt(isBlock));
        if (friendTypes != null && friendTypes.length > 0) {
            queryBuilder.append(" AND (");
            for (int i = 0; i < friendTypes.length; i++) {
                queryBuilder.append(FriendTable.COL_NAME_FRIEND_TYPE).append("=").append(friendTypes[i]);
                if (i + 1 < friendTypes.length) {
                    queryBuilder.append(" OR ");
                }
            }
            queryBuilder.append(")");
        }
        // Search patterns are passed as bound arguments after the index argument
        String[] searchArgs = null;
        if (TextUtils.isEmpty(searchTerm) == false) {
            String choseongTerm 
                = InputSanitizer.INSTANCE.removeUnsafeChars(searchTerm);
            queryBuilder.append(" AND (");
            queryBuilder.append(FriendTable.COL_NAME_NICK_NAME)
                .append(" like ?");
            queryBuilder.append(" OR ");
            queryBuilder.append(FriendTable.COL_NAME_NICK_NAME_CHOSEONG)
                .append(" like ?)");
            // The nickname pattern uses the search term as typed; only the choseong pattern uses
            // the sanitized term. The order of the pattern arguments must follow the order of the
            // placeholders.
            searchArgs = new String[] {"%" + searchTerm + "%", "%" + choseongTerm + "%"};
        }

        char[] jamoChars = StringUtils.INSTANCE.getJamoChars();
        int jamoCount = jamoChars.length;
        for (int i = 0; i < jamoCount; i++) {
            String choseong = jamoChars[i] + "";
            // The index character always comes first because its placeholder comes first in the
            // clause.
            String[] args = searchArgs == null
                ? new String[] {choseong}
                : new String[] {choseong, searchArgs[0], searchArgs[1]};
            ArrayList lst = (ArrayList) findAllWhere(
                queryBuilder.toString(), args,
                FriendTable.COL_NAME_NICK_NAME + " ASC");
            if (lst.size() == 0)
                continue;
            // The group title is the index character upper-cased in the default locale, and its
            // friends are sorted by nickname.
            groupedFriends.add(
                new ItemGroup(args[0].toUpperCase(Locale.getDefault()), lst));
        }
        return groupedFriends;
    }

    /**
     * Returns "" when no friend has this id or the database is unavailable.
     */
    public String getNickName(long friendId) {
        if(isDatabaseUnavailable())
            return "";
        String sql = "SELECT "
                + FriendTable.COL_NAME_NICK_NAME
                + " FROM " 
                + FriendTable.TABLE_NAME
                + " WHERE " 
                + "_id"
                + "=" 
                + friendId;
        String nickName = "";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                nickName = cursor.getString(cursor.getColumnIndex(FriendTable.COL_NAME_NICK_NAME));
            }
            cursor.close();
        }
        return nickName;
    }

    /**
     * types must not be null, because its length is read first. An empty array drops the type
     * filter. Example: {1,2}, false, 1 gives "(type=1 OR type=2) AND is_block=0" sorted ascending;
     * any order other than 1 sorts descending.
     */
    public List getFriendsByTypes(int[] types, boolean isBlock, int order) {
        StringBuilder qryBuffer = new StringBuilder();
        if (types.length > 0) {
            qryBuffer.append("(");
            for (int i = 0; i < types.length; i++) {
                qryBuffer.append(FriendTable.COL_NAME_FRIEND_TYPE).append("=").append(types[i]);
                if (i < types.length - 1){
                    qryBuffer.append(" OR ");
                }
            }
            qryBuffer.append(") AND ");
        }
        qryBuffer.append(FriendTable.COL_NAME_IS_BLOCK)
            .append("=")
            .append(boolToInt(isBlock));

        return findAllWhere(
            qryBuffer.toString(), null,
            FriendTable.COL_NAME_NICK_NAME + " "
                + (order == 1 ? "ASC" : "DESC"));
    }

    /**
     * Returns null, not an empty list, when the database is unavailable, so callers must check for
     * it. Only unblocked type 1 rows still marked NEW_FRIEND are returned.
     */
    public List getNewFriends() {
        if(isDatabaseUnavailable()) return null;
        List friends = new ArrayList();
        String tableName = tableName();
        String qry = "SELECT * FROM " + tableName
                + " WHERE " 
                + FriendTable.COL_NAME_IS_NEW + "=" + FriendTable.NEW_FRIEND
                + " AND "
                + FriendTable.COL_NAME_FRIEND_TYPE + "=" + 1
                + " AND "
                + FriendTable.COL_NAME_IS_BLOCK + "=0";
        Cursor cursor = database.rawQuery(qry, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    friends.add(toEntity(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return friends;
    }

    /**
     * The own profile is the row whose type is 0. ChatRoomDao.getRoomList reads its serverId and
     * nickName directly.
     */
    public Friend getMyProfile() {
        return (Friend) findByInt(FriendTable.COL_NAME_FRIEND_TYPE, 0);
    }

    /**
     * Returns the unblocked friends linked to the room in chat_room_user. Blocked members are left
     * out, so the list can be shorter than ChatRoomDao.getFriendIdsInRoom.
     */
    public List getFriendsInRoom(long roomId) {
        List friends = new ArrayList();
        if (isDatabaseUnavailable())
            return friends;

        String roomIdsPart = 
            "SELECT " + ChatRoomUserTable.COL_NAME_FRIEND_ID
                + " FROM " + ChatRoomUserTable.TABLE_NAME
                + " WHERE " + ChatRoomUserTable.COL_NAME_CHAT_ROOM_ID + "=" + roomId;
        String sql = 
            "SELECT * FROM " + FriendTable.TABLE_NAME
                + " WHERE " + FriendTable.COL_NAME_IS_BLOCK + "=0"
                + " AND " + "_id" + " IN (" + roomIdsPart + ")";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    friends.add(toEntity(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return friends;
    }

    /**
     * Empties every stored profile image path. It returns false when the table has no rows or the
     * database is unavailable.
     */
    public boolean clearProfileImagePaths() {
        if (isDatabaseUnavailable())
            return false;
        ContentValues v = new ContentValues();
        v.put(FriendTable.COL_NAME_PROFILE_IMAGE_PATH, "");
        return 0 < database.update(tableName(), v, null, null);
    }

    /**
     * Counts blocked rows of types 1 and 2 only; other types are ignored even when blocked.
     */
    public int countBlockedFriends() {
        if(isDatabaseUnavailable()) return 0;
        
        String query = FriendTable.COL_NAME_IS_BLOCK + "=" 
            + FriendTable.IS_BLOCKED + " AND (" + FriendTable.COL_NAME_FRIEND_TYPE 
            + "=" + 1 + " OR " + FriendTable.COL_NAME_FRIEND_TYPE 
            + "=" + 2 + ")";
        return countWhere(query);
    }

    public int countNewFriends() {
        if(isDatabaseUnavailable()) return 0;
        
        String query = FriendTable.COL_NAME_IS_NEW + "=" + FriendTable.NEW_FRIEND 
            + " AND " + FriendTable.COL_NAME_FRIEND_TYPE + "=" + 1;
        return countWhere(query);
    }

    public int countByTypeAndBlock(int type, boolean isBlocked) {
        if(isDatabaseUnavailable()) return 0;
        
        String query = FriendTable.COL_NAME_FRIEND_TYPE + "=" + type + " AND " 
            + FriendTable.COL_NAME_IS_BLOCK + "=" + boolToInt(isBlocked);
        return countWhere(query);
    }

    /**
     * Joins the nicknames of the listed ids in ascending order with ", ". The separator is skipped
     * after the last row by comparing against getCount. Example: names "x" and "y" give "x, y".
     * Ids with no row are simply absent from the result.
     */
    public String getNickNamesByIds(String idsSql) {
        if(isDatabaseUnavailable())
            return "";
        String tableName = tableName();
        StringBuilder names = new StringBuilder();
        String sql = "SELECT " 
                + FriendTable.COL_NAME_NICK_NAME
                + " FROM " 
                + tableName
                + " WHERE " 
                + "_id"
                + " IN" + " (" 
                + idsSql
                + ")"
                + " ORDER BY " 
                + FriendTable.COL_NAME_NICK_NAME
                + " ASC";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if(cursor.moveToFirst()){
                int totalCount = cursor.getCount();
                int idx = 0;
                do{
                    names.append(cursor.getString(
                            cursor.getColumnIndex(FriendTable.COL_NAME_NICK_NAME)));
                    if(idx != (totalCount-1))
                        names.append(", ");
                    ++idx;
                }while(cursor.moveToNext());
            }
            cursor.close();
        }
        return names.toString();
    }

    /**
     * The friend is loaded before deletion so that its profile image path is still known. The
     * folder is removed only after the row is deleted. The method returns false when no friend has
     * this id.
     */
    public boolean deleteFriend(long id) {
        if(isDatabaseUnavailable()) return false;
        Friend friend = getFriendById(id);
        boolean isDeleted = false;
        String profileImageFolder = null;
        if(null != friend){
            profileImageFolder = friend.getProfileImagePath();
            isDeleted = deleteByLong("_id", id);
            if(isDeleted){
                FileUtils fileUtils = FileUtils.INSTANCE;
                fileUtils.deleteTree(profileImageFolder);
            }
        }
        return isDeleted;
    }
}
