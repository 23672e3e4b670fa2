/*
 * Hosts one web screen in a fragment. The arguments bundle supplies the screen type, URL and POST
 * parameters. These become a WebPageLoader attached to the inflated WebView together with a
 * JavaScript bridge. Friend screens get a bridge that can open a friend info dialog. The shop list
 * also gets a page-finished hook that refreshes the MainActivity title, and it is the only screen
 * whose in-page back history is exposed to the host.
 */
package kr.co.solrerio.android.solrerio.web

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.base2.CachedViewFragment
import app.chat.message.FriendDao
import app.common2.AppConstants
import app.friends.FriendInfoDialog
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.main.MainActivity

class WebFragment : CachedViewFragment() {
    private lateinit var webView:WebView
    private lateinit var pageInstance: WebPageLoader
    /**
     * Acts only for the shop list, and only when the host activity is MainActivity; otherwise the
     * page finish is ignored.
     */
    private val shopListListener = object: AppWebViewClient.PageFinishedListener {
        override fun onFinished(view: WebView?, url: String?) {
            if (pageInstance.pageType != AppConstants.Screen.ShopList) {
                return
            }
            ((activity as? MainActivity) ?: return).updateWebTitle()
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ViewGroup {
        val args = requireArguments()
        // A missing or non-Screen "webUse" entry makes this cast throw, so callers must always set
        // it; the URL and POST strings may be null.
        val screen = args.getSerializable("webUse") as AppConstants.Screen
        val urlString = args.getString("urlString")
        val postParam = args.getString("postParam")
        pageInstance = WebPageLoader(screen, "", true, urlString, postParam)
        return (inflater.inflate(R.layout.webview_fm___fragment, container, false) as ViewGroup).apply {
            webView = findViewById<WebView>(R.id.webview_fm__wv_main).apply { WebManager.applyWebSettings(this) }
            // The four friend screens share the bridge that adds onClickFriend, and every other
            // screen uses the plain WebBridge.
            val senderBridge = when(pageInstance.pageType) { AppConstants.Screen.FriendsTup, AppConstants.Screen.FriendsRank, AppConstants.Screen.FriendsLong, AppConstants.Screen.FriendsNear ->  FriendWebBridge(pageInstance.pageType, "", activity, webView) else -> WebBridge(pageInstance.pageType, "", activity, webView) }
            pageInstance.attach(activity, webView, senderBridge)
            if (pageInstance.pageType == AppConstants.Screen.ShopList) { pageInstance.webClient.setPageFinishedListener(shopListListener) }
        }
    }

    override fun hide() {
        super.hide()
        // ShopList 는 로드 상태가 1 이면 다시 로드하지 않음
        if (pageInstance.pageType == AppConstants.Screen.ShopList && pageInstance.webClient.getLoadState() == 1) { return }
        // Every other case loads the page again each time the fragment is hidden.
        pageInstance.load()
    }

    fun hasWebHistory():Boolean {
        return pageInstance.pageType == AppConstants.Screen.ShopList && webView.canGoBack()
    }

    fun goBackInWeb(): Boolean {
        // goBack returns Unit, so let turns it into true; false tells the caller that nothing was
        // handled here.
        return if (pageInstance.pageType == AppConstants.Screen.ShopList && webView.canGoBack()) { webView.goBack().let{ true } } else { false }
    }

    companion object


    private class FriendWebBridge(pageType: AppConstants.Screen?, defaultTitle: String, activity: Activity?, view: WebView)
        : WebBridge(pageType, defaultTitle, activity, view) {

        @JavascriptInterface
        override fun goBack() {
        }

        companion object {
            /**
             * Shows no dialog if the user number has no stored friend, if the activity is gone, or
             * if the activity is no longer alive.
             */
            private fun showFriendDialog(userNo: Long, holder: FriendWebBridge) {
                val friend = FriendDao().getFriendById(userNo)?:return
                val sender = holder.activity ?: return

                if (!holder.isActivityAlive()) return

                FriendInfoDialog(sender, friend).show()
            }
        }

        @JavascriptInterface
        fun onClickFriend(userNo: Long) {
            // JavaScript interface calls arrive off the main thread, so the dialog is shown
            // through the UI thread.
            activity.runOnUiThread { showFriendDialog(userNo, this) }
        }
    }
}
