/*
 * Reads and writes chat messages in the message table and their per-receiver rows in
 * message_receiver. It builds on BaseDao, which supplies the database handle and helpers such as
 * findFirst and countWhere. toEntity and toContentValues map MessageVo fields to columns. Each
 * public method first checks isDatabaseUnavailable; if it is unavailable, the method returns an
 * empty, false, zero, -1 or null result without querying. saveMessage chains the other steps:
 * insert the row, add receiver rows, then recount checked messages and refresh the chat room
 * through ChatRoomDao. Many methods take or return comma-separated id strings that go inside SQL
 * IN clauses.
 */
package app.chat.message;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.Logger2;
import app.core.UiHelper;
import auth.UserSession;
import kr.co.solrerio.android.solrerio.chat.MessageTypes;

public class MessageDao extends BaseDao {

    @Override
    protected String tableName() {
        return "message";
    }

    @Override
    protected MessageVo defaultEntity() {
        return null;
    }

    @Override
    protected MessageVo toEntity(Cursor cursor) {
        // Column names differ from field names. msg_id fills dateMillis, friend_id fills userId,
        // check_count fills listSize, is_check fills loaded and res_state fills sendStatus.
        // send_date and send_time hold epoch milliseconds and are rebuilt into Date objects.
        MessageVo messageVo = new MessageVo();
        messageVo.messageId = cursor.getLong(cursor.getColumnIndex("_id"));
        messageVo.roomId = cursor.getInt(cursor.getColumnIndex("room_id"));
        messageVo.userId = cursor.getLong(cursor.getColumnIndex("friend_id"));
        messageVo.dateMillis = cursor.getLong(cursor.getColumnIndex("msg_id"));
        messageVo.msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
        messageVo.msgTypeSubId = cursor.getLong(cursor.getColumnIndex("msg_type_sub_id"));
        messageVo.extraText = cursor.getString(cursor.getColumnIndex("text_message"));
        messageVo.dayDate = new Date(cursor.getLong(cursor.getColumnIndex("send_date")));
        messageVo.dateTime = new Date(cursor.getLong(cursor.getColumnIndex("send_time")));
        messageVo.listSize = cursor.getInt(cursor.getColumnIndex("check_count"));
        messageVo.loaded = intToBool(cursor.getInt(cursor.getColumnIndex("is_check")));
        messageVo.sendStatus = cursor.getInt(cursor.getColumnIndex("res_state"));
        return messageVo;
    }

    @Override
    protected ContentValues toValues(Object input) {
        return toContentValues((MessageVo) input);
    }

    /**
     * _id is left out so the database assigns it on insert. A null dayDate or dateTime is stored
     * as the current time, since send_date and send_time are declared NOT NULL.
     */
    protected ContentValues toContentValues(MessageVo messageVo) {
        ContentValues values = new ContentValues();

        values.put("room_id", messageVo.roomId);
        values.put("friend_id", messageVo.userId);
        values.put("msg_id", messageVo.dateMillis);
        values.put("msg_type", messageVo.msgType);
        values.put("msg_type_sub_id", messageVo.msgTypeSubId);
        values.put("text_message", messageVo.extraText);
        Date d = messageVo.dayDate;
        if (d == null) {
            d = new Date();
        }
        values.put("send_date", d.getTime());
        d = messageVo.dateTime;
        if (d == null) {
            d = new Date();
        }
        values.put("send_time", d.getTime());
        values.put("check_count", messageVo.listSize);
        values.put("is_check", boolToInt(messageVo.loaded));
        values.put("res_state", messageVo.sendStatus);

        return values;
    }

