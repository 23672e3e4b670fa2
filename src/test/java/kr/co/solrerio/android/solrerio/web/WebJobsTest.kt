/*
 * Tests the app's web screens by acting as their pages do. A test opens a screen, calls methods of
 * the object the page sees as window.android, and then answers what the app starts or shows:
 * gallery pickers, dialogs, toasts and new screens. The PostingWebView shadow is installed for
 * every test here, so the url and body given to postUrl can be checked. A MainScreenKit test
 * server holds the files that downloads read and uploads write, and most tests log in first. After
 * each step the tests run MainScreenKit.idle or waitFor, so that work the app posts to the main
 * looper or runs in the background has finished before the asserts.
 */
package kr.co.solrerio.android.solrerio.web

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import app.common2.AppConstants.Screen
import app.base2.CachedViewFragment
import app.friends.FriendInfoDialog
import app.friends.FriendsFragment
import app.friends.FriendsKit
import app.home.MainScreenKit
import app.progress.SwingVideoKit
import app.web.JsDialogChromeClient
import app.web.JsPromptDialogFragment
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.ImageIO
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebViewActivityTest.Companion.bridge
import kr.co.solrerio.android.solrerio.web.WebViewActivityTest.Companion.click
import kr.co.solrerio.android.solrerio.StartSupport.dialogText
import kr.co.solrerio.android.solrerio.web.WebViewActivityTest.Companion.open
import kr.co.solrerio.android.solrerio.web.WebViewActivityTest.Companion.web
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingWebView::class])
class WebJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A page script calls a method of window.android by its name. */
    private fun call(a: Activity, method: String, vararg args: Any) {
        // Picks the first public method with this name and argument count, so overloads that
        // differ only in parameter types are not told apart. It then idles, so the call's posted
        // work runs before the caller asserts.
        val b = bridge(a)
        b.javaClass.methods.first { it.name == method && it.parameterCount == args.size }.invoke(b, *args)
        MainScreenKit.idle()
    }

    /** The user picks [file] in the gallery the app opened (after its permission prompt). */
    private fun pick(a: Activity, file: File, name: String) {
        // The picker must already have been started. Its intent is checked to be ACTION_PICK and
        // is then answered with the new row's uri.
        val picker = MainScreenKit.nextStarted(a)!!
        assertEquals(Intent.ACTION_PICK, picker.action)
        val store = SwingVideoKit.mediaStore()
        // Inserts a gallery row with the given display name, which the app later splits into name
        // and extension. The photo is then copied into the file that backs that row.
        val uri = store.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, android.content.ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        })
        file.copyTo(store.file(uri), true)
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        MainScreenKit.idle()
    }

    /** A noisy photo of w x h, as a camera would save it (noise keeps the JPEG large). */
    private fun photo(w: Int, h: Int): File {
        // The fixed seed 7 gives the same pixels on every run, so file sizes stay stable. A random
        // colour in every pixel keeps JPEG compression from shrinking the file, which is how 1600
        // by 1200 goes past 204800 bytes.
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val r = Random(7)
        for (y in 0 until h) for (x in 0 until w) img.setRGB(x, y, r.nextInt(0xffffff))
        return File.createTempFile("photo", ".jpg").also { ImageIO.write(img, "jpg", it) }
    }

    @Test
    fun videoPageFullScreenAndMp4Download() {
        val server = MainScreenKit.server
        MainScreenKit.login()
        // 3000 bytes that count 0..255 and wrap, so the byte-for-byte compare below catches
        // truncation or reordering.
        val clip = File(server.files, "videos/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3000) { it.toByte() }) }
        // the My Videos page opens a video page
        val list = open(WebViewActivity::class.java, Screen.MyVideos)
        // Asks for a new page as the list page would. The app answers by starting
        // VideoWebActivity, which is built from that intent two lines down.
        bridge(list).newWebPage("/page/video_view", "", false)
        MainScreenKit.idle()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(VideoWebActivity::class.java.name, next.component!!.className)
        val a = Robolectric.buildActivity(VideoWebActivity::class.java, next).setup().get()
        // The relative path is joined to the server base, which gives the full https url.
        assertEquals("https://127.0.0.1:18443/page/video_view", WebViewActivityTest.loaded(a))

        // the page's player goes full screen, Back leaves it and the page stays
        val chrome = web(a).webChromeClient!!
        val player = View(a)
        var hidden = false
        // The lambda is the custom view callback; it sets hidden when the app dismisses the
        // full-screen view.
        chrome.onShowCustomView(player) { hidden = true }
        val cover = a.findViewById<FrameLayout>(R.id.webview__fl_custom_view_container)
        assertEquals(View.VISIBLE to player, cover.visibility to cover.getChildAt(0))
        assertEquals(View.GONE, a.findViewById<WebView>(R.id.webview__wv_main).visibility)
        assertFalse(a.supportActionBar!!.isShowing)
        // Back is consumed while the page is full screen. It hides the player, shows the WebView
        // again and reloads it once, and the screen does not finish.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(hidden)
        assertEquals(View.GONE, cover.visibility)
        assertEquals(1, web(a).reloadInvocations)
        assertFalse(a.isFinishing)

        // download on mobile data: asked first, then the mp4 lands in the gallery
        val store = SwingVideoKit.mediaStore()
        // The url points at the file written above. On mobile data the app asks before
        // downloading, and the positive button lets the download go on.
        call(a, "onDownload", server.httpBase() + "/files/videos/clip.mp4")
        assertEquals(app.getString(R.string.video__msg_network_mobile), dialogText())
        click(DialogInterface.BUTTON_POSITIVE)
        MainScreenKit.waitFor("the download") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.etc__msg_completed_download_file) }
        // The test expects the download at id 1 of the video table, and its bytes must match the
        // served clip exactly.
        val saved = store.file(android.content.ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1))
        assertArrayEquals(clip.readBytes(), saved.readBytes())
        // only mp4 files are downloaded
        call(a, "onDownload", server.httpBase() + "/files/videos/clip.avi")
        click(DialogInterface.BUTTON_POSITIVE)
        // Even after the same confirmation, a url that is not mp4 ends in the cannot-run toast
        // instead of a download.
        assertEquals(app.getString(R.string.etc__msg_task_cannot_run), ShadowToast.getTextOfLatestToast())
        // offline: a message only
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        call(a, "onDownload", server.httpBase() + "/files/videos/clip.mp4")
        assertEquals(app.getString(R.string.video__msg_network_offline), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun profileImageUploadsOverFtp() {
        val server = MainScreenKit.server
        MainScreenKit.login()
        // The permission is granted up front; the test then expects the picker as the next started
        // activity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val a = open(MyInfoWebActivity::class.java, Screen.MyInfo)
        val uploaded = File(server.files, "go/golfer1.jpg")
        // a picked file that is gone: the failure message, nothing sent
        call(a, "uploadImage")
        val picker = MainScreenKit.nextStarted(a)!!
        // Answers the picker with a file uri in the cache folder that was never created, so
        // reading it fails after the confirmation.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(File(app.cacheDir, "gone.jpg"))))
        MainScreenKit.idle()
        click(DialogInterface.BUTTON_POSITIVE)
        MainScreenKit.waitFor("the failure") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.my_info__msg_upload_fail) }
        // The failed read leaves no file on the server.
        assertFalse(uploaded.exists())

        call(a, "uploadImage")
        pick(a, photo(900, 600), "me.jpg")
        assertEquals(app.getString(R.string.my_info__msg_check_change_image), dialogText())
        click(DialogInterface.BUTTON_POSITIVE)
        MainScreenKit.waitFor("the upload") { web(a).lastLoadedUrl == "javascript:imageUpload()" }
        // The file the server received must be between 1 and 204800 bytes (200 KiB), even though
        // the photo was picked at 900 by 600.
        assertTrue(uploaded.isFile && uploaded.length() in 1..204800)
        // the page reloads its image; its load ends the upload
        a.webPage.webClient.onPageFinished(a.findViewById(R.id.webview__wv_main), "https://127.0.0.1:18443/page/my_info")
        // The success toast comes only from this page load, not from the upload itself.
        assertEquals(app.getString(R.string.my_info__msg_upload_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun inquiryFileIsShrunkAndUploadedOverFtp() {
        val server = MainScreenKit.server
        MainScreenKit.login()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val a = open(ServiceInquireWebActivity::class.java, Screen.ServiceInquire)
        call(a, "selectFile")
        val src = photo(1600, 1200)
        // Checks the premise: the source is over the 204800-byte limit, so the size check below
        // passes only if the app shrank it.
        assertTrue(src.length() > 204800)
        pick(a, src, "swing.photo.jpg")
        MainScreenKit.waitFor("the prepared file") { web(a).lastLoadedUrl?.startsWith("javascript:onSelectedFile(") == true }
        // The page gets the name before the last dot, the extension and three numbers. Only the
        // first number, the prepared file's size, is checked, and it must fit within 204800 bytes.
        val m = Regex("""javascript:onSelectedFile\("swing.photo", "jpg", (\d+), (\d+), (\d+)\)""").matchEntire(web(a).lastLoadedUrl!!)!!
        assertTrue(m.groupValues[1].toLong() in 1..204800)

        call(a, "uploadFile", "inquiry_7.jpg")
        MainScreenKit.waitFor("the upload") { web(a).lastLoadedUrl == "javascript:onUploadedFile()" }
        // The server's copy has exactly the size the page was told, so the shrunk file is what was
        // sent.
        assertEquals(m.groupValues[1].toLong(), File(server.files, "online_theongc/inquiry_7.jpg").length())
        // No failure toast appeared for the good upload.
        assertFalse(ShadowToast.getTextOfLatestToast() == app.getString(R.string.service_inquire__msg_fail_upload_file))

        // the server refuses the session: offer a restart; cancel still tells the page
        auth.UserSession.getInstance().setAccessToken("expired")
        call(a, "uploadFile", "inquiry_8.jpg")
        MainScreenKit.waitFor("the refusal") { dialogText() == app.getString(R.string.etc__msg_need_app_restart) }
        // Resets lastLoadedUrl, so the assert after the cancel proves that cancelling loads
        // onUploadedFile again and does not just see the earlier call.
        a.findViewById<WebView>(R.id.webview__wv_main).loadUrl("about:blank")
        click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("javascript:onUploadedFile()", web(a).lastLoadedUrl)
        // The refused upload writes nothing.
        assertFalse(File(server.files, "online_theongc/inquiry_8.jpg").exists())

        // a picked name without an extension: the page gets the whole name and an empty extension
        call(a, "selectFile")
        // For a name with no dot, the whole name becomes the file name and the extension is empty.
        pick(a, photo(40, 30), "swingphoto")
        MainScreenKit.waitFor("the name without extension") { web(a).lastLoadedUrl?.startsWith("javascript:onSelectedFile(\"swingphoto\", \"\", ") == true }
    }

    /**
     * Stores the JsResult the app completes, so a test can read the answer it gave the page.
     */
    private class Answer : JsResult.ResultReceiver {
        var result: JsResult? = null
        override fun onJsResultComplete(r: JsResult) { result = r }
    }

    @Test
    fun scriptAlertConfirmAndPrompt() {
        MainScreenKit.reset()
        // Keeps the controller so the screen can be paused near the end of the test.
        val c = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("webPageType", Screen.Notice)).setup()
        val a = c.get()
        val view = a.findViewById<WebView>(R.id.webview__wv_main)
        val chrome = web(a).webChromeClient as JsDialogChromeClient
        val url = "http://127.0.0.1:18080/page/notice"

        val alert = Answer()
        // true means the app shows its own dialog, with the message text as given.
        assertTrue(chrome.onJsAlert(view, url, "Saved", JsResult(alert)))
        assertEquals("Saved", dialogText())
        // one dialog at a time: a second one is left to the WebView
        assertFalse(chrome.onJsConfirm(view, url, "Again?", JsResult(Answer())))
        click(DialogInterface.BUTTON_POSITIVE)
        // The positive button on an alert confirms the result.
        assertTrue(alert.result!!.result)

        val confirm = JsResult(Answer())
        assertTrue(chrome.onJsConfirm(view, url, "Delete?", confirm))
        click(DialogInterface.BUTTON_NEGATIVE)
        // The negative button on a confirm cancels the result.
        assertTrue(shadowOf(confirm).wasCancelled())

        val prompt = Answer()
        assertTrue(chrome.onJsPrompt(view, url, "Your name?", "Kim", JsPromptResult(prompt)))
        MainScreenKit.idle()
        // A prompt is shown as a dialog fragment found by its tag; the idle before this lets its
        // transaction run.
        var dlg = a.supportFragmentManager.findFragmentByTag(JsPromptDialogFragment.getTag()) as DialogFragment
        val input = dlg.requireView().findViewById<EditText>(R.id.et_ojpd_input)
        // The default value fills the input. Editing it and pressing OK sends back the edited
        // text.
        assertEquals("Kim", input.text.toString())
        input.setText("Lee")
        dlg.requireView().findViewById<View>(R.id.btn_ojpd_ok).performClick()
        MainScreenKit.idle()
        assertEquals("Lee", (prompt.result as JsPromptResult).stringResult)

        // leaving the screen answers an open prompt with cancel
        val left = JsPromptResult(Answer())
        chrome.onJsPrompt(view, url, "", "", left)
        MainScreenKit.idle()
        dlg = a.supportFragmentManager.findFragmentByTag(JsPromptDialogFragment.getTag()) as DialogFragment
        // An empty message hides the message view.
        assertEquals(View.GONE, dlg.requireView().findViewById<View>(R.id.tv_ojpd_message).visibility)
        // Pausing the screen cancels the prompt that is still open.
        c.pause()
        MainScreenKit.idle()
        assertTrue(shadowOf(left).wasCancelled())
    }

    @Test
    fun linksAndLoadErrors() {
        MainScreenKit.login()
        val join = open(WebViewActivity::class.java, Screen.MemberJoin)
        val view = join.findViewById<WebView>(R.id.webview__wv_main)
        val client = web(join).webViewClient as AppWebViewClient
        // web links load in place
        assertFalse(client.shouldOverrideUrlLoading(view, "https://127.0.0.1:18443/page/terms"))
        assertEquals("https://127.0.0.1:18443/page/terms", web(join).lastLoadedUrl)
        // intent:// starts the app it names, as a browsable link
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://cert#Intent;scheme=mobileid;package=com.example.cert;end"))
        val started = shadowOf(join).nextStartedActivity
        assertEquals("mobileid://cert" to true, started.dataString to started.hasCategory(Intent.CATEGORY_BROWSABLE))
        // ... and its store page when that app is missing; store links go to the market
        shadowOf(app).checkActivities(true)
        val market = ComponentName("com.android.vending", "com.android.vending.Market")
        shadowOf(app.packageManager).addActivityIfNotPresent(market)
        shadowOf(app.packageManager).addIntentFilterForActivity(market, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market") })
        // Same link, now with no app for it: the app opens the market details page for the package
        // named in the intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://cert#Intent;scheme=mobileid;package=com.example.cert;end"))
        assertEquals("market://details?id=com.example.cert", shadowOf(join).nextStartedActivity.dataString)
        // A store web link is rewritten to a market url with the same id.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://play.google.com/store/apps/details?id=com.example.golf"))
        assertEquals("market://details?id=com.example.golf", shadowOf(join).nextStartedActivity.dataString)
        // Turns the checks back off, so later starts in this test need no handler.
        shadowOf(app).checkActivities(false)
        // a member page that fails to load shows the no-network page at once
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://127.0.0.1:18443/page/member_join")
        // On the member join page, the error page loads at once, without waiting for the page to
        // finish.
        assertEquals("file:///android_asset/html/no_net/load_error.html", web(join).lastLoadedUrl)
        // The error asset ships with the app and holds HTML.
        assertTrue(app.assets.open("html/no_net/load_error.html").bufferedReader().readText().contains("<html"))

        // other pages: the no-network page once the failed load ends, and the page may ask for the error
        val notice = open(WebViewActivity::class.java, Screen.Notice)
        val nv = notice.findViewById<WebView>(R.id.webview__wv_main)
        val nc = web(notice).webViewClient as AppWebViewClient
        assertFalse(nc.shouldOverrideUrlLoading(nv, "http://127.0.0.1:18080/page/notice/2"))
        // The notice screen posted its page url when it opened; the link check leaves that
        // recorded post unchanged.
        assertEquals("http://127.0.0.1:18080/page/notice", web(notice).postedUrl)
        nc.onPageStarted(nv, "http://127.0.0.1:18080/page/notice", null)
        // The error is kept, not shown, until the page finishes.
        nc.onReceivedError(nv, -6, "net::ERR_CONNECTION_REFUSED", "http://127.0.0.1:18080/page/notice")
        // When the page asks for the app language, the app also passes the kept error to the page
        // script, in the "error code(...)" form the assert shows.
        bridge(notice).getAppLangCode()
        MainScreenKit.idle()
        assertEquals("javascript: updateWebLoadLastError(\"error code(-6) net::ERR_CONNECTION_REFUSED\")", web(notice).lastLoadedUrl)
        nc.onPageFinished(nv, "http://127.0.0.1:18080/page/notice")
        // Finishing the page that failed replaces it with the error asset.
        assertEquals("file:///android_asset/html/no_net/load_error.html", web(notice).lastLoadedUrl)
        // a failed video is no page error
        nv.loadUrl("about:blank")
        nc.onPageStarted(nv, "http://127.0.0.1:18080/page/notice", null)
        // The failing url is a video file, not the page itself, so finishing the page leaves
        // about:blank in place.
        nc.onReceivedError(nv, -2, "x", "http://127.0.0.1:18080/files/clip.mp4")
        nc.onPageFinished(nv, "http://127.0.0.1:18080/page/notice")
        assertEquals("about:blank", web(notice).lastLoadedUrl)
        // a load that never ends times out with a message
        nc.onPageStarted(nv, "http://127.0.0.1:18080/page/notice", null)
        // Advances the main looper one millisecond past the client's timeout. The finish that
        // follows shows the timeout toast.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(nc.timeout + 1))
        nc.onPageFinished(nv, "http://127.0.0.1:18080/page/notice")
        assertEquals(app.getString(R.string.etc__msg_load_webpage_timeout), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun friendsWebTabs() {
        // Resets the friend fixtures and logs in through the settings screen, which serves as the
        // host for FriendsKit's login.
        FriendsKit.reset()
        val host = Robolectric.buildActivity(kr.co.solrerio.android.solrerio.ui.settings.SettingsActivity::class.java).setup().get()
        FriendsKit.loginAndActivate(host, "golfer1", "pass1234")
        val c = Robolectric.buildActivity(kr.co.solrerio.android.solrerio.ui.main.MainActivity::class.java).setup()
        val main = c.get()
        // Tab 2 of the main screen holds the friends screen; the pause and resume then run its
        // lifecycle once more before the checks.
        main.findViewById<com.google.android.material.tabs.TabLayout>(R.id.main__tab_layout).getTabAt(2)!!.select()
        c.pause().resume()
        MainScreenKit.idle()
        // the four web tabs of the friends screen: each loads its page for the member
        val tabs = main.findViewById<com.google.android.material.tabs.TabLayout>(R.id.friends_fm__tab_layout)
        val pages = listOf("friends_tup", "friends_rank", "friends_long", "friends_near")
        val friends = main.supportFragmentManager.fragments.filterIsInstance<FriendsFragment>().single()
        val pager = main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.friends_fm__tab_view_pager)
        for ((i, name) in pages.withIndex()) {
            // Friends tab 0 is not a web tab, so the four pages sit at tabs 1 to 4, hence i + 1.
            tabs.getTabAt(i + 1)!!.select()
            // the pager's scroll callback (no scrolling happens here) shows the page
            CachedViewFragment.hideFragmentAt(pager, i + 1)
            MainScreenKit.idle()
            // Several web fragments can exist at once, so the test picks the one whose posted url
            // ends in this page name.
            val fragment = friends.childFragmentManager.fragments.filterIsInstance<WebFragment>()
                .single { Shadow.extract<PostingWebView>(it.requireView().findViewById(R.id.webview_fm__wv_main)).postedUrl?.endsWith("/page/$name") == true }
            val page = Shadow.extract<PostingWebView>(fragment.requireView().findViewById(R.id.webview_fm__wv_main))
            assertEquals("https://127.0.0.1:18443/page/$name", page.postedUrl)
            // The body of each post starts with the logged-in member's id.
            assertTrue(page.postedData!!.startsWith("mb_id=golfer1&"))
        }
        // the page's friend link opens the friend's card; its Back does not leave the app
        val page = Shadow.extract<PostingWebView>(friends.childFragmentManager.fragments.filterIsInstance<WebFragment>().first().requireView().findViewById(R.id.webview_fm__wv_main))
        val b = page.getJavascriptInterface("android") as WebBridge
        // getMethod needs the primitive long type to reach a method declared with a long
        // parameter. The id 1003 opens that friend's card.
        b.javaClass.getMethod("onClickFriend", Long::class.javaPrimitiveType).invoke(b, 1003L)
        MainScreenKit.idle()
        val card = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertTrue(card is FriendInfoDialog && card.isShowing)
        assertEquals("Park Par", card.findViewById<android.widget.TextView>(R.id.tv_ffid_friend_name).text)
        // Per the assert, goBack from the page leaves the main screen running.
        b.goBack()
        MainScreenKit.idle()
        assertFalse(main.isFinishing)
    }

    /** The shop list page as MainActivity's (unlisted) shop web tab builds it. */
    @Test
    fun shopListWebTab() {
        MainScreenKit.reset()
        val main = Robolectric.buildActivity(kr.co.solrerio.android.solrerio.ui.main.MainActivity::class.java).setup().get()
        // The webUse argument tells the tab which page to show.
        val tab = WebFragment().apply { arguments = android.os.Bundle().apply { putSerializable("webUse", Screen.ShopList) } }
        // commitNow makes the view exist, so requireView works on the next line.
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        val view = tab.requireView().findViewById<WebView>(R.id.webview_fm__wv_main)
        val page = Shadow.extract<PostingWebView>(view)
        // Per the assert, this hide() call is what posts the shop list url.
        tab.hide()
        assertEquals("http://127.0.0.1:18080/page/shop_list", page.postedUrl)
        // once loaded it is kept when the tab shows again
        val client = page.webViewClient as AppWebViewClient
        client.onPageStarted(view, page.postedUrl, null)
        client.onPageFinished(view, page.postedUrl)
        // Clearing the recorded url shows whether a second hide() posts again. It stays null, so a
        // page that has loaded is kept.
        page.postedUrl = null
        tab.hide()
        assertEquals(null, page.postedUrl)
        // Back walks the page's own history first
        assertFalse(tab.goBackInWeb())
        page.setCanGoBack(true)
        assertTrue(tab.hasWebHistory() && tab.goBackInWeb())
        // With history, goBack runs exactly once on the page.
        assertEquals(1, page.goBackInvocations)
    }
}
