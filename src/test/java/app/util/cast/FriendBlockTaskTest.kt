/*
 * Exercises blocking a friend from start to finish. A Settings screen hosts golfer3, who is logged
 * in with friends activated and has a chat room and one saved message with friend 1006.
 * FriendBlockTask runs and reports through its TaskCallback, so the test polls the main looper
 * with waitFor until the callback fills in a result. It then checks the success toast, the
 * friend's hidden and blocked counts in FriendDao, and that the room and its messages are gone.
 */
package app.util.cast

import app.callback.TaskCallback
import app.chat.message.ChatRoomDao
import app.chat.message.FriendDao
import app.chat.message.MessageDao
import app.chat.message.MessageVo
import app.friends.FriendsKit
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.StartSupport.waitFor
import kr.co.solrerio.android.solrerio.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FriendBlockTaskTest {
    @Before
    fun setUp() = FriendsKit.reset()

    @Test
    fun blockingAFriendHidesThemAndDropsTheirRoomAndMessages() {
        val host = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        FriendsKit.loginAndActivate(host, "golfer3", "pass1236")
        val kang = FriendDao().getFriendById(1006)
        val room = ChatRoomDao().findOrCreateRoom(kang)
        assertTrue(MessageDao().saveMessage(MessageVo(room.roomId, 1006, listOf(1003L), 1, -1, "hi"), 1003))

        // result starts at -1, a value the callback never sends here, so waitFor can tell that the
        // callback has not run yet; the test expects 1 from it.
        var result = -1
        FriendBlockTask.start(host, setOf(1006L), TaskCallback { _, r -> result = r }, true, true)
        waitFor("the block") { result != -1 }
        assertEquals(1, result)
        assertEquals(String.format(host.getString(R.string.friends_block__format_block_success_one), "Kang Fairway"),
            ShadowToast.getTextOfLatestToast())
        assertTrue(FriendDao().getFriendById(1006).isHidden)
        assertEquals(1, FriendDao().countBlockedFriends())
        assertEquals(1, FriendDao().countByTypeAndBlock(1, false))
        assertFalse(ChatRoomDao().hasRoom(room.roomId))
        assertEquals(0, MessageDao().countWhere("friend_id=1006"))
    }
}
