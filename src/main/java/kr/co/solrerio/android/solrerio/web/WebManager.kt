/*
 * Holds the app-wide web helpers. Host strings are read lazily from resources. clearWebData resets
 * the HTTP session and all WebView cookies. buildUrl prefixes the SSL host to a resource path, and
 * applyWebSettings fixes text zoom and zoom behaviour for each WebView. WebStack keeps weak
 * references to open web screens in push order. This lets a screen reload the screen on top, or
 * the one beneath itself, and lets a reload counter be consumed when returning to a web view.
 */
package kr.co.solrerio.android.solrerio.web

import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import app.core.SyLog
import app.util.HttpRequest
import java.lang.ref.WeakReference
import kr.co.solrerio.android.solrerio.AppConfig
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R

object WebManager {
    val sslHost:String get() = sslHostLazy.value
    val noSslHost:String get() = noSslHostLazy.value
    /**
     * Both hosts are resolved on first access through the application context, so that context
     * must already exist when either is first read.
     */
    private val sslHostLazy = lazy { MyApplication.getAppContext().getString(R.string.url__host_main_ssl) }
    private val noSslHostLazy = lazy { MyApplication.getAppContext().getString(R.string.url__host_main_no_ssl) }


    fun clearWebData() {
        // lazy 로 설정되는 url host 값을 여기서 한번 호출해 초기화
        sslHost
        noSslHost

        // 앱 내부의 세션 정보를 모두 리셋
        HttpRequest.session.reset() // 세션 정보를 리셋
        val cookieManager = CookieManager.getInstance()
        try {
            // 세션 쿠키 제거
            cookieManager.removeSessionCookies(SessionCookieCallback())

            // 모든 쿠키 제거: 애플리케이션 내부의 모든 쿠키를 지움(웹쿠키)
            cookieManager.removeAllCookies(AllCookieCallback())

            // 쿠키 상태 반영
            cookieManager.flush()
        } catch (e: Exception) {
            // 예외 무시
        }


        // 개발팀 용 : 웹뷰 인스펙터 설정추가
        if (AppConfig.debugging) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    class SessionCookieCallback : ValueCallback<Boolean> {
        override fun onReceiveValue(aBoolean: Boolean?) {
            // 세션 쿠키 제거 요청이 끝나면 호출
            onSessionCookiesRemoved(aBoolean)
        }

        fun onSessionCookiesRemoved(aBoolean: Boolean?) {

        }
    }

    class AllCookieCallback : ValueCallback<Boolean> {
        override fun onReceiveValue(aBoolean: Boolean?) {
            // 모든 쿠키 제거 요청이 끝나면 호출
            onAllCookiesRemoved(aBoolean)
        }

        fun onAllCookiesRemoved(aBoolean: Boolean?) {

        }
    }

    /**
     * The SSL host and the resource string are concatenated directly with no separator added, and
     * the result is logged under the web client tag.
     */
    fun buildUrl(urlResId: Int):String{
        val context = MyApplication.getAppContext()
        var host = sslHost
        var devHost = context.getString(urlResId)
        if (AppConfig.isInitialized()) {
            // 개발용 url 변경 (비어 있으면 사용 안 함)
            val tempDevUrl = ""
            if (!tempDevUrl.isBlank()) {
                SyLog.warn("!!! devChange : $tempDevUrl")
                devHost = tempDevUrl
            }
        }
        val url = host + devHost
        SyLog.debugWithTag(AppWebViewClient.TAG, "url:" + url)

        return url
    }

    // 웹 화면 인스턴스를 WeakReference 스택으로 관리
    object WebStack {
        private val maxStackSize = 10
        /**
         * Weak references let closed screens be collected. Entries whose screen was collected stay
         * in the list, and every lookup skips them when get() returns null.
         */
        private val pageStack: ArrayList<WeakReference<Any>> = ArrayList()
        fun clear() {
            pageStack.clear()
        }

        private var reloadCount = 0 // webview 복귀시 reload 할 남은 횟수
        fun setReloadCount(count: Int) {
            reloadCount = count
        }

        /**
         * Returns true once for each remaining count: after setReloadCount(2), calls return true,
         * true, then false.
         */
        fun consumeReload(): Boolean {
            if (reloadCount > 0) {
                reloadCount--
                return true
            } else {
                return false
            }
        }

        /**
         * Reloads only when the top entry is still alive and is a WebViewActivity; any other top
         * object is left alone.
         */
        fun reloadLastTopWeb() {
            SyLog.debug("[checkLastTopWebReload]web instacke stack count:" + pageStack.size)
            if (pageStack.size == 0) {
                return
            }
            val objRef = pageStack[pageStack.size - 1]
            val curr = objRef.get() ?: return
            if (curr is WebViewActivity) {
                curr.reloadPage()
                SyLog.debug("[checkLastTopWebReload][UIV2]reload checked")
            }
        }

        /**
         * Scans from the top down for target and reloads the entry directly below it when that
         * entry is a live WebViewActivity. If it is not, the scan continues downward, so a deeper
         * copy of target can still trigger a reload. Finding target at the bottom stops the scan.
         */
        fun reloadPreviousWeb(target: Any?) {
            if (target == null) {
                return
            }
            SyLog.debug("[checkPrevWebReload]web instacke stack count:" + pageStack.size)
            if (pageStack.size == 0) {
                return
            }
            for (i in pageStack.size - 1 downTo 0) {
                val curr = pageStack[i]
                val currObj = curr.get()
                if (currObj != null && currObj == target) {
                    if (i - 1 < 0) {
                        SyLog.debug("[checkPrevWebReload]curr web instance is stack root")
                        break
                    }

                    val prevObj = pageStack[i - 1]
                    val prev = prevObj.get()
                    if (prev != null && prev is WebViewActivity) {
                        prev.reloadPage()
                        SyLog.debug("[checkPrevWebReload]reload checked")
                        break
                    }
                }
            }
        }

        /**
         * Removes an entry only when caller is the top entry; any other caller leaves the stack
         * unchanged, so pops must match pushes in reverse order.
         */
        fun pop(caller: Any?) {
            if (caller == null) {
                return
            }

            SyLog.debug("[pop][before]web instacke stack count:" + pageStack.size)

            if (pageStack.size == 0) {
                return
            }

            val index = pageStack.size - 1
            val objRef = pageStack[index]

            val curr = objRef.get()
            if (curr != null && curr == caller) {
                pageStack.removeAt(index)
                SyLog.debug("pop:" + pageStack.size)
            }
        }

        fun push(caller: Any?) {
            if (caller == null) {
                return
            }

            SyLog.debug("[push][before]web instacke stack count:" + pageStack.size)

            // The list is cleared only once its size passes maxStackSize. A push at size 10 adds
            // an 11th entry, and the next push empties the list before adding, leaving 1.
            if (pageStack.size > maxStackSize) {
                SyLog.debug("stack full")
                pageStack.clear()
            }

            if (pageStack.size > 0) {
                val objRef = pageStack[pageStack.size - 1]
                val `object` = objRef.get()
                // Only the top entry is checked, so the same object can still appear deeper in the
                // stack.
                if (`object` != null && `object` == caller) {
                    SyLog.debug("already push:" + caller)
                    return
                }
            }

            pageStack.add(WeakReference(caller))
        }

    }

    fun applyWebSettings(wv: WebView) {
        wv.settings.apply {
            // 텍스트 배율 고정 및 줌 설정
            textZoom = 100
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            setSupportZoom(true)
            setDisplayZoomControls(false)
        }
    }
}
