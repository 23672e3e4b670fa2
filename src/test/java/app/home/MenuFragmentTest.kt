package app.home

import android.view.View
import android.widget.GridView
import android.widget.TextView
import app.common2.AppConstants.Screen
import auth.UserInfoTask
import com.google.android.material.tabs.TabLayout
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.LoginActivity
import kr.co.solrerio.android.solrerio.ui.main.MainActivity
import kr.co.solrerio.android.solrerio.web.ServiceInquireWebActivity
import kr.co.solrerio.android.solrerio.web.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuFragmentTest {
    /**
     * Builds the main screen and selects the tab at index 4, then idles so the tab's fragment is
     * attached before its views are looked up.
     */
    private fun others(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        it.findViewById<TabLayout>(R.id.main__tab_layout).getTabAt(4)!!.select()
        MainScreenKit.idle()
    }

    /**
     * Clicks the view and pairs the started screen's class name with its webPageType extra, which
     * is null when the intent carries none.
     */
    private fun opened(a: MainActivity, id: Int): Pair<String, Any?> {
        a.findViewById<View>(id).performClick()
        val i = shadowOf(a).nextStartedActivity
        return i.component!!.className to i.getSerializableExtra("webPageType")
    }

    /** the Others tab shows the member, opens member modify / notice / inquiry and the menu grid. */
    @Test
    fun othersTab() {
        // lastFetchTime is static, so it can carry over between tests; zeroing it keeps an earlier
        // test's value out of this one.
        UserInfoTask.lastFetchTime = 0
        MainScreenKit.login()
        val a = others()
        val nick = a.findViewById<TextView>(R.id.tv_mfm_nickname)
        // The nickname arrives from a background fetch, so the main looper is idled until it
        // shows.
        MainScreenKit.waitFor("member info") { nick.text.toString() == "Kim Birdie" }
        assertEquals(a.getString(R.string.logout__btn_logout_others_tab), a.findViewById<TextView>(R.id.btn_mfm_login_logout).text.toString())
        assertEquals(WebViewActivity::class.java.name to Screen.MemberModify, opened(a, R.id.btn_mfm_member_modify))
        assertEquals(WebViewActivity::class.java.name to Screen.Notice, opened(a, R.id.btn_mfm_notice))
        assertEquals(ServiceInquireWebActivity::class.java.name to Screen.ServiceInquire, opened(a, R.id.btn_mfm_service_inquire))

        val grid = a.findViewById<GridView>(R.id.gv_mfm_menu)
        // Items are read from the grid's adapter in order; position 1 is Booking, so the click
        // below is expected to open the booking list.
        val items = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as MenuItem2).menuId }
        assertEquals(listOf(MenuId.AiGolf, MenuId.Booking, MenuId.VideoGenic), items)
        grid.performItemClick(null, 1, 0)
        assertEquals(Screen.BookingList, shadowOf(a).nextStartedActivity.getSerializableExtra("webPageType"))
    }

    /** logged out, the same button reads "login" and opens the login screen. */
    @Test
    fun loggedOut() {
        MainScreenKit.reset()
        val a = others()
        assertEquals(a.getString(R.string.home_fm__no_login_msg), a.findViewById<TextView>(R.id.tv_mfm_nickname).text.toString())
        assertEquals(LoginActivity::class.java.name to null, opened(a, R.id.btn_mfm_login_logout))
    }
}
