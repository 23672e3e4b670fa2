/*
 * A Robolectric test follows picking a shop from the member-join web page.
 * WebViewActivity.openSelectShop starts SelectShopActivity for a result, and the test builds that
 * activity from the recorded request. It then searches by keyword and clicks the first shop. The
 * result, with the shop's id under getGuidExtraKey() and its name under getNameExtraKey(), is
 * handed back to the web activity, which passes the id to the page's script.
 */
package kr.co.solrerio.android.solrerio.ui.shop_search

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import app.common2.AppConstants
import app.friends.FriendsKit
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.StartSupport.waitFor
import kr.co.solrerio.android.solrerio.web.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectShopActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = FriendsKit.reset()

    @Test
    fun thePickedShopGoesBackToTheMemberPage() {
        val web = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent(app, WebViewActivity::class.java).putExtra("webPageType", AppConstants.Screen.MemberJoin)).setup().get()
        web.openSelectShop()
        // The recorded request keeps its intent. That same intent is used both to build the picker
        // and to route the result back with receiveResult.
        val request = shadowOf(web).nextStartedActivityForResult
        val select = Robolectric.buildActivity(SelectShopActivity::class.java, request.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // no map here: a keyword search, nearest first
        select.supportFragmentManager.fragments.filterIsInstance<ShopSearchFragment>().single().setKeyword("Solrerio")
        select.findViewById<View>(R.id.find_shop_fm__btn_search).performClick()
        val list = select.findViewById<ListView>(R.id.find_shop_fm__lv_search_result)
        // More than one shop must be listed before the click. Clicking item 0 sets RESULT_OK and
        // finishes the picker.
        waitFor("the shops") { list.adapter.count > 1 }
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        waitFor("the result") { select.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        val result = shadowOf(select).resultIntent
        assertEquals(501, result.getIntExtra(SelectShopActivity.getGuidExtraKey(), 0))
        assertEquals("Solrerio Gangnam Golf", result.getStringExtra(SelectShopActivity.getNameExtraKey()))

        shadowOf(web).receiveResult(request.intent, Activity.RESULT_OK, result)
        // The web view then loads a javascript: URL that calls updateMyShop with the picked id,
        // 501.
        assertEquals("javascript:updateMyShop(501)", shadowOf(web.findViewById<WebView>(R.id.webview__wv_main)).lastLoadedUrl)
    }
}
