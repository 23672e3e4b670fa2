/*
 * Verifies that DbManager upgrades a hand-built version 1 database to version 4 and creates a full
 * new one for another user. It also checks that chat push queue entries are found and expire. The
 * first test writes the old file at the path DbManager derives from the login id before anything
 * opens it, so the first AppInfo.load runs the upgrade. FriendsKit.reset clears the DbManager
 * singleton before each test, and closeInstance makes the next access open the next user's file.
 */
package app.chat.message

import android.database.sqlite.SQLiteDatabase
import app.friends.FriendsKit
import auth.UserSession
import java.io.File
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.StartSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDbHelperTest {
    @Before
    fun setUp() = FriendsKit.reset()

    /**
     * Reads column 0 of the first row as a long; the query must return a row.
     */
    private fun longAt(sql: String): Long = DbManager.getInstance().rawQuery(sql, null).use { it.moveToFirst(); it.getLong(0) }

    @Test
    fun upgradesAVersion1DatabaseAndCreatesANewOne() {
        // The session id must match the file name built from golfer1 below, so DbManager opens
        // this prepared file.
        StartSupport.storeSession("golfer1", "pass1234")
        // The schema of version 1: appinfo instead of app_property, no message types, no server ids.
        File(DbManager.getDbPath(DbManager.getDbFileName("golfer1"))).apply { parentFile!!.mkdirs() }.let { file ->
            SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
                listOf(
                    "CREATE TABLE appinfo(login_id TEXT, friends_activation INTEGER, friends_synch_date INTEGER)",
                    "INSERT INTO appinfo VALUES('golfer1', 1, 1234)",
                    "CREATE TABLE chat_room(_id INTEGER PRIMARY KEY AUTOINCREMENT, rm_f_id INTEGER, rm_f_name TEXT NOT NULL DEFAULT '', " +
                        "rm_f_image_url TEXT NOT NULL DEFAULT '', rm_f_image_path TEXT NOT NULL DEFAULT '', rm_msg_id INTEGER, " +
                        "rm_text_message TEXT, rm_recv_date INTEGER NOT NULL DEFAULT -1, new_msg_count INTEGER)",
                    "INSERT INTO chat_room(rm_f_id, rm_text_message) VALUES(1002, 'hi')",
                    "CREATE TABLE message(_id INTEGER PRIMARY KEY AUTOINCREMENT, room_id INTEGER NOT NULL, friend_id INTEGER NOT NULL, " +
                        "msg_id INTEGER NOT NULL, text_message TEXT NOT NULL, send_date INTEGER NOT NULL, send_time INTEGER NOT NULL, " +
                        "check_count INTEGER NOT NULL, is_check INTEGER DEFAULT 0, res_state INTEGER DEFAULT 0)",
                    "INSERT INTO message(room_id, friend_id, msg_id, text_message, send_date, send_time, check_count) VALUES(1, 1002, 7, 'hi', 0, 0, 0)",
                    "CREATE TABLE friend(_id INTEGER PRIMARY KEY, type INTEGER NOT NULL, is_block INTEGER DEFAULT 0, nick_name TEXT NOT NULL, " +
                        "nick_name_choseong TEXT NOT NULL, nick_name_choseong_index TEXT NOT NULL, profile_image_url TEXT, " +
                        "profile_image_path TEXT, phone TEXT, update_date INTEGER NOT NULL, relationship_date INTEGER NOT NULL, " +
                        "is_new INTEGER DEFAULT 0, old_column TEXT)",
                    "INSERT INTO friend VALUES(1002, 1, 0, 'Lee', 'lee', 'l', '', '', '', 5, 5, 1, 'x')",
                    "INSERT INTO friend VALUES(1005, 2, 0, 'Jung', 'jung', 'j', '', '', '', 5, 5, 1, 'x')",
                    "CREATE TABLE chat_push_queue(_id INTEGER PRIMARY KEY, old INTEGER)",
                    ChatRoomUserTable().createSql(), MessageReceiverTable().createSql(), FriendContactHistoryTable().createSql(),
                ).forEach { db.execSQL(it) }
                // Setting user_version to 1 makes the next open run every upgrade step from 1.
                db.version = 1
            }
        }

        // First access to the database: the upgrade runs here, before the properties are read.
        val appInfo = AppInfo.load()
        assertEquals(4, longAt("PRAGMA user_version").toInt())
        // The old appinfo row's friends_activation 1, login id and sync date 1234 reappear as
        // properties.
        assertTrue(appInfo.isFriendsActivation)
        assertEquals("golfer1", appInfo.loginId)
        assertEquals(1234L, appInfo.friendsSynchTime)
        assertEquals(1L, longAt("SELECT is_new FROM friend WHERE _id=1002"))
        // The type 2 friend is rewritten: is_new goes from 1 to 0 and update_date is replaced,
        // while the type 1 row keeps is_new 1.
        assertEquals(0L, longAt("SELECT is_new FROM friend WHERE _id=1005"))
        assertEquals(-20160805124L, longAt("SELECT update_date FROM friend WHERE _id=1005"))
        // Rows inserted before message types existed get msg_type 1.
        assertEquals(1L, longAt("SELECT msg_type FROM message"))
        // The chat room gains server_id, filled with -1 for the old row.
        assertEquals(-1L, longAt("SELECT server_id FROM chat_room"))
        // The old chat_push_queue, with its extra column, accepts a new entry after the upgrade.
        assertTrue(ChatPushQueueDao().insertQueue(ChatPushQueueVo(1, 1)))
        assertEquals(0L, longAt("SELECT count(*) FROM chat_packet_queue"))

        // Another user gets a new database with every table and the default properties.
        DbManager.closeInstance()
        StartSupport.storeSession("golfer2", "pass5678")
        // golfer2 has no file yet, so a fresh database with default properties is created.
        assertFalse(AppInfo.load().isFriendsActivation)
        assertEquals(UserSession.getInstance().userId, AppInfo.load().loginId)
        assertEquals(0L, longAt("SELECT count(*) FROM message"))

        // After an update from an older version, the check stores the version now running.
        AppPropertyDao().putString("app_ver", "0.0.1")
        DbManager.getInstance().checkDb()
        assertEquals(MyApplication.instance.verName, AppInfo.load().appVer)
    }

    @Test
    fun queuedChatPushesAreFoundAndExpireByTheirMessageTypes() {
        StartSupport.storeSession("golfer1", "pass1234")
        val friend = Friend(1).apply { serverId = 1002; setNickName("Lee") }
        assertTrue(FriendDao().insertFriend(friend))
        val room = ChatRoomDao().findOrCreateRoom(friend)
        val msg = MessageVo(room.roomId, 1001, listOf(1002L), 2, 3, "")
        assertTrue(MessageDao().saveMessage(msg, 1001))
        // The queue entry takes the type and id of the saved message.
        val push = ChatPushQueueVo(msg.msgType, msg.messageId)
        assertTrue(ChatPushQueueDao().insertQueue(push))

        // The type list is an SQL list "(1,2,...)" inside the IN clauses of both DAOs.
        assertTrue(ChatPushQueueDao().existsByLongParam(msg.messageId))
        // After one bumped try, saved by updateQueue, deleteExpired removes this entry and reports
        // true.
        push.bumpTryCount()
        ChatPushQueueDao().updateQueue(push)
        assertTrue(ChatPushQueueDao().deleteExpired())
        assertFalse(ChatPushQueueDao().existsByLongParam(msg.messageId))
        // The message itself is looked up by _id afterwards and comes back with isLoaded false.
        assertFalse((MessageDao().findByLong("_id", msg.messageId) as MessageVo).isLoaded)
    }
}
