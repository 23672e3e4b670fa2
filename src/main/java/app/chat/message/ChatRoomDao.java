/*
 * Stores chat rooms in the chat_room table and their member links in chat_room_user, on top of
 * BaseDao's generic row mapping. findOrCreateRoom finds a friend's room through the link table. If
 * there is none, it inserts a room row and then its link row, and it deletes the room again when
 * the link insert fails. Several methods splice caller-built id strings (roomIdsSql, friendIdsSql)
 * straight into IN clauses, so those strings must be comma-separated ids or a subquery. Each room
 * row keeps copies of one representative friend's name and images and of its latest message.
 * refreshRoomFriends, updateRoomFriend, updateLastMessage and updateRoomMessageInfo keep those
 * copies in step with the friend and message tables.
 */
package app.chat.message;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomDao extends BaseDao {

	@Override
	protected String tableName() {
		return ChatRoomTable.TABLE_NAME;
	}

	@Override
	protected ContentValues toValues(Object chatRoom) {
		return roomToValues((ChatRoomVo) chatRoom);
	}

	/**
	 * Reads every column by name, so the column order of the query does not matter. The transient
	 * fields displayName, msgType, msgTypeSubId and textMessage are not read here and keep their
	 * defaults; only getRoomList fills them.
	 */
	@Override
	protected ChatRoomVo toEntity(Cursor cursor) {
		ChatRoomVo room = new ChatRoomVo();
		room.roomId = (cursor.getInt(cursor
				.getColumnIndex("_id")));
		room.friendId = (cursor.getLong(cursor
				.getColumnIndex(ChatRoomTable.COL_NAME_FRIEND_ID)));
		room.friendName = (cursor.getString(cursor
				.getColumnIndex(ChatRoomTable.COL_NAME_FRIEND_NAME)));
		room.friendImageUrl = (cursor
				.getString(cursor
						.getColumnIndex(ChatRoomTable.COL_NAME_FRIEND_IMAGE_URL)));
		room.friendImagePath = (cursor
				.getString(cursor
						.getColumnIndex(ChatRoomTable.COL_NAME_FRIEND_IMAGE_PATH)));
		room.lastMsgId = (cursor.getLong(cursor
				.getColumnIndex(ChatRoomTable.COL_NAME_LAST_MESSAGE_ID)));
		room.lastRecvDate = (cursor.getLong(cursor
				.getColumnIndex(ChatRoomTable.COL_NAME_LAST_RECV_DATE)));
		room.newMsgCount = (cursor.getInt(cursor
				.getColumnIndex(ChatRoomTable.COL_NAME_NEW_MESSAGE_COUNT)));
		room.serverId = (cursor.getLong(cursor
				.getColumnIndex(ChatRoomTable.COL_NAME_SERVER_ID)));
		room.createTime = (cursor.getLong(cursor
				.getColumnIndex(ChatRoomTable.COL_NAME_CREATE_TIME)));
		room.updateTime = (cursor.getLong(cursor
				.getColumnIndex(ChatRoomTable.COL_NAME_UPDATE_TIME)));
		return room;
	}

	@Override
	protected ChatRoomVo defaultEntity() {
		return null;
	}

	/**
	 * Returns the chat_room_id of the first link row for this friend. It returns 0 when there is
	 * no link or the database is unavailable, and findOrCreateRoom takes 0 to mean "create a
	 * room". There is no ORDER BY, so if the friend is linked to several rooms, which room is
	 * returned is not fixed.
	 */
	protected int getRoomIdByFriend(long friendId) {
		if (isDatabaseUnavailable())
			return 0;

		int roomId = 0;
		String friendIdString = Long.toString(friendId);
		String sql = "SELECT " + ChatRoomUserTable.COL_NAME_CHAT_ROOM_ID
				+ " FROM " + ChatRoomUserTable.TABLE_NAME + " WHERE " 
				+ ChatRoomUserTable.COL_NAME_FRIEND_ID + "=" + friendIdString;
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				roomId = cursor.getInt(cursor
						.getColumnIndex(ChatRoomUserTable.COL_NAME_CHAT_ROOM_ID));
			}
			cursor.close();
		}

		return roomId;
	}

	/**
	 * The given list is compared against chat_room_user.friend_id. The inner query collects rooms
	 * that have at least one member outside the list. Every other room is deleted, including rooms
	 * with no link rows. Example: room 5 has members 7 and 9. With list "7,9" no member is outside
	 * the list, so room 5 is deleted; with list "7" member 9 is outside, so room 5 is kept. The
	 * method returns true whether or not any row was removed.
	 */
	public boolean deleteRoomsExcept(String roomIdsSql) {
		if (isDatabaseUnavailable())
			return false;
		String roomIdsNotInUserSql = "SELECT DISTINCT "
				+ ChatRoomUserTable.COL_NAME_CHAT_ROOM_ID + " FROM "
				+ ChatRoomUserTable.TABLE_NAME + " WHERE "
				+ ChatRoomUserTable.COL_NAME_FRIEND_ID + " NOT IN ("
				+ roomIdsSql + ")";
		String deleteSql = "DELETE FROM " + ChatRoomTable.TABLE_NAME + " WHERE "
				+ "_id" + " NOT IN (" + roomIdsNotInUserSql
				+ ")";
		database.execSql(deleteSql);
		return true;
	}

	/**
	 * Returns the existing room, a newly inserted one, or null when either insert fails. The room
	 * is keyed on friend.serverId, which is the friend's _id in the friend table.
	 */
	public ChatRoomVo findOrCreateRoom(Friend friend) {
		ChatRoomVo entity;
		int roomId = getRoomIdByFriend(friend.serverId);
		if (roomId == 0) {
			entity = new ChatRoomVo(friend);
			long id = database.insert(tableName(), roomToValues(entity));
			if (id > 0) {
				// The row id returned by the insert becomes the room key, narrowed to int to match
				// roomId and the link column.
				entity.roomId = (int) id;
				id = database.insert(
						ChatRoomUserTable.TABLE_NAME,
						makeRoomUserValues(entity.roomId, friend.serverId));
				// When the link row cannot be written, the room row is removed so that no room is
				// left without members and getRoomIdByFriend stays consistent.
				if (id <= 0) {
					deleteByInt("_id", entity.roomId);
					entity = null;
				}
			} else
				entity = null;
		} else
			entity = (ChatRoomVo) findByInt("_id", roomId);
		return entity;
	}

	/**
	 * _id is left out so that SQLite assigns it on insert. Every other stored column is written
	 * from the object, so a new room gets lastRecvDate NOT_RECV_DATE and serverId -1 from
	 * ChatRoomVo's initial values rather than from the column defaults.
	 */
	protected ContentValues roomToValues(ChatRoomVo room) {
		ContentValues v = new ContentValues();
		v.put(ChatRoomTable.COL_NAME_FRIEND_ID, room.friendId);
		v.put(ChatRoomTable.COL_NAME_FRIEND_NAME, room.friendName);
		v.put(ChatRoomTable.COL_NAME_FRIEND_IMAGE_URL, room.friendImageUrl);
		v.put(ChatRoomTable.COL_NAME_FRIEND_IMAGE_PATH, room.friendImagePath);
		v.put(ChatRoomTable.COL_NAME_LAST_MESSAGE_ID, room.lastMsgId);
		v.put(ChatRoomTable.COL_NAME_LAST_RECV_DATE, room.lastRecvDate);
		v.put(ChatRoomTable.COL_NAME_NEW_MESSAGE_COUNT, room.newMsgCount);
		v.put(ChatRoomTable.COL_NAME_SERVER_ID, room.serverId);
		v.put(ChatRoomTable.COL_NAME_CREATE_TIME, room.createTime);
		v.put(ChatRoomTable.COL_NAME_UPDATE_TIME, room.updateTime);
		return v;
	}

	protected ContentValues makeRoomUserValues(int roomId, long friendId) {
		ContentValues v = new ContentValues();
		v.put(ChatRoomUserTable.COL_NAME_CHAT_ROOM_ID, roomId);
		v.put(ChatRoomUserTable.COL_NAME_FRIEND_ID, friendId);
		return v;
	}

	public boolean hasRoom(int id) {
		return countWhere("_id" + "=" + id) > 0;
	}

	/**
	 * Returns a raw List of Long friend ids for the room, in cursor order. The list is empty when
	 * there are no members or the database is unavailable.
	 */
	public List getFriendIdsInRoom(int roomId) {
		List ids = new ArrayList();
		if (isDatabaseUnavailable())
			return ids;

		Cursor cursor = database.rawQuery("SELECT "
				+ ChatRoomUserTable.COL_NAME_FRIEND_ID + " FROM "
				+ ChatRoomUserTable.TABLE_NAME + " WHERE "
				+ ChatRoomUserTable.COL_NAME_CHAT_ROOM_ID + "=" + roomId,
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ids.add(Long
							.valueOf(cursor.getLong(cursor
									.getColumnIndex(ChatRoomUserTable.COL_NAME_FRIEND_ID))));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return ids;
	}

	/**
	 * Returns the distinct room ids of all rooms that contain any of the given friends, as a
	 * comma-separated string that can be passed as roomIdsSql to the other methods. It returns ""
	 * when nothing matches or the database is unavailable.
	 */
	public String getRoomIdsForFriends(String friendIdsSql) {
		if (isDatabaseUnavailable())
			return "";

		String sql = "SELECT DISTINCT " + ChatRoomUserTable.COL_NAME_CHAT_ROOM_ID
				+ " FROM " + ChatRoomUserTable.TABLE_NAME + " WHERE "
				+ ChatRoomUserTable.COL_NAME_FRIEND_ID + " IN (" + friendIdsSql
				+ ")";
		StringBuilder roomIdBuffer = new StringBuilder();
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					roomIdBuffer.append(
							cursor.getInt(cursor
									.getColumnIndex(ChatRoomUserTable.COL_NAME_CHAT_ROOM_ID)))
							.append(",");
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// The loop leaves a trailing comma. For example, rooms 3 and 8 give "3,8," and this step
		// trims it to "3,8".
		if (roomIdBuffer.length() > 0) {
			int endPos = roomIdBuffer.length() - 1;
			if (roomIdBuffer.charAt(endPos) == ',')
				roomIdBuffer.deleteCharAt(endPos);
		}
		return roomIdBuffer.toString();
	}

	/**
	 * Lists rooms for display, newest first. The query joins each room to its representative
	 * friend (C.rm_f_id = F._id) and to its last message (C.rm_msg_id = M._id), and skips rooms
	 * still at NOT_RECV_DATE. Because these are inner joins, a room whose friend row or last
	 * message row is missing is left out.
	 */
	public List getRoomList() {
		// The own profile is loaded first so that each row can show the own nickname when the last
		// message was sent by this user.
		Friend myProfile = new FriendDao().getMyProfile();
		long myId = myProfile.serverId;
		String myName = myProfile.nickName;
		List rooms = new ArrayList();
		if (isDatabaseUnavailable())
			return rooms;

		String sql = "SELECT " + "C." + "_id" + "," + "F."
				+ "_id" + "," + "F."
				+ FriendTable.COL_NAME_NICK_NAME + "," + "F."
				+ FriendTable.COL_NAME_PROFILE_IMAGE_URL + "," + "F."
				+ FriendTable.COL_NAME_PROFILE_IMAGE_PATH + "," + "M."
				+ "_id" + "," + "M."
				+ "friend_id" + "," + "M."
				+ "msg_type" + "," + "M."
				+ "msg_type_sub_id" + "," + "M."
				+ "text_message" + "," + "M."
				+ "send_time" + "," + "C."
				+ ChatRoomTable.COL_NAME_NEW_MESSAGE_COUNT + " FROM "
				+ ChatRoomTable.TABLE_NAME + " AS " + "C" + ","
				+ FriendTable.TABLE_NAME + " AS " + "F" + ","
				+ "message" + " AS " + "M" + " WHERE " + "("
				+ "C." + ChatRoomTable.COL_NAME_LAST_RECV_DATE + "<>" + -1
				+ " AND " + "C." + ChatRoomTable.COL_NAME_FRIEND_ID + "="
				+ "F." + "_id" + " AND " + "C."
				+ ChatRoomTable.COL_NAME_LAST_MESSAGE_ID + "=" + "M."
				+ "_id" + ")" + " ORDER BY " + "C."
				+ ChatRoomTable.COL_NAME_LAST_RECV_DATE + " DESC";

		ChatRoomVo room;
		Cursor cursor = database.rawQuery(sql, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Columns are read by position, so this sequence must match the order of the
				// SELECT list above exactly; adding or moving a selected column shifts every later
				// read.
				int columnIndex = 0;
				do {
					columnIndex = 0;
					room = new ChatRoomVo();
					room.roomId = (cursor.getInt(columnIndex));
					columnIndex++;
					room.friendId = (cursor.getLong(columnIndex));
					columnIndex++;
					room.friendName = (cursor.getString(columnIndex));
					columnIndex++;
					room.friendImageUrl = (cursor.getString(columnIndex));
					columnIndex++;
					room.friendImagePath = (cursor.getString(columnIndex));
					columnIndex++;
					room.lastMsgId = (cursor.getLong(columnIndex));
					columnIndex++;
					// This is M.friend_id, the sender of the last message. If it equals the own
					// id, the row shows the own name; otherwise it shows the friend's name.
					long lastMsgSenderId = cursor.getLong(columnIndex);
					room.displayName = (lastMsgSenderId == myId ? myName : room.friendName);
					columnIndex++;
					room.msgType = cursor.getInt(columnIndex);
					columnIndex++;
					room.msgTypeSubId = cursor.getLong(columnIndex);
					columnIndex++;
					room.textMessage = cursor.getString(columnIndex);
					columnIndex++;
					// lastRecvDate is taken from M.send_time, not from the room's stored
					// rm_recv_date, so the displayed time is the message's own send time.
					room.lastRecvDate = (cursor.getLong(columnIndex));
					columnIndex++;
					room.newMsgCount = (cursor.getInt(columnIndex));
					columnIndex++;
					rooms.add(room);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return rooms;
	}

	public boolean refreshRoomFriends(String roomIdsSql, String friendIdsSql) {
		if (isDatabaseUnavailable())
			return false;

		// Rooms whose representative friend is in the given list get another member of the room instead
		String subQuery = "SELECT " + ChatRoomUserTable.COL_NAME_FRIEND_ID
				+ " FROM " + ChatRoomUserTable.TABLE_NAME + " WHERE "
				+ ChatRoomUserTable.TABLE_NAME + "."
				+ ChatRoomUserTable.COL_NAME_FRIEND_ID + " NOT IN ("
				+ friendIdsSql + ") AND " + ChatRoomTable.TABLE_NAME + "."
				+ "_id" + "=" + ChatRoomUserTable.TABLE_NAME
				+ "." + ChatRoomUserTable.COL_NAME_CHAT_ROOM_ID;
		// The update applies only to rooms that are in roomIdsSql, whose current representative is
		// in friendIdsSql, and that still have a member outside that list. Rooms whose members are
		// all in the list keep their old representative. GROUP BY on the room id reduces the
		// subquery to one row, and which remaining member it picks is not fixed.
		String sql = "UPDATE " + ChatRoomTable.TABLE_NAME + " SET "
				+ ChatRoomTable.COL_NAME_FRIEND_ID + "=" + "("
				+ subQuery
				+ " GROUP BY "+ ChatRoomUserTable.TABLE_NAME+ "." 
				+ ChatRoomUserTable.COL_NAME_CHAT_ROOM_ID
				+ ") " 
				+ "WHERE EXISTS (" 
				+ subQuery + ") AND " + ChatRoomTable.COL_NAME_FRIEND_ID
				+ " IN (" + friendIdsSql + ") AND " + "_id"
				+ " IN (" + roomIdsSql + ")";

		database.execSql(sql);
		// Copy name and images of the representative friend into the rooms
		String subQuery2 = " FROM " + FriendTable.TABLE_NAME + " WHERE "
				+ FriendTable.TABLE_NAME + "." + "_id" + "="
				+ ChatRoomTable.COL_NAME_FRIEND_ID;

		// This statement must run after the first one so that the copied name and images belong to
		// the newly chosen representative. It refreshes every room in roomIdsSql, changed or not.
		String sql2 = "UPDATE " + ChatRoomTable.TABLE_NAME + " SET "
				+ ChatRoomTable.COL_NAME_FRIEND_NAME + "=" + "("
				+ "SELECT " + FriendTable.COL_NAME_NICK_NAME + subQuery2 + ")"
				+ "," + ChatRoomTable.COL_NAME_FRIEND_IMAGE_URL + "=" + "("
				+ "SELECT " + FriendTable.COL_NAME_PROFILE_IMAGE_URL
				+ subQuery2 + ")" + "," + ChatRoomTable.COL_NAME_FRIEND_IMAGE_PATH
				+ "=" + "(" + "SELECT "
				+ FriendTable.COL_NAME_PROFILE_IMAGE_PATH + subQuery2 + ")"
				+ " WHERE " + "_id" + " IN (" + roomIdsSql
				+ ")";
		database.execSql(sql2);
		return true;
	}

	/**
	 * Overwrites the unread count of one room. It returns true only when a room with that id
	 * exists.
	 */
	public boolean updateNewMsgCount(long roomId, int newMsgCount) {
		ContentValues v = new ContentValues();
		v.put(ChatRoomTable.COL_NAME_NEW_MESSAGE_COUNT, newMsgCount);
		return database.update(tableName(), v, "_id" + "="
				+ roomId, null) > 0;
	}

	/**
	 * The last message is only ever moved forward. The row is updated when its stored date is
	 * NOT_RECV_DATE or older than the message's time. Example: with a stored value of 1000, a
	 * message at 900 leaves the row unchanged and returns false, while a message at 1200 replaces
	 * it.
	 */
	public boolean updateLastMessage(MessageVo message) {
		if (isDatabaseUnavailable())
			return false;

		ContentValues v = new ContentValues();
		v.put(ChatRoomTable.COL_NAME_LAST_MESSAGE_ID, message.getMessageId());

		v.put(ChatRoomTable.COL_NAME_LAST_RECV_DATE, message.getDateTime()
				.getTime());
		long recvDate = message.getDateTime().getTime();
		int roomId = message.getRoomId();
		String qry = "_id" + "=" + roomId;
		qry += " AND (" + ChatRoomTable.COL_NAME_LAST_RECV_DATE + "="
				+ ChatRoomTable.NOT_RECV_DATE + " OR "
				+ ChatRoomTable.COL_NAME_LAST_RECV_DATE + "<" + recvDate + ")";
		return 0 < database.update(tableName(), v, qry, null);
	}

	/**
	 * Recomputes room summaries from the message table for the rooms in roomIdsSql. The first
	 * statement sets the newest message id, ordered by send_time, and the count of messages whose
	 * sender differs from myId and whose is_check is 1. The second statement sets rm_recv_date to
	 * the newest send_time. EXISTS limits both statements to rooms that have at least one message,
	 * so rooms without messages keep their old values.
	 */
	public boolean updateRoomMessageInfo(long myId, String roomIdsSql) {
		if (isDatabaseUnavailable())
			return false;

		String subQuery = " FROM " + "message" + " WHERE "
				+ "message" + "."
				+ "room_id" + "=" + ChatRoomTable.TABLE_NAME
				+ "." + "_id";
		String sql = "UPDATE " + ChatRoomTable.TABLE_NAME + " SET "
				+ ChatRoomTable.COL_NAME_LAST_MESSAGE_ID + "=" + "("
				+ "SELECT " + "_id" + subQuery + " ORDER BY "+
				"message"+"." + "send_time"
				+ " DESC LIMIT 1"
				+ ")"
				+"," 
				+ ChatRoomTable.COL_NAME_NEW_MESSAGE_COUNT 
				+ "="
				+ "(" + "SELECT COUNT(" + "_id" + ")" +subQuery
				+ " AND " + "friend_id" +"<>"+myId
				+" AND "+"is_check"+"=1"+ ")"
				+ " WHERE EXISTS " + "(" 
				+ "SELECT " + "_id" + subQuery +")"
				+ " AND " + "_id" + " IN (" + roomIdsSql + ")";
		database.execSql(sql);
		sql = "UPDATE " + ChatRoomTable.TABLE_NAME + " SET "
				+ ChatRoomTable.COL_NAME_LAST_RECV_DATE + "=" + "("
				+ "SELECT " + "send_time"+subQuery + " ORDER BY "+
				"message"+"." + "send_time"
				+ " DESC LIMIT 1"
				+")"
				+" WHERE EXISTS " 
				+"(" + "SELECT " + "_id" + subQuery +")"
				+ " AND " + "_id" + " IN (" + roomIdsSql + ")";
		database.execSql(sql);
		return true;
	}

	/**
	 * Copies the friend's current name and images into every room whose representative is this
	 * friend. It returns false when no room has this friend as representative.
	 */
	public boolean updateRoomFriend(Friend f) {
		if (isDatabaseUnavailable())
			return false;

		ContentValues v = new ContentValues();
		v.put(ChatRoomTable.COL_NAME_FRIEND_NAME, f.getNickName());
		v.put(ChatRoomTable.COL_NAME_FRIEND_IMAGE_URL, f.getProfileImageUrl());
		v.put(ChatRoomTable.COL_NAME_FRIEND_IMAGE_PATH, f.getProfileImagePath());
		String qry = ChatRoomTable.COL_NAME_FRIEND_ID + "=" + f.getServerId();
		return 0 < database.update(tableName(), v, qry, null);
	}

	/**
	 * Empties the cached image path of every room, so ChatRoomVo.getFriendImagePath rebuilds it
	 * from the URL the next time it is read.
	 */
	public boolean clearRoomImagePaths() {
		if (isDatabaseUnavailable())
			return false;

		ContentValues v = new ContentValues();
		v.put(ChatRoomTable.COL_NAME_FRIEND_IMAGE_PATH, "");
		return 0 < database.update(tableName(), v, null, null);
	}

}
