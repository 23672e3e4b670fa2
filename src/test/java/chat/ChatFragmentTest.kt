/*
 * Tests the chat tab of MainActivity. Packets are dispatched straight to PushHandler as if they
 * came from the push channel; each creates or updates a room, and the tab lists the rooms newest
 * first with name, last message and unread count. After the tab is selected, the activity is
 * paused and resumed and the main looper idled before the list is read. A second packet must then
 * reorder the list with no further resume. Clicking a row and the new-chat button start
 * ChatRoomActivity and ChatFriendSelectActivity, which the test reads from the shadow's queue of
 * started activities.
 */
package chat

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.chat.message.ChatRoomDao
import app.chat.message.FriendDao
import app.friends.FriendsKit
import com.google.android.material.tabs.TabLayout
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.chat.ChatFriendSelectActivity
import kr.co.solrerio.android.solrerio.chat.ChatRoomActivity
import kr.co.solrerio.android.solrerio.push.PushHandler
import kr.co.solrerio.android.solrerio.push.PushPacket
import kr.co.solrerio.android.solrerio.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {
    @Before
    fun setUp() = FriendsKit.reset()

    private fun receive(from: Long, text: String) {
        // The short sleep keeps the two packets in this test at different millisecond times, which
        // the newest-first order is checked against.
        Thread.sleep(5)
        PushHandler.getOrCreate().dispatchPacket(PushPacket(from, 1001, System.currentTimeMillis()).apply { setContent(1, -1, text) })
    }

    @Test
    fun listsTheRoomsNewestFirstAndOpensARoomOrTheFriendPicker() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        FriendsKit.loginAndActivate(main, "golfer1", "pass1234")
        receive(1002, "hello")
        main.findViewById<TabLayout>(R.id.main__tab_layout).getTabAt(3)!!.select()
        // The pause and resume cycle, with the idle that follows, takes the now-visible tab
        // through its resume path before its list is read.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()

        val rooms = main.findViewById<ListView>(R.id.chat_fm__lv_rooms)
        // row asks the adapter for a fresh view on every call, so it reflects the adapter's
        // current data rather than what the ListView last laid out.
        fun row(i: Int) = rooms.adapter.getView(i, null, rooms)
        fun text(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()
        assertEquals(1, rooms.adapter.count)
        assertEquals("Lee Eagle", text(0, R.id.chat_fm__tv_row_name))
        assertEquals("hello", text(0, R.id.chat_fm__tv_row_message))
        assertEquals("1", text(0, R.id.chat_fm__tv_row_count))

        // A message that arrives while the tab shows is listed at once, on top.
        receive(1003, "hey")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Park Par", "Lee Eagle"), (0..1).map { text(it, R.id.chat_fm__tv_row_name) })

        // After the reorder, row 1 is Lee Eagle's room (member 1002), the room whose id is
        // compared with the intent's ChatRoomId below.
        rooms.performItemClick(row(1), 1, 0)
        val open = shadowOf(main).nextStartedActivity
        assertEquals(ChatRoomActivity::class.java.name, open.component!!.className)
        assertEquals(ChatRoomDao().findOrCreateRoom(FriendDao().getFriendById(1002)).roomId, open.getIntExtra("ChatRoomId", 0))
        // The room finds its member when only the room id is given.
        assertEquals(1002L, Robolectric.buildActivity(ChatRoomActivity::class.java, open).setup().get().friendInfo!!.serverId)

        main.findViewById<View>(R.id.chat_fm__btn_new_chat).performClick()
        assertEquals(ChatFriendSelectActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
