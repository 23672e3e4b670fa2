/*
 * Robolectric tests drive MainActivity's bottom TabLayout. Each test first sets the user state
 * through MainScreenKit.reset() or login() and only then builds the activity with setup(). The
 * tests then read each tab's custom view for its label or badge, and use findFragmentAt to check
 * which fragment a position holds. MainScreenKit.idle() runs after a tab change or a Back press,
 * so the queued fragment work has finished before anything is asserted.
 */
package kr.co.solrerio.android.solrerio.ui.main

import android.view.View
import android.widget.TextView
import app.chat.message.AppInfo
import app.chat.message.Friend
import app.chat.message.FriendDao
import app.home.MainScreenKit
import app.home.HomeFragment
import app.home.MenuFragment
import com.google.android.material.tabs.TabLayout
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.etc.BadgeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Both tests find the tab bar by this id. tabsAndBack asserts through the label strings that
     * positions 0 to 4 are home, findshop, friends, friends chat and others.
     */
    private fun tabs(a: MainActivity) = a.findViewById<TabLayout>(R.id.main__tab_layout)

    /** five tabs, Back on another tab goes Home, Back on Home asks to confirm the exit. */
    @Test
    fun tabsAndBack() {
        MainScreenKit.reset()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val t = tabs(a)
        assertEquals(5, t.tabCount)
        val labels = (0 until 5).map { t.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.main__tab_label).text.toString() }
        assertEquals(listOf(R.string.main__bottom_tab_home, R.string.main__bottom_tab_findshop, R.string.main__bottom_tab_friends,
            R.string.main__bottom_tab_friends_chat, R.string.main__bottom_tab_others).map { a.getString(it) }, labels)
        assertTrue(a.findFragmentAt(0) is HomeFragment)

        t.getTabAt(4)!!.select()
        MainScreenKit.idle()
        assertTrue(a.findFragmentAt(4) is MenuFragment)
        a.onBackPressed()
        MainScreenKit.idle()
        assertEquals(0, t.selectedTabPosition)

        a.onBackPressed()
        assertEquals(a.getString(R.string.main__msg_exit_back), ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity.TaskState.TASK_ROOT, MainActivity.taskState)
        // the second Back within 2 s ends the process: stop it at System.exit
        val exit = object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        }
        // checkExit throws instead of letting the JVM stop, so the exit reaches the test as a
        // SecurityException whose message carries the status. checkPermission is overridden empty,
        // so every other permission check passes while this manager is installed.
        System.setSecurityManager(exit)
        // The finally block removes the manager even when onBackPressed throws something else, so
        // later tests run without it. A null result means Back returned without calling
        // System.exit.
        val stopped = try { a.onBackPressed(); null } catch (e: SecurityException) { e.message } finally { System.setSecurityManager(null) }
        assertEquals("exit 0", stopped)
        assertTrue(a.isFinishing)
        assertEquals(MainActivity.TaskState.NONE, MainActivity.taskState)
    }

    /** the friends tab badge counts the new friends. */
    @Test
    fun badges() {
        val me = MainScreenKit.login()
        // The friends settings are stored before the activity is built, so setup() sees them.
        AppInfo.load().saveFriendsSettings(true, System.currentTimeMillis())
        // Three rows go in, and one of them has the logged-in member's own serverId. The badge
        // below expects "2" from these three rows.
        FriendDao().insertFriend(Friend(0).apply { serverId = me; setNickName("Kim Birdie") })
        FriendDao().insertFriend(Friend(1).apply { serverId = 1002; setNickName("Lee Eagle") })
        FriendDao().insertFriend(Friend(1).apply { serverId = 1003; setNickName("Park Par") })
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val badge = tabs(a).getTabAt(2)!!.customView!!.findViewById<BadgeView>(R.id.main__tab_badge)
        assertEquals("2", badge.text.toString())
        assertEquals(View.VISIBLE, badge.visibility)
        val chat = tabs(a).getTabAt(3)!!.customView!!.findViewById<BadgeView>(R.id.main__tab_badge)
        // With these rows the chat tab's badge stays as empty text.
        assertEquals("", chat.text.toString())
    }
}