    /**
     * Collects each distinct send_date of the room, used as both key and value. LongSparseArray
     * keeps its keys in ascending order, so the earliest date comes first.
     */
    public LongSparseArray getSendDates(int roomId) {
        LongSparseArray map = new LongSparseArray();
        if (isDatabaseUnavailable()) {
            return map;
        }

        final String q = Integer.toString(roomId);
        Cursor cursor = database.rawQuery("SELECT send_date FROM message WHERE room_id=" + q + " GROUP BY send_date", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long msgId = cursor.getLong(cursor.getColumnIndex("send_date"));
                    map.append(msgId, msgId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return map;
    }

    public MessageVo findLatestInRoom(long roomId) {
        if (isDatabaseUnavailable()) {
            return null;
        }

        // Orders by send_time descending, so findFirst returns the room's newest stored message.
        return (MessageVo) findFirst(null, "room_id=" + roomId, null, "send_time DESC");
    }

    public ArrayList findByIds(String sIds) {
        ArrayList list = new ArrayList();
        if (isDatabaseUnavailable()) {
            return list;
        }

        // sIds is placed as-is between the parentheses, so it must be a comma-separated list such
        // as "3,8".
        String where = "_id IN (" + sIds + ")";
        Cursor cursor = database.query(tableName(), null, where, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(toEntity(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * The return value reports only whether the message row was inserted. The follow-up steps run
     * only after that succeeds, and their results are not reported.
     */
    public boolean saveMessage(MessageVo msg, long myId) {
        if (isDatabaseUnavailable()) {
            return false;
        }

        boolean ret = insertMessage(msg);
        if (ret) {
            // For types 258 to 261 with at least one user, the first user's type 257 messages sent
            // up to now get msg_type_sub_id reset to 0.
            if (msg.getMsgType() == 258
                    || msg.getMsgType() == 259
                    || msg.getMsgType() == 260
                    || msg.getMsgType() == 261) {
                List<Long> users = msg.getUsers();
                if (!UiHelper.INSTANCE.isListEmpty(users)) {
                    resetSubIdBefore(users.get(0), new Date().getTime());
                }
            }

            // Receiver rows need msg.messageId, which insertMessage has just filled in.
            insertReceivers(msg, msg.getUsers());

            int count = countCheckedInRoom(msg.getRoomId(), myId);

            // If a message with a later send_time is already stored, that message becomes the
            // room's last message. This keeps one with an older send_time from replacing it.
            MessageVo latest = findLatestInRoom(msg.getRoomId());
            if (latest.getMessageId() != msg.getMessageId()) {
                msg = latest;
            }

            final ChatRoomDao chatRoomDao = new ChatRoomDao();
            chatRoomDao.updateNewMsgCount(msg.getRoomId(), count);
            chatRoomDao.updateLastMessage(msg);
        }

        return ret;
    }

    public boolean insertMessage(MessageVo message) {
        if (isDatabaseUnavailable()) {
            return false;
        }

        // On success the generated row id is written back into message.messageId. An id of 0 or
        // below counts as failure and leaves the field unchanged.
        long id = database.insert(tableName(), toContentValues(message));
        if (id > 0) {
            message.messageId = id;
            return true;
        }
        return false;
    }

    public String getMsgIdsCsv(int roomId, long myId) {
        if (isDatabaseUnavailable()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // Selects msg_id values of messages sent by myId in the room with res_state 1. Rows 5 and
        // 7 build "5,7,", which the trim below turns into "5,7"; no rows give "".
        final String query = "SELECT msg_id FROM " + tableName() + " WHERE room_id=" + roomId + " AND res_state=1 AND friend_id=" + myId;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("msg_id"));
                    sb.append(id);
                    sb.append(",");
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public long getMsgTypeSubId(long messageId) {
        if (isDatabaseUnavailable()) {
            return -1;
        }

        final String query = "SELECT msg_type_sub_id FROM " + tableName() + " WHERE _id=" + messageId;
        Logger2.debug("query:" + query);
        // -1 is returned when no row has that _id, which is also the column's default value.
        long subId = -1;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                subId = cursor.getLong(cursor.getColumnIndex("msg_type_sub_id"));
            }
            cursor.close();
        }
        return subId;
    }

    public boolean existsByFriendAndMsg(long friendId, long msgId) {
        if (isDatabaseUnavailable()) {
            return false;
        }

        String query = "friend_id=" + friendId + " AND msg_id=" + msgId;
        return countWhere(query) > 0;
    }

    public String getMessageIdsForReceivers(String csv) {
        if (isDatabaseUnavailable()) {
            return "";
        }

        // Distinct message ids that have a receiver row for any id in csv, joined with commas; the
        // trailing comma is removed below.
        String q = "SELECT DISTINCT message_id FROM message_receiver WHERE receiver_id IN (" + csv + ")";
        StringBuilder messageIds = new StringBuilder();

        Cursor cursor = database.rawQuery(q, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("message_id"));
                    messageIds.append(id);
                    messageIds.append(",");
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (messageIds.length() > 0 && messageIds.charAt(messageIds.length() - 1) == ',') {
            messageIds.deleteCharAt(messageIds.length() - 1);
        }

        return messageIds.toString();
    }

    public boolean deleteByReceivers(String ids) {
        if (isDatabaseUnavailable()) {
            return false;
        }

        String q = "receiver_id IN (" + ids + ")";
        return database.delete("message_receiver", q, null) > 0;
    }

    public int countCheckedFriends() {
        if (isDatabaseUnavailable()) {
            return 0;
        }

        FriendDao friendDao = new FriendDao();
        Friend myProfile = friendDao.getMyProfile();
        // Counts checked messages across all rooms whose sender is not the own profile returned by
        // FriendDao.getMyProfile.
        return countWhere("friend_id" + "<>" + myProfile.serverId + " AND " + "is_check" + "=1");
    }

    /**
     * Counts messages in a room with is_check=1 that were not sent by the given friend.
     */
    public int countCheckedInRoom(long roomId, long friendId) {
        if (isDatabaseUnavailable()) {
            return 0;
        }

        return countWhere("room_id=" + roomId + " AND " + "friend_id<>" + friendId + " AND " + "is_check=1");
    }

    public boolean insertReceivers(MessageVo msg, List receivers) {
        if (isDatabaseUnavailable()) {
            return false;
        }

        // Adds one message_receiver row per list element, each cast to Long and pointing at
        // msg.messageId. The method returns true whatever the individual inserts return.
        for (int i = 0; i < receivers.size(); i++) {
            ContentValues cv = new ContentValues();
            cv.put("message_id", msg.getMessageId());
            cv.put("receiver_id", (Long) receivers.get(i));
            database.insert("message_receiver", cv);
        }

        return true;
    }

    public boolean deleteByReceiverAndMessages(long receiverId, String ids) {
        if (isDatabaseUnavailable()) {
            return false;
        }

        String q = "receiver_id=" + receiverId + " AND message_id IN (" + ids + ")";
        return database.delete("message_receiver", q, null) > 0;
    }

    public List getFriendIdsInRoom(int roomId, long friendId) {
        List ids = new ArrayList();
        if (isDatabaseUnavailable()) {
            return ids;
        }

        // Distinct senders other than friendId that have messages with res_state 1 in the room.
        final String q = "SELECT friend_id FROM " + tableName() + " WHERE res_state=1 AND room_id=" + roomId + " AND friend_id<>" + friendId + " GROUP BY friend_id";
        Cursor cursor = database.rawQuery(q, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getLong(cursor.getColumnIndex("friend_id")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return ids;
    }

    public ArrayList findRoomMessages(int roomId, long sendDate) {
        ArrayList list = new ArrayList();
        if (isDatabaseUnavailable()) {
            return list;
        }

        final String q = Integer.toString(roomId);
        final String date = String.valueOf(sendDate);
        // Only rows whose send_date equals sendDate exactly match, oldest send_time first.
        String sql = "SELECT *  FROM message WHERE room_id=" + q + " AND send_date=" + date
                + " ORDER BY send_time ASC";

        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    MessageVo one = toEntity(cursor);
                    list.add(one);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    public boolean deleteByFriendIds(String ids) {
        if (isDatabaseUnavailable()) {
            return false;
        }

        // Removes messages by sender. message_receiver declares ON DELETE CASCADE on message_id,
        // so their receiver rows go with them.
        String q = "friend_id IN (" + ids + ")";
        return database.delete(tableName(), q, null) > 0;
    }

    public boolean setChecked(long messageId, boolean checked) {
        if (isDatabaseUnavailable()) {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put("is_check", checked ? 1 : 0);
        int r = database.update(tableName(), cv, "_id=" + messageId, null);
        return r > 0;
    }

    public String getPendingIdsCsv(long friendId, String messageIds) {
        if (isDatabaseUnavailable()) {
            return null;
        }

        // Returns local _id values, not msg_id values: messages from friendId whose msg_id is in
        // messageIds and whose check_count is above 0. The method returns null rather than "" when
        // the database is unavailable.
        final String query = "SELECT " + "_id"
                + " FROM " + tableName()
                + " WHERE " + "friend_id" + "=" + friendId + " AND " + "check_count" + ">" + "0" + " AND " + "msg_id" + " IN (" + messageIds + ")";
        StringBuilder sb = new StringBuilder();
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    sb.append(id);
                    sb.append(",");
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if (sb.length() > 0) {
            if (sb.charAt(sb.length() - 1) == ',') {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb.toString();
    }

    public boolean updateCheckCounts(String ids) {
        if (isDatabaseUnavailable()) {
            return false;
        }

        // Sets check_count of each listed _id to its current number of message_receiver rows. A
        // message with three receiver rows, one then removed by deleteByReceiverAndMessages, ends
        // with check_count 2.
        String sql = "UPDATE "
                + tableName()
                + " SET "
                + "check_count"
                + "=(SELECT COUNT(" + "message_receiver" + "." + "_id" + ") FROM "
                + "message_receiver"
                + " WHERE "
                + "message_receiver"
                + "."
                + "message_id" + "=" + tableName() + "." + "_id"
                + ") WHERE " + tableName() + "." + "_id" + " IN (" + ids + ")";
        database.execSql(sql);

        return true;
    }

    public boolean updateResStateByMsgIds(String ids, int resState) {
        if (isDatabaseUnavailable()) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("res_state", resState);
        String q = "msg_id IN (" + ids + ")";

        int r = database.update(tableName(), values, q, null);
        return r > 0;
    }

    public boolean clearRoomChecks(int roomId, long myId) {
        if (isDatabaseUnavailable()) {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put("is_check", 0);
        // Clears is_check on checked messages from other senders in the room. The room's
        // new_msg_count is reset to 0 only if at least one row changed.
        String e = "room_id=" + roomId + " AND friend_id<>" + myId + " AND is_check=1";
        int r = database.update(tableName(), cv, e, null);
        if (r > 0) {
            ContentValues v = new ContentValues();
            v.put("new_msg_count", 0);
            new ChatRoomDao().updateByInt("_id", roomId, v);
        }
        return r > 0;
    }

    public boolean resetSubIdBefore(long friendId, long sendTime) {
        if (isDatabaseUnavailable()) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("msg_type_sub_id", 0);
        StringBuilder sb = new StringBuilder();
        // Matches type 257 messages from friendId with send_time at or before sendTime.
        sb.append("friend_id").append("=").append(friendId).append(" AND ");
        sb.append("msg_type").append("=").append(257).append(" AND ");
        sb.append("send_time").append("<=").append(sendTime);

        Logger2.debug("query:" + sb.toString());
        int ret = database.update(tableName(), values, sb.toString(), null);
        return ret > 0;
    }

    public boolean clearPushQueuedChecks() {
        if (isDatabaseUnavailable()) {
            return false;
        }

        // is_check = 0 where _id IN () and friend_id=myId
        long myId = UserSession.getInstance().getMbNo();
        ContentValues values = new ContentValues();
        values.put("is_check", 0);
        String pushTypes = MessageTypes.INSTANCE.getTypeList();
        // getTypeList is appended directly after IN, so it must carry its own parentheses.
        // long_param of queue rows with try_count of at least 1 is compared with message _id.
        String s = "_id IN (SELECT long_param FROM " + "chat_push_queue" + " WHERE " + "type" + " IN " + pushTypes + " AND " + "try_count" + ">=1)"
                + " AND friend_id=" + myId;
        int r = database.update(tableName(), values, s, null);
        return r > 0;
    }

    public boolean markRoomResolved(int roomId, long myId) {
        if (isDatabaseUnavailable()) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("res_state", 1);
        // Sets res_state to 1 on checked messages from other senders, leaving rows already at
        // res_state 2 untouched.
        String query = "room_id=" + roomId + " AND friend_id<>" + myId + " AND is_check=1 AND res_state<>2";

        int r = database.update(tableName(), values, query, null);
        return r > 0;
    }
}
