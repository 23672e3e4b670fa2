/*
 * Runs a card or point payment inside a WebView and closes itself when the payment ends. onCreate
 * sets up the WebView, then startPurchaseRequest checks the login session and intent extras and
 * posts a form to either a point-purchase page or a membership page. The page reports completion
 * by calling purchaseFinish on the JavaScript object named "android", which reaches
 * handlePurchaseResult on the UI thread; that method opens the point screen or reloads the
 * previous web page, then finishes. Links with other schemes are turned into intents for external
 * payment apps, with install dialogs or a market search when no app handles them. The requested
 * flag stops a second post, and the activity is pushed onto WebManager.WebStack in onCreate and
 * popped in onDestroy.
 */
package kr.co.solrerio.android.solrerio.ui.purchase

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.common2.AppConstants
import app.core.AppModeChecker
import app.core.BaseApplication
import app.core.DeviceFeatures
import app.core.SyLog
import app.core.UiHelper
import app.util.HttpRequest
import java.io.UnsupportedEncodingException
import java.net.URISyntaxException
import java.security.Security
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.WebBridge
import kr.co.solrerio.android.solrerio.web.WebManager
import kr.co.solrerio.android.solrerio.web.WebUrls
import kr.co.solrerio.android.solrerio.web.WebViewActivity
import payment.inicis.InicisResult
import auth.UserSession

class PurchaseInicisWebActivity : Activity() {
    /**
     * Set only after a post has been sent; once true, startPurchaseRequest returns null without
     * posting again, including when onNewIntent calls it.
     */
    private var requested: Boolean = false
    /**
     * True when the item title extra is null or blank; it picks the page to post to and what
     * handlePurchaseResult opens on FINISH.
     */
    private var pointPurchase: Boolean = false
    private lateinit var _svLog: ScrollView
    private lateinit var _tvLog: TextView
    private lateinit var _wvMain: WebView
    /**
     * Filled in onCreate before any page loads; shouldOverrideUrlLoading matches an unlaunchable
     * link's data string against each scheme to choose which app to offer for install.
     */
    private lateinit var _appCardInfos: Array<AppCardInfo>

    /**
     * Each call of either install-dialog method replaces this with a newly created dialog.
     */
    private var installDialog: AlertDialog? = null


    private fun showPaymentAppInstallDialog() {
        val installMsg: String = String.format(
                getString(R.string.point_purcahse__install_payment_app),
                getString(R.string.point_purcahse__payment_app_isp)
        )

        val thisActivity = this
        installDialog = AlertDialog.Builder(this).setMessage(installMsg)
                .setPositiveButton(R.string.point_purcahse__install) { dialog, which ->
                    val u = Uri.parse("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp")
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = u
                    thisActivity.startActivity(i)
                }
                .setNegativeButton(R.string.etc__cancel) { dialog, which ->
                    UiHelper.showResToast(thisActivity, R.string.point_purcahse__purchase_cancel)
                    finish()
                }.create()

        installDialog?.show()
    }

    private fun showCardAppInstallDialogInternal(cardAppName: String, appPackageName: String) {
        val installMsg: String = String.format(getString(R.string.point_purcahse__install_payment_app), cardAppName)
        val thisActivity = this
        installDialog = AlertDialog.Builder(this)
                .setMessage(installMsg)
                .setPositiveButton(R.string.point_purcahse__install) { dialog, which ->
                    val uri = Uri.parse("market://details?id=${appPackageName}")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    Log.d("<INIPAYMOBILE>", "Call : $uri")
                    try {
                        thisActivity.startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                        UiHelper.showResToast(
                                thisActivity,
                                R.string.point_purcahse__install_invalid_url
                        )
                    }
                }
                .setNegativeButton(R.string.etc__cancel) { dialog, which ->
                    UiHelper.showResToast(thisActivity, R.string.point_purcahse__purchase_cancel)
                    finish()
                }.create()
        installDialog?.show()
    }

    /**
     * Page scripts call purchaseFinish on a WebView background thread, so the call is posted to
     * the UI thread before it finishes the activity.
     */
    private inner class WebJsBridge(activity: Activity, webView: WebView) : WebBridge(activity, webView) {
        @JavascriptInterface
        fun purchaseFinish() {
            this@PurchaseInicisWebActivity.runOnUiThread { this@PurchaseInicisWebActivity.handlePurchaseResult(InicisResult.FINISH) }
        }
    }

