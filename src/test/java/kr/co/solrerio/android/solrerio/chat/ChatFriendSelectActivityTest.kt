/*
 * Checks the friend picker used to start a chat. After golfer1 logs in and activates friends from
 * a Settings host, friends() flattens every group of the picker's expandable list into one ordered
 * list of Friend. Updating a friend in FriendDao and notifying HandlerRegistry must refresh the
 * names. Choosing a child must start ChatRoomActivity with that friend's server id and finish the
 * picker.
 */
package kr.co.solrerio.android.solrerio.chat

import android.os.Looper
import android.widget.ExpandableListView
import app.chat.message.Friend
import app.chat.message.FriendDao
import app.common2.HandlerRegistry
import app.friends.FriendsKit
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatFriendSelectActivityTest {
    @Before
    fun setUp() = FriendsKit.reset()

    @Test
    fun picksAFriendToChatWithAndFollowsFriendUpdates() {
        val host = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        FriendsKit.loginAndActivate(host, "golfer1", "pass1234")
        val select = Robolectric.buildActivity(ChatFriendSelectActivity::class.java).setup().get()
        val list = select.findViewById<ExpandableListView>(R.id.friends_fm__fm_friend_list__lv_friend_list)
        // Walks every group and every child of the adapter, so the check covers the whole list
        // however the friends are grouped.
        fun friends() = (0 until list.expandableListAdapter.groupCount).flatMap { g ->
            (0 until list.expandableListAdapter.getChildrenCount(g)).map { list.expandableListAdapter.getChild(g, it) as Friend } }
        assertEquals(listOf("Lee Eagle", "Park Par"), friends().map { it.nickName })

        // A sync that updates a friend (event 35) shows the new name.
        val park = FriendDao().getFriendById(1003).apply { setNickName("Park Albatross") }
        assertTrue(FriendDao().updateFriend(park))
        HandlerRegistry.getInstance().notifyOne(35, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Lee Eagle", "Park Albatross"), friends().map { it.nickName })

        // getPackedPositionForChild(0, 0) names the first child of the first group, and
        // getFlatListPosition turns it into the list position that performItemClick takes; here
        // that child is Lee Eagle (1002).
        list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0)
        val open = shadowOf(select).nextStartedActivity
        assertEquals(ChatRoomActivity::class.java.name, open.component!!.className)
        assertEquals(1002L, open.getLongExtra("ChatFriendId", 0))
        assertTrue(select.isFinishing)
    }
}
