/*
 * Robolectric tests follow the two ways into PurchaseInicisWebActivity. One starts from points
 * typed in PointPurchaseInputActivity, the other from a membership bought through
 * BlackMembershipWebActivity's page bridge; a third test covers the payment page's handling of
 * links to card and ISP apps. The PostingWebView shadow records what each web view posts
 * (postedUrl, postedData) and what it loads. fetch() then asks the local test server for the page
 * that post would produce. Finishing a payment is played by calling purchaseFinish on the
 * "android" JavaScript interface through reflection.
 */
package kr.co.solrerio.android.solrerio.ui.purchase

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.common2.AppConstants.Screen
import app.home.MainScreenKit
import auth.UserSession
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.PostingWebView
import kr.co.solrerio.android.solrerio.web.WebManager
import kr.co.solrerio.android.solrerio.web.WebViewActivity
import kr.co.solrerio.android.solrerio.web.WebViewActivityTest.Companion.bridge
import kr.co.solrerio.android.solrerio.web.WebViewActivityTest.Companion.click
import kr.co.solrerio.android.solrerio.StartSupport.dialogText
import kr.co.solrerio.android.solrerio.web.WebViewActivityTest.Companion.fetch
import kr.co.solrerio.android.solrerio.web.WebViewActivityTest.Companion.open
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Payment pages: the stand-in's page always answers unpaid; only the test plays the page's purchaseFinish(). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingWebView::class])
class PurchaseTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Checks that the intent names the payment activity before building it, so a test fails here
     * if the previous screen started something else. setup() runs create, start and resume, so any
     * post or finish the activity does at start is visible to the caller.
     */
    private fun payment(i: Intent): PurchaseInicisWebActivity {
        assertEquals(PurchaseInicisWebActivity::class.java.name, i.component!!.className)
        return Robolectric.buildActivity(PurchaseInicisWebActivity::class.java, i).setup().get()
    }

    /**
     * Shadow.extract returns the PostingWebView shadow of the payment web view. That shadow is
     * what the tests read postedUrl, postedData, lastLoadedUrl and webViewClient from.
     */
    private fun web(a: Activity): PostingWebView = Shadow.extract(a.findViewById(R.id.point_purchase__inicis__wv_main))

    /** The page's script calls window.android.purchaseFinish(). */
    private fun purchaseFinish(a: Activity) {
        // getMethod with no parameter types finds a public no-argument purchaseFinish on whatever
        // object was registered under "android". The test therefore needs no compile-time type for
        // the bridge.
        val b = Shadow.extract<PostingWebView>(a.findViewById(R.id.point_purchase__inicis__wv_main)).getJavascriptInterface("android")
        b.javaClass.getMethod("purchaseFinish").invoke(b)
        // Idling lets any work the bridge queued on the main looper run before the caller asserts.
        MainScreenKit.idle()
    }

    @Test
    fun pointPurchaseGoesToTheUnpaidPaymentPage() {
        // login gate
        MainScreenKit.reset()
        // With no session after reset(), the input screen finishes at once and shows the
        // login-needed toast.
        val out = Robolectric.buildActivity(PointPurchaseInputActivity::class.java).setup().get()
        assertTrue(out.isFinishing)
        assertEquals(app.getString(R.string.login__msg_login_need_service), ShadowToast.getTextOfLatestToast())

        MainScreenKit.login()
        val a = Robolectric.buildActivity(PointPurchaseInputActivity::class.java).setup().get()
        assertEquals("golfer1", a.findViewById<TextView>(R.id.point_purchase__tv_account_id).text.toString())
        val input = a.findViewById<EditText>(R.id.point_purchase__et_gain_point)
        val pay = a.findViewById<TextView>(R.id.point_purchase__tv_purchase_amount)
        // the list of amounts, then typed amounts: capped at 50,000, at least 1,000
        input.performClick()
        MainScreenKit.idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals("5,000" to "5,000", input.text.toString() to pay.text.toString())
        // Typing 60000 is rewritten to 50,000 in both views without any click.
        input.setText("60000")
        assertEquals("50,000" to "50,000", input.text.toString() to pay.text.toString())
        // 500 is under the 1,000 minimum, so OK only shows the minimum toast and starts no
        // activity.
        input.setText("500")
        a.onClickOk(null)
        assertEquals(String.format(app.getString(R.string.point_purcahse__min_gain_point_msg_format), "1,000"), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)

        // 12000 passes both bounds, so OK first asks to confirm 12,000. Only the positive button
        // finishes the input screen and starts the payment.
        input.setText("12000")
        a.onClickOk(null)
        assertEquals(String.format(app.getString(R.string.point_purcahse__purchase_check_msg_format), "12,000"), dialogText())
        click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
        val p = payment(shadowOf(a).nextStartedActivity)
        val us = UserSession.getInstance()
        // The payment activity posts rather than gets. The body carries the session's access
        // token, the member number and the amount without formatting, as point=12000.
        assertEquals("https://127.0.0.1:18443/page/point_purchase", web(p).postedUrl)
        assertEquals("access_token=${us.accessToken}&mb_no=${us.mbNo}&point=12000", web(p).postedData)
        // fetch replays the same post against the local server to show what the page would
        // display: the member, the amount and an unpaid status.
        val page = fetch(web(p).postedUrl!!, web(p).postedData!!)
        assertTrue(page, page.contains("member: Kim Birdie") && page.contains("<li>point: 12000</li>") && page.contains("payment status: unpaid"))
        // nothing done while the page has not finished
        assertFalse(p.isFinishing)
        assertNull(shadowOf(p).nextStartedActivity)
        purchaseFinish(p)
        assertTrue(p.isFinishing)
        assertEquals(Screen.Point, shadowOf(p).nextStartedActivity.getSerializableExtra("webPageType"))

        // no amount or no login: the payment screen closes without posting
        val bad = payment(Intent(app, PurchaseInicisWebActivity::class.java))
        assertTrue(bad.isFinishing)
        assertNull(web(bad).postedUrl)
        UserSession.getInstance().logout(false)
        val noLogin = payment(Intent(app, PurchaseInicisWebActivity::class.java).putExtra("PiwPayAmount", 1000))
        assertTrue(noLogin.isFinishing)
        assertNull(web(noLogin).postedUrl)
    }

    @Test
    fun blackMembershipGoesToTheUnpaidPaymentPage() {
        MainScreenKit.login()
        // Clearing WebStack first means the membership page opened below starts from an empty
        // stack.
        WebManager.WebStack.clear()
        // as the menu opens it: no page type given
        val black = open(BlackMembershipWebActivity::class.java, null)
        val us = UserSession.getInstance()
        val page = Shadow.extract<PostingWebView>(black.findViewById(R.id.webview__wv_main))
        assertEquals("https://127.0.0.1:18443/page/blackmembership", page.postedUrl)
        assertTrue(page.postedData!!.startsWith("access_token=${us.accessToken}&mb_no=${us.mbNo}&"))

        val b = bridge(black)
        // The page's script calls onPurchaseBlackMembership(name, amount) with two strings. The
        // name is form-encoded in the post, so spaces become "+", and the amount is sent as p_amt.
        b.javaClass.getMethod("onPurchaseBlackMembership", String::class.java, String::class.java).invoke(b, "Black 1 year", "55000")
        MainScreenKit.idle()
        val p = payment(shadowOf(black).nextStartedActivity)
        assertEquals("https://127.0.0.1:18443/page/blackmembership_purchase", web(p).postedUrl)
        assertEquals("access_token=${us.accessToken}&mb_no=${us.mbNo}&membership_name=Black+1+year&p_amt=55000", web(p).postedData)
        val html = fetch(web(p).postedUrl!!, web(p).postedData!!)
        assertTrue(html, html.contains("member: Kim Birdie") && html.contains("<li>p_amt: 55000</li>") && html.contains("payment status: unpaid"))
        assertFalse(p.isFinishing)

        // the page says it is done: the membership page is loaded again
        page.postedUrl = null
        purchaseFinish(p)
        assertTrue(p.isFinishing)
        assertEquals("https://127.0.0.1:18443/page/blackmembership", page.postedUrl)
        // Unlike the points flow, this finish starts no activity. The result shows up instead as a
        // reload of the still-open membership web view.
        assertNull(shadowOf(p).nextStartedActivity)
    }

    /** The payment page sends the user to card / ISP apps; a missing app is offered from the store. */
    @Test
    fun paymentPageLinksToPaymentApps() {
        MainScreenKit.login()
        // An amount is enough to get a payment page here; the test only needs its WebViewClient.
        val p = payment(Intent(app, PurchaseInicisWebActivity::class.java).putExtra("PiwPayAmount", 3000))
        val view = p.findViewById<android.webkit.WebView>(R.id.point_purchase__inicis__wv_main)
        val client = web(p).webViewClient
        val pm = shadowOf(app.packageManager)
        // Registers an activity in pkg that answers ACTION_VIEW for the given scheme, so the
        // package manager resolves that scheme to an app.
        fun handles(scheme: String, pkg: String) = android.content.ComponentName(pkg, "$pkg.Main").also {
            pm.addActivityIfNotPresent(it)
            pm.addIntentFilterForActivity(it, android.content.IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
        }
        // Only the store is registered at first, so the kb-acp and ISP links below resolve to no
        // app.
        handles("market", "com.android.vending")
        // checkActivities(true) makes startActivity throw for an intent that resolves to nothing,
        // so every intent started below must match a registered filter. The check is turned off
        // again at the end of the test.
        shadowOf(app).checkActivities(true)
        // pages of the payment site stay in the page, loaded once, by the web view itself
        val shown = web(p).lastLoadedUrl
        // Returning false tells the WebView to load the page itself. lastLoadedUrl staying the
        // same shows the client did not also call loadUrl, which would load the page a second
        // time.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://127.0.0.1:18443/page/card_select"))
        assertEquals(shown, web(p).lastLoadedUrl)
        // a card app that is missing: install offer -> its store page
        assertFalse(client.shouldOverrideUrlLoading(view, "kb-acp://pay?order=1"))
        assertEquals(String.format(app.getString(R.string.point_purcahse__install_payment_app), app.getString(R.string.point_purcahse__payment_app_kb_app_card)), dialogText())
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.kbcard.cxh.appcard", shadowOf(p).nextStartedActivity.dataString)
        // an intent:// link to a missing app: the store search
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://pay#Intent;scheme=bankpay;package=com.example.bankpay;end"))
        assertEquals("market://search?q=com.example.bankpay", shadowOf(p).nextStartedActivity.dataString)
        // an installed app opens with the link
        handles("kb-acp", "com.kbcard.cxh.appcard")
        // Once a filter for kb-acp exists, the same link starts as a view intent with its data
        // unchanged, and the client returns true.
        assertTrue(client.shouldOverrideUrlLoading(view, "kb-acp://pay?order=2"))
        assertEquals("kb-acp://pay?order=2", shadowOf(p).nextStartedActivity.dataString)
        // ISP missing and the offer declined: the payment is cancelled
        assertFalse(client.shouldOverrideUrlLoading(view, "ispmobile://TID=7"))
        click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(app.getString(R.string.point_purcahse__purchase_cancel), ShadowToast.getTextOfLatestToast())
        assertTrue(p.isFinishing)
        shadowOf(app).checkActivities(false)
    }
}