    /**
     * A null result counts as FAIL_UNKNOWN. Only FINISH leads anywhere before the finish call: for
     * example FAIL_NO_LOGIN just logs and closes, while FINISH on a point purchase opens
     * WebViewActivity on the Point screen.
     */
    private fun handlePurchaseResult(prResult: InicisResult?) {
        val result = prResult ?: InicisResult.FAIL_UNKNOWN

        SyLog.debug("purchase result:$result")

        if (result == InicisResult.FINISH) {
            if (pointPurchase) {
                startActivity(Intent(this, WebViewActivity::class.java)
                        .apply {
                            putExtra("webPageType", AppConstants.Screen.Point)
                        })
            } else {
                // 블랙멤버쉽
                WebManager.WebStack.reloadPreviousWeb(this)
            }
        }

        finish()
    }

    /**
     * Must run before startPurchaseRequest so the clients and the JavaScript bridge are attached
     * before the form is posted.
     */
    @SuppressLint("JavascriptInterface")
    private fun configureWebView() {
        val webSettings = _wvMain.settings
        val cookieSyncMngr = CookieSyncManager.createInstance(this)
        val cookieManager = CookieManager.getInstance()

        //DNS Caching update
        System.setProperty("networkaddress.cache.ttl", "0");
        // A zero lifetime on the address cache makes host names resolve again instead of using
        // cached lookups.
        Security.setProperty("networkaddress.cache.ttl", "0");

        // 웹 캐시 삭제
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Together with LOAD_NO_CACHE and the database deletes below, this keeps each payment page
        // from reusing earlier cached content or history.
        _wvMain.clearCache(true)
        _wvMain.clearHistory()
        _wvMain.clearView()

        deleteDatabase("webview.db")
        deleteDatabase("webviewCache.db")

        // 쿠키
        cookieManager.setAcceptCookie(true)
        // Allows cookies from frames of other domains, only when hasCoreSupport returns true; the
        // mixed-content setting below uses the same guard.
        if (DeviceFeatures.instance.hasCoreSupport()) {
            cookieManager.setAcceptThirdPartyCookies(_wvMain, true)
        }

        // WebView 설정
        if (DeviceFeatures.instance.hasCoreSupport()) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        webSettings.defaultTextEncodingName = "UTF-8" // 웹페이지 Encoding 설정
        webSettings.setSupportZoom(true) // 웹 줌 지원 (안드로이드 내장 줌)
        webSettings.builtInZoomControls = true // 안드로이드 내장 줌 컨트롤러 사용

        // long 클릭을 막음
        _wvMain.settings.savePassword = false
        _wvMain.isHapticFeedbackEnabled = false
        _wvMain.isLongClickable = false
        // Returning true consumes the long press, so no selection or context menu appears.
        _wvMain.setOnLongClickListener {
            true // consuming
        }

        _wvMain.webChromeClient = ChromeClient()
        _wvMain.webViewClient = PaymentWebViewClient()
        _wvMain.settings.javaScriptEnabled = true
        // Page script reaches the bridge under this name, e.g. window.android.purchaseFinish().
        _wvMain.addJavascriptInterface(WebJsBridge(this, _wvMain), "android")

        // DELETE SessionCookie
        cookieManager.removeSessionCookie()
        // Session cookies are removed after setup, so no session from an earlier payment carries
        // into this one.
        cookieSyncMngr.sync()
    }

