/*
 * Tests the home page of MainActivity: the user card, event banners, recent courses and the
 * favourite menu grid, each against the server's answers. fresh() zeroes
 * UserInfoTask.lastFetchTime and resets RecentCcCache's static fields through reflection before
 * logging in with MainScreenKit, so every test starts with an empty course cache. Each test builds
 * a new MainActivity with home() and waits for background loads with MainScreenKit.waitFor.
 */
package app.home

import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.common.FileStore
import app.common2.AppConstants
import app.common2.FinishListener
import app.download.RecentCcCache
import auth.TokenLoginTask
import auth.UserInfoTask
import auth.UserSession
import banner.BannerLoader
import java.io.File
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.main.MainActivity
import kr.co.solrerio.android.solrerio.ui.purchase.BlackMembershipWebActivity
import kr.co.solrerio.android.solrerio.web.VideoWebActivity
import kr.co.solrerio.android.solrerio.web.WebViewActivity
import kr.pe.syyeop.android.util.ui.SyInfiniteViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    @Before
    fun fresh() {
        // Cleared before each test so one test's fetch time does not carry into the next.
        UserInfoTask.lastFetchTime = 0
        for (f in listOf("recentCcId", "updated", "cachedList"))
            // Reflection reaches the static fields: cachedList becomes a new empty list, updated
            // becomes false and recentCcId becomes null.
            RecentCcCache::class.java.getDeclaredField(f).apply { isAccessible = true }
                .set(null, if (f == "cachedList") ArrayList<Any>() else if (f == "updated") false else null)
        MainScreenKit.login()
    }

    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The infinite pager wraps a ViewPager2 as its first child, whose own first child is the
     * RecyclerView that holds the pages.
     */
    private fun pager(a: MainActivity, id: Int) =
        (a.findViewById<SyInfiniteViewPager2>(id).getChildAt(0) as ViewPager2).getChildAt(0) as RecyclerView

    /** the user card is refreshed from the server (UserInfoTask) and shows nick, points and coins. */
    @Test
    fun userCard() {
        val a = home()
        val nick = a.findViewById<TextView>(R.id.tv_mhf_user_nick)
        MainScreenKit.waitFor("user info") { nick.text.toString() == "Kim Birdie" }
        // 12500 points are shown with a thousands comma and a p suffix.
        assertEquals("12,500 p", a.findViewById<TextView>(R.id.tv_mhf_user_point_value).text.toString())
        assertEquals("40 coin", a.findViewById<TextView>(R.id.tv_mhf_user_coin_value).text.toString())
        assertEquals(12500, UserSession.getInstance().point)
    }

    /** the banner list comes from the server, images land under FileStore, a tap opens the browser. */
    @Test
    fun eventBanners() {
        val loader = BannerLoader()
        var done = false
        loader.start(object : FinishListener { override fun onFinish() { done = true } })
        MainScreenKit.waitFor("banners") { done }
        // The banners go into the session before home is built, so the home screen shows them.
        UserSession.getInstance().eventBanners = loader.banners
        assertEquals(2, loader.banners.size)

        val a = home()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.vp_mhf_event_banner).visibility)
        val rv = pager(a, R.id.vp_mhf_event_banner)
        // Page holders are bound later, so position 1 is awaited.
        MainScreenKit.waitFor("banner page") { rv.findViewHolderForAdapterPosition(1) != null }
        val image = File(loader.banners[0].localFilePath)
        assertTrue(image.path.startsWith(FileStore.getEventBannerPath()))
        // The path is known at once, but the file appears later, so it is polled.
        MainScreenKit.waitFor("banner image saved") { image.exists() }
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The tap opens the banner's link with ACTION_VIEW rather than an in-app screen.
        assertEquals("http://127.0.0.1:18080/page/event_1", open.dataString)
    }

    /** token login seeds the recent course id; home fetches the list and a tap opens the course page. */
    @Test
    fun recentCourses() {
        var ok = false
        // Only a result of 1 counts as a successful token login.
        TokenLoginTask(UserSession.getInstance().loginToken) { _, r -> ok = r == 1 }.execute()
        MainScreenKit.waitFor("token login") { ok }
        val a = home()
        // The cache is filled in the background by home; both the updated flag and a non-empty
        // list are needed.
        MainScreenKit.waitFor("recent courses") { RecentCcCache.isUpdated && RecentCcCache.cachedList.isNotEmpty() }
        assertEquals(9003L, RecentCcCache.cachedList[0].ccId)
        val rv = pager(a, R.id.vp_mhf_recent_cc_banner)
        MainScreenKit.waitFor("course page") { rv.findViewHolderForAdapterPosition(1) != null }
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(VideoWebActivity::class.java.name, open.component!!.className)
        // The course page URL carries the id 9003 as cc_guid.
        assertTrue(open.getStringExtra("urlString")!!.contains("/page/course_details?cc_guid=9003"))
    }

    /** the favourites grid launches web pages, and the black membership item its own screen. */
    @Test
    fun menuGrid() {
        val a = home()
        val grid = a.findViewById<GridView>(R.id.gv_mhf_favorite_menu)
        val items = (0 until grid.adapter.count).map { grid.adapter.getItem(it) as MenuItem2 }
        // The grid holds between one and eight items.
        assertTrue(items.size in 1..8)
        val score = items.indexOfFirst { it.menuId == MenuId.ScoreCard }
        // indexOfFirst gives the ScoreCard position; a null view is enough for performItemClick.
        grid.performItemClick(null, score, 0)
        val open = shadowOf(a).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, open.component!!.className)
        // The web screen is chosen by the Screen value passed as the webPageType extra.
        assertEquals(AppConstants.Screen.ScoreCard, open.getSerializableExtra("webPageType"))
        grid.performItemClick(null, items.indexOfFirst { it.menuId == MenuId.BlackMembership }, 0)
        assertEquals(BlackMembershipWebActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
