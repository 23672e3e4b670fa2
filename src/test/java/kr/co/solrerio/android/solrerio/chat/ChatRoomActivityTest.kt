/*
 * Exercises ChatRoomActivity for golfer9 and friend 1010 in the single room created in setUp.
 * Incoming messages are dispatched to PushHandler as packets from 1010, and the main looper is
 * idled so that the open room updates. Outgoing messages are read back from MessageDao and
 * ChatPushQueueDao, where the room leaves them for MessengerService. Status changes the service
 * would report are played by notifying HandlerRegistry with event numbers. activeRoomId holds the
 * room on screen and is -1 once the room is paused.
 */
package kr.co.solrerio.android.solrerio.chat

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.GridView
import android.widget.ListView
import app.chat.message.ChatPushQueueDao
import app.chat.message.ChatRoomDao
import app.chat.message.DbManager
import app.chat.message.FriendDao
import app.chat.message.MessageDao
import app.chat.message.MessageVo
import app.common2.HandlerRegistry
import app.friends.FriendsKit
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.StartSupport.waitFor
import kr.co.solrerio.android.solrerio.push.PushHandler
import kr.co.solrerio.android.solrerio.push.PushPacket
import kr.co.solrerio.android.solrerio.service.MessengerService
import kr.co.solrerio.android.solrerio.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** golfer9 (1009) chats with Han Putter (1010), made friends at the stand-in for these tests. */
@RunWith(RobolectricTestRunner::class)
class ChatRoomActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var roomId = 0

    @Before
    fun setUp() {
        FriendsKit.reset()
        // The friendship is made at the server before login, so the friend data fetched by
        // loginAndActivate can include 1010; the getFriendById lookup below depends on that.
        FriendsKit.server.state.befriend(1009, 1010, System.currentTimeMillis())
        FriendsKit.loginAndActivate(Robolectric.buildActivity(SettingsActivity::class.java).setup().get(), "golfer9", "pass1242")
        roomId = ChatRoomDao().findOrCreateRoom(FriendDao().getFriendById(1010)).roomId
    }

    private fun receive(type: Int, body: String = "") {
        // The sleep keeps each packet's timestamp apart from the one before it.
        Thread.sleep(5)
        PushHandler.getOrCreate().dispatchPacket(PushPacket(1010, 1009, System.currentTimeMillis()).apply { setContent(type, 0, body) })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup() runs the activity through create, start and resume, so the room is active and has
     * read its messages when this returns.
     */
    private fun open(): ActivityController<ChatRoomActivity> = Robolectric.buildActivity(ChatRoomActivity::class.java,
        Intent(app, ChatRoomActivity::class.java).putExtra("ChatRoomId", roomId).putExtra("ChatFriendId", 1010L)).setup()

    private fun ChatRoomActivity.list() = findViewById<ExpandableListView>(R.id.chat__room__lv_messages)
    private fun latest() = MessageDao().findLatestInRoom(roomId.toLong())

    @Test
    fun answersABookingInviteAndReportsWhatWasRead() {
        receive(MessageTypes.MSG_BOOKING_INVITE)
        val controller = open()
        val room = controller.get()
        assertEquals(roomId, ChatRoomActivity.activeRoomId)
        // Opening the room reads the invite and queues a receipt for its sender.
        assertEquals(0, MessageDao().countCheckedInRoom(roomId.toLong(), 1009))
        assertTrue(ChatPushQueueDao().existsByLongParamFlag(roomId.toLong()))
        // Only the request to start the service is checked, because Robolectric does not run a
        // requested service by itself.
        assertEquals(MessengerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val list = room.list()
        // Child 0 of group 0 is the invite row. Its OK button sends the accept, which is not yet
        // stored when the click returns, hence the waitFor.
        list.expandableListAdapter.getChildView(0, 0, true, null, list).findViewById<View>(R.id.chat__room__lv_row_om_btn_ok).performClick()
        waitFor("the accept") { latest().msgType == MessageTypes.MSG_BOOKING_ACCEPT }
        shadowOf(Looper.getMainLooper()).idle()
        // The group now holds the invite and the accept.
        assertEquals(2, list.expandableListAdapter.getChildrenCount(0))

        // A message that arrives in the open room is shown and read at once.
        receive(MessageTypes.MSG_TEXT_MESSAGE, "see you")
        assertEquals(3, list.expandableListAdapter.getChildrenCount(0))
        assertEquals(0, MessageDao().countCheckedInRoom(roomId.toLong(), 1009))
        controller.pause()
        assertEquals(-1, ChatRoomActivity.activeRoomId)
    }

    @Test
    fun sendsEmoticonsAndAutoTextsResendsFailuresAndShowsReceipts() {
        val room = open().get()
        room.findViewById<View>(R.id.chat__room__btn_emoticon).performClick()
        val grid = room.findViewById<GridView>(R.id.chat__room__popup_footer__gv_emoticon)
        grid.adapter.getView(4, null, grid).findViewById<View>(R.id.common__lv_row_iv_image).performClick()
        val emoticon = latest()
        // The grid is zero-based: the fifth cell (position 4) is sent with sub id 5, and the auto
        // text at position 2 below likewise becomes sub id 3.
        assertEquals(listOf(MessageTypes.MSG_BIG_EMOTICON.toLong(), 5L), listOf(emoticon.msgType.toLong(), emoticon.msgTypeSubId))
        // The sent message is queued under its message id for MessengerService to push.
        assertTrue(ChatPushQueueDao().existsByLongParam(emoticon.messageId))

        // The emoticon button is clicked again before the auto-text button, because that button
        // sits in the emoticon footer popup.
        room.findViewById<View>(R.id.chat__room__btn_emoticon).performClick()
        room.findViewById<View>(R.id.chat__room__popup_footer__btn_autotext).performClick()
        val texts = room.findViewById<ListView>(R.id.chat__room__popup_footer__lv_autotext)
        texts.adapter.getView(2, null, texts).findViewById<View>(R.id.common__lv_row_tv_text).performClick()
        assertEquals(listOf(MessageTypes.MSG_AUTO_TEXT.toLong(), 3L), listOf(latest().msgType.toLong(), latest().msgTypeSubId))

        // The service gave up on the emoticon (event 40): its row offers a resend.
        MessageDao().setChecked(emoticon.messageId, false)
        HandlerRegistry.getInstance().notifyOne(40, null)
        shadowOf(Looper.getMainLooper()).idle()
        val list = room.list()
        // Child 0 of group 0 is now the emoticon, the first message golfer9 sent in this test.
        val resend = list.expandableListAdapter.getChildView(0, 0, false, null, list).findViewById<View>(R.id.chat__room__lv_row_mm_iv_emoticon_resend)
        assertEquals(View.VISIBLE, resend.visibility)
        resend.performClick()
        // isLoaded turning true on the stored row shows that the resend reached the saved message.
        assertTrue((MessageDao().findByLong("_id", emoticon.messageId) as MessageVo).isLoaded)

        // The friend's receipt (event 42) clears the unread count of the messages read.
        val msgIds = DbManager.getInstance().rawQuery("SELECT msg_id FROM message WHERE friend_id=1009", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.joinToString(",") }
        // listSize is the row's unread count: 1 before the receipt, 0 after it.
        assertEquals(1, (list.expandableListAdapter.getChild(0, 0) as MessageVo).listSize)
        receive(MessageTypes.MSG_RECV_CHECK, msgIds)
        assertEquals(0, (list.expandableListAdapter.getChild(0, 0) as MessageVo).listSize)
    }
}
