/*
 * Shows a popup for a system push that arrives as a parcelable intent extra, and its behaviour
 * depends on the push's popup type. Type 0 or a missing push closes at once on resume. Type 1 gets
 * a custom title bar. Type 2 shows the bottom container and is only marked closed after "hide
 * next". The page load waits until layout: onResumeSetup blanks the WebView and registers
 * layoutListener, which builds the final URL from the WebView's measured size, attaches a
 * WebPageLoader with a JsBridge and loads it. Closing saves the push state to preferences when
 * needed, starts the next intent from IntroActivity.state, and finishes unless that intent targets
 * this class. The closing flag is set for an immediate close so onPause skips WebView and cookie
 * pausing, and onNewIntent clears it.
 */
package kr.co.solrerio.android.solrerio.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.TextView
import app.base.BaseActivity
import app.common2.AppConstants
import app.core.DeviceFeatures
import app.geometry.Size2
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebBridge
import kr.co.solrerio.android.solrerio.web.WebManager
import kr.co.solrerio.android.solrerio.web.WebPageLoader
import kr.co.solrerio.android.solrerio.web.WebViewActivity
import app.push.SystemPush
import app.base2.UiStyleActivity.TopUiStyle

/**
 * 시스템 푸시 알림 시 보여지는 팝업 처리용 액티비티
 */
class SystemPushPopupActivity : BaseActivity() {

    /**
     * Read from the intent in onCreate and onNewIntent; when it is null, onResumeSetup closes the
     * activity right away.
     */
    private var pushInfo: SystemPush? = null
    /**
     * Set only by onClickHideNext and never reset, so for type 2 it decides whether closing marks
     * the popup as closed.
     */
    private var hideNextClicked: Boolean = false
    /**
     * True while an immediate close from onResumeSetup is under way; onClickClose then skips
     * saving state, and onPause skips pausing.
     */
    private var closing: Boolean = false

    private var webController: WebPageLoader? = null
    /**
     * Stays null until layout gives the WebView a non-zero size; onNewIntent resets it to force a
     * fresh load.
     */
    private var webViewSize: Size2? = null

    private var urlText: TextView? = null
    private var webView: WebView? = null
    private var bottomContainer: ViewGroup? = null

    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val width = webView!!.width
            val height = webView!!.height
            // Early layout passes can report 0 x 0; those are ignored and the listener stays
            // registered.
            if (width > 0 && height > 0) {
                webViewSize = Size2(width, height)
                var message = ""
                var url = ""
                pushInfo?.let {
                    message = it.getAlertMessage()
                    url = it.getPopupUrl()
                }
                if (!url.isBlank()) {
                    val extra = StringBuffer()

                    // Flag 1 adds the view size and flag 2 adds mb_os=1; with both flags, a 320 x
                    // 480 view and a URL of "page?a=1", the result is
                    // "page?a=1&webview_width=320&webview_height=480&mb_os=1".
                    if (pushInfo!!.hasUrlFlag(1)) {
                        extra.append("webview_width=${webViewSize!!.width}&webview_height=${webViewSize!!.height}")
                    }
                    if (pushInfo!!.hasUrlFlag(2)) {
                        // Adds a separator only when the size parameters are already present.
                        if (!extra.isBlank()) {
                            extra.append("&")
                        }
                        extra.append("mb_os=1")
                    }

                    if (!extra.isBlank()) {
                        // append to an existing query string or start a new one
                        url += (if (url.contains("?")) {
                            '&'
                        } else {
                            '?'
                        }).toString() + extra.toString()
                    }
                }
                // The alert message is used as the loader's title, and a loader is built even when
                // the URL is blank.
                webController = WebPageLoader(AppConstants.Screen.EtcWeb, message, false, url, "")

                // bridge

                val bridge = JsBridge(AppConstants.Screen.EtcWeb, webController!!.title, this@SystemPushPopupActivity, webView!!)

                // attach
                webController!!.attach(this@SystemPushPopupActivity, webView, bridge)
                webController!!.load()

                // Removed only once a size is known, so zero-size callbacks keep waiting.
                webView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
    }