    /**
     * Returns null when the form was posted or a post was already made, and a failure result
     * otherwise, which the caller passes straight to handlePurchaseResult. Checks run in order:
     * login, intent, amount, then the duplicate guard, so invalid data still fails even after a
     * post.
     */
    private fun startPurchaseRequest(): InicisResult? {
        if (!UserSession.getInstance().isUserDataValid) {
            SyLog.debug("no login")
            return InicisResult.FAIL_NO_LOGIN
        }

        val intent = this.intent
        if (intent == null) {
            // invalid payment data
            SyLog.debug("intent is empty")
            return InicisResult.FAIL_INVALID_PARAM
        }

        val memberNo = UserSession.getInstance().mbNo
        val accessToken = UserSession.getInstance().accessToken
        val itemTitle = intent.getStringExtra("PiwPayItemTitle")
        // The default of -1 makes a missing extra fail the check below; for example, an amount of
        // 0 gives FAIL_INVALID_PARAM.
        val payAmount = intent.getIntExtra("PiwPayAmount", -1)

        if (payAmount <= 0) {
            // invalid payment data
            SyLog.debug("invalid pay amount($payAmount)")
            return InicisResult.FAIL_INVALID_PARAM
        }

        if (requested) {
            // already requested
            SyLog.debug("already first request")
            return null
        }

        // For example a title of "" or "  " gives a point purchase with a "point" field, while
        // "Gold" posts membership_name and p_amt.
        pointPurchase = (itemTitle == null || itemTitle.isBlank())

        try {
            val httpParams = HttpRequest.RequestParams("UTF-8")
            httpParams.put(WebUrls.QueryParams.accessTokenKey, accessToken)
            httpParams.put(WebUrls.QueryParams.memberNoKey, memberNo)

            val pageUrl: String
            if (pointPurchase) {
                // 포인트 구매요청
                httpParams.put("point", payAmount)
                pageUrl = WebUrls.getPageUrl(R.string.url_page__point_purchase).url
            } else {
                // 블랙멤버쉽 가입요청
                httpParams.put("membership_name", itemTitle)
                httpParams.put("p_amt", payAmount)
                pageUrl = WebUrls.getPageUrl(R.string.url_page__blackmembership_purchase).url
            }

            val postData = httpParams.toQueryString()
            // The query string becomes the POST body; Kotlin's toByteArray encodes it as UTF-8.
            _wvMain.postUrl(pageUrl, postData.toByteArray())

            SyLog.debug("webview url:" + pageUrl)
            SyLog.info("post param:$postData")

            // Set only after postUrl returns, so an encoding failure leaves a later retry
            // possible.
            requested = true

            return null
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // Reached only when building the parameters threw UnsupportedEncodingException.
        return InicisResult.FAIL_PARAM_ENCODING
    }

    private inner class ChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }
    }

    private inner class PaymentWebViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        }

        override fun onPageFinished(view: WebView?, url: String?) {
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            // Replaces the failing page with a small UTF-8 HTML page that shows the error code and
            // description.
            view?.loadData(
                    "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>"
                            + "</head><body>errorCode : ("
                            + errorCode + ")" + description + "</body></html>", "text/html", "utf-8"
            )
        }

        /**
         * Only logs the error kind; the call to the base implementation leaves the decision to
         * WebViewClient's default, which cancels the load.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            error?.let {
                val errorStr: String = when (it.primaryError) {
                    SslError.SSL_EXPIRED                                            -> "SSL_EXPIRED"
                    SslError.SSL_IDMISMATCH                                         -> "SSL_EXPIRED"
                    SslError.SSL_NOTYETVALID, SslError.SSL_UNTRUSTED
                                                                                    -> {
                        "SSL_EXPIRED"
                    }
                    else -> {
                        "unknown ssl error(" + it.primaryError + ")"
                    }
                }

                SyLog.info("ssl error : $errorStr")
            }

            SyLog.info("onReceivedSslError !!! ")
            super.onReceivedSslError(view, handler, error)
        }

        /**
         * Returning false lets the WebView load the URL itself, and true means the app handled it.
         * http, https and javascript: stay in the WebView, and every other scheme is treated as an
         * intent for an external app.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, s1: String?): Boolean {
            appendLog("shouldOverrideUrlLoading:" + s1)

            s1?.let {
                view?.let {
                    when {
                        s1.startsWith("http://") || s1.startsWith("https://") || s1.startsWith("javascript:") -> {
                            // process as browser
                            return false
                        }

                        else -> {
                            SyLog.info("intent url : $s1")
                            val intent: Intent
                            try {
                                intent = Intent.parseUri(s1, Intent.URI_INTENT_SCHEME) // Intent 생성
                            } catch (e: URISyntaxException) {
                                SyLog.warn("URI syntax error : $s1:${e.message}")
                                return false
                            }

                            SyLog.info("intent getDataString : ${intent.dataString}")
                            SyLog.info("intent getPackage : ${intent.`package`}")

                            // Only the data string of the parsed intent goes into a new
                            // ACTION_VIEW intent.
                            val uri = Uri.parse(intent.dataString)
                            val it = Intent(Intent.ACTION_VIEW, uri) // URI를 이용하여 ACTION_VIEW Intent 생성
                            try {
                                this@PurchaseInicisWebActivity.startActivity(it) // Intent 전달
                                return true
                            } catch (e: ActivityNotFoundException) {
                                // 처리할 앱이 없으면 설치 안내 또는 마켓 검색
                                SyLog.warn("INIPAYMOBILE, ActivityNotFoundException INPUT >> $s1")
                                SyLog.warnWithTag("INIPAYMOBILE", "INIPAYMOBILE, uri.getScheme()${it.dataString}")

                                // The page is blanked before the dialog so nothing half-loaded
                                // stays behind it; the ISP dialog then handles install or cancel.
                                if (s1.startsWith("ispmobile://")) {
                                    // 현재페이지 로딩 종료
                                    view.loadData("<html><body></body></html>", "text/html", "euc-kr")
                                    showPaymentAppInstallDialog()
                                    return false
                                }

                                // The first card entry whose scheme prefixes the data string
                                // decides which app the install dialog offers.
                                for (i in _appCardInfos.indices) {
                                    if (it.dataString!!.startsWith(_appCardInfos[i].scheme)) {
                                        view.loadData("<html><body></body></html>", "text/html", "euc-kr")
                                        showCardAppInstallDialogInternal(_appCardInfos[i].appName, _appCardInfos[i].appPackageName)
                                        return false
                                    }
                                }

                                // INTENT:// 인입될시 예외 처리
                                if (s1.startsWith("intent://")) {
                                    val intentStr = s1

                                    try {
                                        val oneIntent = Intent.parseUri(intentStr, Intent.URI_INTENT_SCHEME)
                                        SyLog.info("excepIntent getPackage : ${oneIntent.getPackage()}")
                                        val excepIntent = Intent(Intent.ACTION_VIEW)
                                        excepIntent.data = Uri.parse("market://search?q=${oneIntent.getPackage()}")
                                        startActivity(excepIntent)
                                        return true
                                    } catch (e1: URISyntaxException) {
                                        SyLog.warn("INTENT:// 인입될시 예외 처리  오류 : $e1")
                                        return true
                                    }

                                }

                                // Any other unlaunchable scheme returns true, so the WebView never
                                // tries to load a URL it cannot show.
                                return true
                            }
                        }
                    }
                }
            }

            // Reached only when the URL or the view is null.
            return false
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The application hook runs before the framework handles the change.
        this.notifyAppConfigurationChanged(newConfig)
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the application hook sees the activity before it is set
        // up.
        notifyAppCreated(savedInstanceState)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.purchase__inicis_webview_activity)

        _appCardInfos = AppCardInfo.getAppCards(this)

        _svLog = findViewById(R.id.point_purchase__inicis__sv_log)
        _tvLog = findViewById(R.id.point_purchase__inicis__tv_log)
        _wvMain = findViewById(R.id.point_purchase__inicis__wv_main)

        configureWebView()

        // The log panel is shown only in non-release builds with netLog turned on.
        if (AppConfig.mode == AppModeChecker.BuildMode.RELEASE || !AppConfig.netLog) {
            _svLog.visibility = View.GONE
        } else {
            _svLog.visibility = View.VISIBLE
            _tvLog.isLongClickable = true
            // A long press on the log offers to copy the whole log text to the clipboard;
            // returning false does not consume the event.
            _tvLog.setOnLongClickListener {
                val tv = it as TextView
                val copyString = tv.text.toString()

                val builder = AlertDialog.Builder(this@PurchaseInicisWebActivity)
                builder.setMessage("Copy").setPositiveButton("OK", DialogInterface.OnClickListener { _, _ ->
                    val cMgr = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cMgr.setText(copyString)
                })
                val alertDialog = builder.create()
                alertDialog.show()

                false
            }
        }

        // 요청 처리
        val requestResult = startPurchaseRequest()
        // A non-null result means no post was made, so the activity finishes at once; the push
        // below still runs, and onDestroy pops it again.
        if (requestResult != null) {
            handlePurchaseResult(requestResult)
        }

        WebManager.WebStack.push(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pops this activity off the stack it was pushed to in onCreate, once the superclass has
        // been destroyed.
        WebManager.WebStack.pop(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // setIntent makes startPurchaseRequest read the new extras; since requested is already
        // true after a post, valid new data posts nothing, while invalid data still finishes the
        // activity.
        setIntent(intent)

        val requestResult = startPurchaseRequest()
        if (requestResult != null) {
            handlePurchaseResult(requestResult)
        }
    }

    /**
     * Debug용 log 출력
     *
     * @param log 출력할 문자열
     */
    protected fun appendLog(log: String) {
        // Release 버전 배포 시, 로깅 되지 않도록 함
        if (AppConfig.mode === AppModeChecker.BuildMode.RELEASE) {
            // Release builds return here, so neither the log nor the on-screen log view is
            // touched.
            return
        }

        val newLog = "[" + SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()) + "]" + log + '\n'

        SyLog.info(newLog)

        _tvLog.append(newLog)
        // Posted so the scroll runs after the appended text has been laid out, keeping the newest
        // line in view.
        _svLog.post { _svLog.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    /**
     * Returns null when the application is not a BaseApplication, and then both notify methods do
     * nothing.
     */
    fun getAppHooks(): BaseApplication? {
        return this.application as? BaseApplication
    }

    fun notifyAppConfigurationChanged(newConfig: Configuration) {
        getAppHooks()?.handlePreConfigChanged(this, newConfig)
    }

    fun notifyAppCreated(savedInstanceState: Bundle?) {
        // On Android 10 or later the create hook is skipped entirely.
        if (DeviceFeatures.instance.isAndroid10OrLater()) {
            return
        }

        getAppHooks()?.handlePreCreated(this, savedInstanceState)
    }

    companion object
}
