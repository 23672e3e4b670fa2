/*
 * Hosts web pages whose video can go full screen through a VideoFullscreenChromeClient that moves
 * the video into a cover frame and back. The action bar is shown only while no full-screen view is
 * up, and Back leaves full screen before normal handling. The WebView is paused by reflection when
 * the activity pauses outside full screen or stops.
 */
package kr.co.solrerio.android.solrerio.web

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import app.web.VideoFullscreenChromeClient
import kr.co.solrerio.android.solrerio.R

class VideoWebActivity : WebViewActivity() {
    private lateinit var _webViewChromeClient: VideoFullscreenChromeClient

    // WebView Methods
    private fun invokeWebViewMethod(methodName: String) {
        try {
            val toInvoke = WebView::class.java.getMethod(methodName)
            toInvoke.invoke(_wvMain)
        }
        catch (e: Exception) {
            // nothing to do
        }
    }

    fun setActionBarVisible(toVisible: Boolean) {
        val actionBar = supportActionBar
        if (toVisible) {
            actionBar?.show()
        }
        else {
            actionBar?.hide()
        }
    }

    override fun onResumeSetup() {
        super.onResumeSetup()

        // After resume, the action bar reappears only if no full-screen custom view is showing.
        setActionBarVisible(_webViewChromeClient.isCustomViewHidden())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val coverFrame: FrameLayout = findViewById<View>(R.id.webview__fl_custom_view_container) as FrameLayout
        _webViewChromeClient = VideoFullscreenChromeClient(this, coverFrame, _wvMain).also {
            _wvMain.webChromeClient = it
        }

        // setting webView
        _wvMain.settings.apply {
            setSupportMultipleWindows(true)
            builtInZoomControls = true
            saveFormData = true
        }
    }

    public override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!_webViewChromeClient.isCustomViewHidden()) {
                _webViewChromeClient.exitFullscreen()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // While full screen is up, the WebView is not paused, so playback goes on through a pause.
        // onStop leaves full screen first and then pauses.
        if (!_webViewChromeClient.isCustomViewHidden()) {
            return
        }
        invokeWebViewMethod("onPause")
    }

    override fun onStop() {
        super.onStop()

        if (!_webViewChromeClient.isCustomViewHidden()) {
            _webViewChromeClient.exitFullscreen()
        }

        invokeWebViewMethod("onPause")
    }
}
