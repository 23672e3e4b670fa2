/*
 * Drives WebViewActivity under Robolectric. Each test builds the activity from an intent carrying
 * a Screen, reads what the shadowed WebView was told to load or post, and calls the JavaScript
 * interface registered as "android" directly, the way a page script would. The companion helpers
 * share one path: open builds and sets up the activity, web extracts the PostingWebView shadow of
 * the view webview__wv_main, bridge and loaded read from that shadow, and click presses a button
 * on the latest AlertDialog. Each test sets the login state first with MainScreenKit.login or
 * reset, because UserSession is read through getInstance. Most steps that set off app work are
 * followed by MainScreenKit.idle() before anything is asserted.
 */
package kr.co.solrerio.android.solrerio.web

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.common2.AppConstants.Screen
import app.home.MainScreenKit
import app.ui.CheckPasswordDialog
import auth.UserSession
import java.net.HttpURLConnection
import java.net.URL
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.StartSupport.dialogText
import kr.co.solrerio.android.solrerio.ui.ExitAppCompatActivity
import kr.co.solrerio.android.solrerio.ui.LoginActivity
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

/** Opens pages as the app does; the page's own part (script calls into window.android) is played on the bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingWebView::class])
class WebViewActivityTest {
    /**
     * The application Robolectric created for the running test; it supplies string resources,
     * permission grants and the package and location services.
     */
    private val app = RuntimeEnvironment.getApplication()

    companion object {
        // Builds the activity from an intent aimed at cls and runs it through setup (create,
        // start, resume). It then calls MainScreenKit.idle(), so assertions come after that.
        // extras runs after the screen extra is put, so a caller can add to it or override it.
        fun <T : Activity> open(cls: Class<T>, screen: Screen?, extras: Intent.() -> Unit = {}): T =
            Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls).apply {
                // With screen null no "webPageType" extra is put at all. The caller-given url case
                // at the end of the first test relies on this.
                if (screen != null) putExtra("webPageType", screen)
                extras()
            }).setup().get().also { MainScreenKit.idle() }

        // Shadow.extract gives the Robolectric shadow of the WebView. It is a PostingWebView
        // because the class-level @Config registers that shadow, and its recorded loads and posts
        // are what the tests check.
        fun web(a: Activity): PostingWebView = Shadow.extract(a.findViewById<WebView>(R.id.webview__wv_main))
        // The object the activity registered under the name "android", cast to WebBridge so tests
        // can call its methods as page script would call window.android.
        fun bridge(a: Activity) = web(a).getJavascriptInterface("android") as WebBridge
        // A post wins over a plain load: postedUrl is checked first, so a page opened by POST
        // reports that URL. The result is null when neither happened, as in the logged-out case.
        fun loaded(a: Activity): String? = web(a).postedUrl ?: web(a).lastLoadedUrl

        /** Plays the WebView's request: posts what the app posted to the page and returns the page. */
        fun fetch(url: String, body: String): String = (URL(url).openConnection() as HttpURLConnection).run {
            // Setting doOutput makes HttpURLConnection send the request as a POST. The body is
            // written and its stream closed before inputStream is read, and that read sends the
            // request and returns the page as text.
            doOutput = true
            outputStream.use { it.write(body.toByteArray()) }
            inputStream.bufferedReader().readText()
        }

        // which is one of the DialogInterface.BUTTON_* constants. The cast assumes the most recent
        // dialog is an androidx AlertDialog. The idle afterwards lets the button's effects show
        // before the caller asserts.
        fun click(which: Int) { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick(); MainScreenKit.idle() }
    }

    @Test
    fun eachPageTypeOpensItsUrlWithItsParameters() {
        // Logged in first, because a member page such as MyInfo sends a logged-out user to login
        // instead of loading (see aLoggedOutUserIsSentToLoginFirst).
        MainScreenKit.login()
        // Two bases: s is https on port 18443 and p is http on port 18080. The map therefore
        // states, per screen, which base the activity must pick.
        val s = "https://127.0.0.1:18443/page/"
        val p = "http://127.0.0.1:18080/page/"
        // FailConnection is the only entry pointing at a bundled asset rather than the local
        // server.
        val pages = mapOf(
            Screen.ScoreCard to s + "score_card", Screen.VideoGenic to p + "v2/video_genic", Screen.MyInfo to s + "my_info",
            Screen.ScreenSetup to s + "screen_setup", Screen.Notice to p + "notice", Screen.Point to s + "point",
            Screen.NatureCourse to p + "nature_course", Screen.CodeLogin to s + "code_login", Screen.ServiceInquire to s + "service_inquire",
            Screen.AgreeContent to p + "agree_content", Screen.PrivacyContent to p + "privacy_content",
            Screen.MemberFindIdPwd to s + "member_find_id_pwd", Screen.MemberJoin to s + "member_join",
            Screen.MemberModify to s + "v2/member_modify", Screen.FriendsTup to s + "friends_tup", Screen.FriendsRank to s + "friends_rank",
            Screen.FriendsLong to s + "friends_long", Screen.FriendsNear to s + "friends_near",
            Screen.SetMyFavoriteShop to s + "set_my_favorite_shop", Screen.ViewMyFavoriteShop to s + "view_my_favorite_shop",
            Screen.BookingList to s + "booking_list", Screen.ShopList to p + "shop_list", Screen.Trophy to s + "trophy",
            Screen.ItemList to s + "item_list", Screen.Coin to s + "coin", Screen.OpenSourceLicense to p + "open_source_license",
            Screen.MyVideos to s + "v2/my_video", Screen.SimpleSignUp to s + "v2/simple_sign_up", Screen.AiGolf to s + "v2/ai_golf",
            Screen.JpChampionship to s + "v2/jp_championship", Screen.BlackMembership to s + "blackmembership",
            Screen.ClubChamp to s + "club_champ", Screen.UDRLessonCoupon to s + "udr_lesson_coupon", Screen.TeeUpList to s + "teeup_list_v2",
            Screen.UdrReservation to s + "udr_reservation", Screen.UdrPro to s + "udr_pro",
            Screen.FailConnection to "file:///android_asset/html/no_net/load_error.html")
        val posted = HashMap<Screen, String?>()
        for ((screen, url) in pages) {
            val a = open(WebViewActivity::class.java, screen)
            // screen.name is the failure message, so a wrong URL names the screen that broke.
            assertEquals(screen.name, url, loaded(a))
            posted[screen] = web(a).postedData
        }
        val token = UserSession.getInstance().accessToken
        // ver is the common tail. Notice posts exactly it, while MyVideos and BlackMembership put
        // it after the token. For versionCode 57 it reads mb_os=1&app_ver_code=57.
        val ver = "mb_os=1&app_ver_code=" + kr.co.solrerio.android.solrerio.MyApplication.instance.versionCode
        assertEquals(ver, posted[Screen.Notice])
        // Only prefixes or parts of these bodies are fixed, so values the test doesn't pin can
        // vary: the field after mb_hidden=, or the device text after mobile_info=Android+ (form
        // encoding turns a space into +, as in Android+14).
        assertTrue(posted[Screen.ScoreCard]!!.startsWith("mb_id=golfer1&mb_hidden="))
        assertTrue(posted[Screen.MyVideos]!!.startsWith("access_token=$token&$ver"))
        assertEquals("access_token=$token&mb_no=${UserSession.getInstance().mbNo}&$ver", posted[Screen.BlackMembership])
        assertTrue(posted[Screen.ServiceInquire]!!.contains("&mobile_info=Android+"))
        assertTrue(posted[Screen.MemberFindIdPwd]!!.endsWith("&support_associate=Y"))
        // the server knows the member the page was posted for
        assertTrue(fetch(pages[Screen.MyVideos]!!, posted[Screen.MyVideos]!!).contains("member: Kim Birdie"))

        // any other page: a url the caller gives, loaded as it is when nothing is to be posted
        val etc = open(WebViewActivity::class.java, null) { putExtra("urlString", "/page/event"); putExtra("title", "Event") }
        assertEquals(p + "event", web(etc).lastLoadedUrl)
        assertNull(web(etc).postedUrl)
    }

    @Test
    fun aLoggedOutUserIsSentToLoginFirst() {
        // After reset the test expects no user. Opening MyInfo therefore shows the login-needed
        // toast and starts LoginActivity for a result instead of loading anything.
        MainScreenKit.reset()
        val a = open(WebViewActivity::class.java, Screen.MyInfo)
        assertEquals(app.getString(R.string.login__msg_login_need_service), ShadowToast.getTextOfLatestToast())
        // The recorded intent is kept because receiveResult needs it to route the cancel back to
        // the same request.
        val login = shadowOf(a).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        // Null means neither a post nor a load reached the WebView before login.
        assertNull(loaded(a))
        // back from login without logging in: the page closes
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_CANCELED, null)
        assertTrue(a.isFinishing)
        // a public page needs no login; its login link blanks it and opens the login screen
        val notice = open(WebViewActivity::class.java, Screen.Notice)
        assertEquals("http://127.0.0.1:18080/page/notice", loaded(notice))
        bridge(notice).onLogin()
        MainScreenKit.idle()
        assertEquals("about:blank", web(notice).lastLoadedUrl)
        assertEquals(LoginActivity::class.java.name, shadowOf(notice).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun bridgeNavigationDataAndAlerts() {
        MainScreenKit.login()
        val a = open(WebViewActivity::class.java, Screen.MemberModify)
        val b = bridge(a)

        b.newWebPage("/page/event_detail", "Event", false)
        MainScreenKit.idle()
        val sub = shadowOf(a).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, sub.component!!.className)
        assertEquals(Screen.MemberModify, sub.getSerializableExtra("rootWebPageType"))
        // Robolectric only records started activities, so the test builds the sub-page from the
        // recorded intent to see what it loads.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, sub).setup().get()
        assertEquals("https://127.0.0.1:18443/page/event_detail", loaded(page))

        // The new page must post answer=42 to the given absolute URL. fetch replays that post
        // against the local server and finds the field echoed as an HTML list item.
        b.newWebPagePost("https://127.0.0.1:18443/page/result", "answer=42", "", false)
        MainScreenKit.idle()
        val posted = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals("https://127.0.0.1:18443/page/result", web(posted).postedUrl)
        assertEquals("answer=42", web(posted).postedData)
        assertTrue(fetch(web(posted).postedUrl!!, web(posted).postedData!!).contains("<li>answer: 42</li>"))

        // The key updated_nickname makes the bridge write the value into UserSession.
        // getLoginUserNo then reads back the session's mbNo.
        b.sendDataToApp("updated_nickname", "Eagle Kim")
        MainScreenKit.idle()
        assertEquals("Eagle Kim", UserSession.getInstance().nickname)
        assertEquals(UserSession.getInstance().mbNo, b.getLoginUserNo())

        b.sendMessage("saved")
        MainScreenKit.idle()
        assertEquals("saved", ShadowToast.getTextOfLatestToast())

        // The last argument is a JavaScript function name. Pressing the positive button loads it
        // as a call with no arguments, javascript:afterSave().
        b.showAlert("Notice", "Saved. Go on?", "afterSave")
        MainScreenKit.idle()
        assertEquals("Saved. Go on?", dialogText())
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("javascript:afterSave()", web(a).lastLoadedUrl)

        // Calling goBack from this first page finishes the activity.
        b.goBack()
        MainScreenKit.idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun bridgePhoneOtherAppsGpsAndPassword() {
        MainScreenKit.login()
        val a = open(WebViewActivity::class.java, Screen.MemberModify)
        val b = bridge(a)
        val pm = shadowOf(app.packageManager)

        // phone call: permission, then the dialer with the number
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // A dialer component with an ACTION_CALL filter for tel: is registered so a call target
        // resolves. The intent started is nonetheless ACTION_DIAL with the number, as asserted
        // below.
        val dialer = ComponentName("com.android.phone", "com.android.phone.Dialer")
        pm.addActivityIfNotPresent(dialer)
        pm.addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_CALL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
        b.phoneCall("0212345678")
        MainScreenKit.idle()
        val dial = MainScreenKit.nextStarted(a)!!
        assertEquals(Intent.ACTION_DIAL to "tel:0212345678", dial.action to dial.dataString)

        // another app: missing -> its store page
        assertFalse(b.isInstalledAppPackage("com.example.golfgame"))
        assertFalse(b.executeApp("com.example.golfgame", true))
        assertEquals("market://details?id=com.example.golfgame", shadowOf(a).nextStartedActivity.dataString)

        // GPS: location service off -> the settings screen is offered
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        // Both the network and GPS providers are switched off, so no location provider is
        // available.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        b.checkGps()
        MainScreenKit.nextStarted(a)
        assertEquals(app.getString(R.string.loc_service__msg_turn_on_service), dialogText())
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).nextStartedActivityForResult.intent.action)
        // service on: one lookup; its fix goes to the page encrypted, and the server's page reads it
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        b.checkGps()
        MainScreenKit.nextStarted(a)
        // One fix is fed to the listener the lookup registered. The coordinates come back only as
        // two word-character tokens in javascript:onGps('…', '…'). The local server turns them
        // back into values with eight decimals, such as 37.39460000.
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 37.3946; longitude = 127.1112 })
        MainScreenKit.idle()
        // matchEntire requires the whole URL to be that call, and \w+ allows only letters, digits
        // and underscores in each token.
        val gps = Regex("""javascript:onGps\('(\w+)', '(\w+)'\)""").matchEntire(web(a).lastLoadedUrl!!)!!
        val page = MainScreenKit.send("/page/gps?lat=${gps.groupValues[1]}&lng=${gps.groupValues[2]}", "")
        assertTrue(page, "lat: 37.39460000" in page && "lng: 127.11120000" in page)
        // After the single fix no listener is left, so the lookup ends with its first location.
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty())
        // a lost provider ends the next lookup with a message
        b.checkGps()
        MainScreenKit.nextStarted(a)
        // Checked before disabling the provider, to prove the lookup really started and that the
        // later empty list comes from its end.
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isNotEmpty())
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        MainScreenKit.idle()
        assertEquals(app.getString(R.string.member__msg_fail_check_my_location), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty())

        // password dialog: what the user types goes to the page as a JS string
        b.showPwdDialog()
        MainScreenKit.idle()
        // The dialog is found by the tag CheckPasswordDialog gives, and its views are reached
        // through the dialog window's decor view.
        val dlg = a.supportFragmentManager.findFragmentByTag(CheckPasswordDialog.getTagName()) as DialogFragment
        val view = dlg.dialog!!.window!!.decorView
        view.findViewById<EditText>(R.id.et_tcpccpd_pwd).setText("pa\"ss")
        view.findViewById<View>(R.id.btn_tcpccpd_ok).performClick()
        // The typed value pa"ss holds a double quote. The page gets javascript:
        // checkPwd("pa\"ss"), with the inner quote backslash-escaped, so it can't close the JS
        // string early.
        assertEquals("javascript: checkPwd(\"pa\\\"ss\")", web(a).lastLoadedUrl)
    }

    @Test
    fun deactivateAccountFromTheMemberPage() {
        MainScreenKit.login()
        // only the member modify page may deactivate
        val notice = open(WebViewActivity::class.java, Screen.Notice)
        // before holds whatever dialog was latest. On Notice, checkDeactivateAccount must show
        // nothing, so the latest dialog is still the same object, compared by identity.
        val before = ShadowDialog.getLatestDialog()
        bridge(notice).checkDeactivateAccount()
        MainScreenKit.idle()
        assertTrue(before === ShadowDialog.getLatestDialog())

        val a = open(WebViewActivity::class.java, Screen.MemberModify)
        bridge(a).checkDeactivateAccount()
        MainScreenKit.idle()
        assertEquals(app.getString(R.string.member_deactivate_account__msg_check_deactivate), dialogText())
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("javascript:startDeactivateAccount()", web(a).lastLoadedUrl)
        // Confirming already leaves UserSession without valid user data, before the page reports
        // the server side done.
        assertFalse(UserSession.getInstance().isUserDataValid)
        // the page reports the server side done; the dialog waits for the push token task too
        bridge(a).finishDeactivateAccount()
        // The finish message's format is filled with the app's name.
        val done = String.format(app.getString(R.string.member_deactivate_account__msg_format_finish_deactivate), app.getString(R.string.solrerio_app__name))
        // A condition on the dialog text is waited for instead of one idle, since the dialog also
        // depends on the push token task.
        MainScreenKit.waitFor("the completion dialog") { dialogText() == done }
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(ExitAppCompatActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
