package kr.co.solrerio.android.solrerio.web

import android.webkit.URLUtil
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** ShadowWebView that also keeps what postUrl sent (Robolectric's drops it); a non-network url is loaded, as WebView does. */
@Implements(WebView::class)
class PostingWebView : ShadowWebView() {
    var postedUrl: String? = null
    var postedData: String? = null

    @Implementation
    fun postUrl(url: String, postData: ByteArray) {
        if (!URLUtil.isNetworkUrl(url)) return loadUrl(url)
        postedUrl = url
        postedData = String(postData)
    }
}