    /**
     * A missing push or type 1 gets the custom action bar; any other type hides the action bar.
     */
    override fun defaultUiStyle(): TopUiStyle {
        pushInfo?.let {
            if (it.getPopupType() != 1) {
                return TopUiStyle.ActionBarOnlyHide
            }
        }
        return TopUiStyle.ActionBarCustom
    }

    override fun onResumeSetup() {
        pushInfo?.let {
            if (it.getPopupType() == 0) {
                closing = true
                onClickClose(null)
                return
            }

            // Only type 2 shows the bottom container.
            bottomContainer!!.visibility = if (it.getPopupType() == 2) View.VISIBLE else View.GONE

            if (it.getPopupType() == 1) {
                setTitleText(titleOrDefault)
            }

            if (!DeviceFeatures.instance.hasCompatSupport()) {
                CookieSyncManager.getInstance().startSync()
            }

            webView?.onResume()

            // The page is only loaded the first time, or after onNewIntent cleared the size, so a
            // plain resume keeps the current page.
            if (webViewSize == null || webViewSize!!.width == 0 || webViewSize!!.height == 0) {
                // clear
                webView?.loadUrl("about:blank")

                // observe
                webView?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
            }
            return

        }

        // fail
        closing = true
        onClickClose(null)
    }

    override fun onBackPressed() {
        onClickClose(null)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickClose(view: View?) {
        if (!closing) {
            pushInfo!!.let {
                var closeChange = false
                if (it.getPopupType() == 1) {
                    it.setPopupClosed(true)
                    closeChange = true
                } else if (it.getPopupType() == 2 && hideNextClicked) {
                    it.setPopupClosed(true)
                    closeChange = true
                }
                if (closeChange) {
                    val id = pushInfo?.getPushIdString()
                    val prefs = getSharedPreferences("PrefSystemPush", Context.MODE_PRIVATE)
                    // Only overwrites a push entry that is already stored, writing the updated
                    // push as JSON under its id string.
                    if (prefs.contains(id)) {
                        val editor = prefs.edit()
                        editor.putString(id, pushInfo!!.toJsonString())
                        editor.apply()
                    }
                }
            }
        }

        // redirect

        val nextIntent = IntroActivity.state.createNextIntent(this)
        // Stays false when there is no next intent or its class extra is not a Class, so the
        // activity finishes.
        var noFinish = false
        nextIntent?.let {
            val cls = it.getSerializableExtra("IpphActivityClass")
            val noCloseCls: Class<*>? = if (cls is Class<*>) {
                cls
            } else {
                null
            }
            noFinish = if (noCloseCls != null) {
                // If the next screen is this popup again, the activity stays open and the started
                // intent takes over from here.
                noCloseCls == SystemPushPopupActivity::class.java
            } else {
                false
            }
            startActivity(it)
        }

        if (noFinish) {
            return
        }

        // close
        finish()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onClickHideNext(view: View?) {
        hideNextClicked = true
        onClickClose(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so overrides that the base class calls during creation
        // can already read the push.
        pushInfo = intent.getParcelableExtra(EXTRA_KEY)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.system_push_popup__activity)
        urlText = findViewById(R.id.system_push_popup__tv_url)
        webView = findViewById(R.id.system_push_popup__wv_main)
        bottomContainer = findViewById(R.id.system_push_popup__vg_bottom)

        webView?.let { WebManager.applyWebSettings(it) }

        // When network logging is on, the URL text view is shown but starts empty.
        if (AppConfig.netLog) {
            urlText!!.visibility = View.VISIBLE
            urlText!!.text = ""
        } else {
            urlText!!.visibility = View.GONE
        }

        // create session

        if (!DeviceFeatures.instance.hasCompatSupport()) {
            CookieSyncManager.createInstance(this)
        }
    }

    /**
     * Replacing the push drops any pending layout listener and the known size, so the next
     * onResumeSetup blanks the view and loads the new push's page.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent?.let {
            pushInfo = it.getParcelableExtra(EXTRA_KEY)
            setTopUiStyle(defaultUiStyle())
        }

        // cancel listener
        webView!!.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        webViewSize = null
        closing = false
    }

    override fun onPause() {
        super.onPause()
        // Skips pausing when the activity is closing right away from onResumeSetup, since the
        // WebView and cookie sync were never resumed.
        if (closing) {
            return
        }

        if (!DeviceFeatures.instance.hasCompatSupport()) {
            CookieSyncManager.getInstance().stopSync()
        }
        webView?.onPause()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView?.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView?.saveState(outState)
    }

    /**
     * Falls back to the system push title string when the alert message is null or blank.
     */
    private val titleOrDefault: String
        get() {
            var title: String? = null
            pushInfo?.let {
                title = it.getAlertMessage()
            }
            return if (title.isNullOrBlank()) {
                getString(R.string.top_title__system_push)
            } else title.orEmpty()
        }

    /**
     * With compat support, the WebView reloads only if it has back history; otherwise the loader
     * loads the page again from its start. Without compat support, the WebView always reloads.
     */
    private fun reloadOrBack() {
        val canBack: Boolean = if (DeviceFeatures.instance.hasCompatSupport()) {
            webView != null && webView!!.canGoBack()
        } else {
            true
        }
        if (canBack) {
            webView?.reload()
        } else {
            webController?.load()
        }
    }

    private fun openUrl(url: String?) {
        // Opens the URL with the popup's own title, not a title from the page.
        openWebViewActivity(titleOrDefault, url)
    }

    private fun openWebViewActivity(title: String?, url: String?) {
        val intent = Intent(this, WebViewActivity::class.java)

        intent.putExtra("webPageType", AppConstants.Screen.EtcWeb)
        if (title != null && !title.isBlank()) {
            intent.putExtra("title", title)
        }
        intent.putExtra("urlString", url)
        intent.putExtra("isSuffixUrl", false)

        startActivity(intent)
    }

    /**
     * Each bridge callback is posted to the UI thread, because JavaScript interface calls arrive
     * off the main thread. The callbacks act only if the activity really is a
     * SystemPushPopupActivity.
     */
    private class JsBridge(
        webPageType: AppConstants.Screen,
        title: String,
        activity: Activity,
        wvMain: WebView
    ) : WebBridge(webPageType, title, activity, wvMain) {

        @JavascriptInterface
        override fun reload() {
            runOnUiThread {
                (activity as? SystemPushPopupActivity)?.reloadOrBack()
            }
        }

        @JavascriptInterface
        override fun goBack() {
            runOnUiThread {
                (activity as? SystemPushPopupActivity)?.onClickClose(null)
            }
        }

        @JavascriptInterface
        override fun newWebPage(url: String?, title: String?, hiddenToolbar: Boolean) {
            runOnUiThread {
                if (url == null) {
                    return@runOnUiThread
                }
                (activity as? SystemPushPopupActivity)?.openWebViewActivity(title, url)
            }
        }

        @JavascriptInterface
        override fun scorecard(url: String?) {
            runOnUiThread {
                if (url == null) {
                    return@runOnUiThread
                }
                (activity as? SystemPushPopupActivity)?.openUrl(url)
            }
        }

        @JavascriptInterface
        fun getWebViewWidth(): Int {
            val view: SystemPushPopupActivity? = activity as? SystemPushPopupActivity
            val size: Size2? = view?.webViewSize
            return size?.width ?: 0
        }

        @JavascriptInterface
        fun getWebViewHeight(): Int {
            val view: SystemPushPopupActivity? = activity as? SystemPushPopupActivity
            val size: Size2? = view?.webViewSize
            return size?.height ?: 0
        }
    }

    companion object {
        /**
         * Intent extra key under which the parcelable push is passed to this activity.
         */
        const val EXTRA_KEY = "ShowSystemPush"
    }
}
