package app.web

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.web.VideoWebActivity

// 웹 비디오 전체화면 재생을 처리하는 WebChromeClient
class VideoFullscreenChromeClient(
    private val activity: Activity,
    private val customViewContainer: FrameLayout,
    private val webView: WebView,
    ): WebChromeClient() {
    // 풀스크린 비디오 재생
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    // 비디오 재생중 로딩이 된다면 보여줌
    private var progressView: View? = null

    /**
     * Only VideoWebActivity is told about mode changes; true means normal (non-fullscreen) screen.
     * Other activities get only the view swap.
     */
    private fun notifyActivityFullscreen(isNormalScreen: Boolean) {
        if (activity is VideoWebActivity) {
            activity.setActionBarVisible(isNormalScreen)  // VideoWebActivity의 메서드 호출
        }
    }

    /**
     * Inflated on the first call and reused after that.
     */
    override fun getVideoLoadingProgressView(): View? {
        if (progressView == null) {
            val inflater = LayoutInflater.from(activity)
            progressView = inflater.inflate(R.layout.etc__center_progress, null)
        }
        return progressView
    }

    /* 비디오 플레이어 창을 닫을때 */
    override fun onHideCustomView() {
        super.onHideCustomView()
        // The activity is told normal screen even when no custom view is showing, for example
        // after exitFullscreen().
        notifyActivityFullscreen(true) // VideoWebActivity interface call

        // 창이 없으면 종료
        if (customView == null) {
            return
        }

        webView.visibility = View.VISIBLE
        customViewContainer.visibility = View.GONE
        customView!!.visibility = View.GONE

        // Remove the custom view from its container.
        // 전체 화면 프레임 레이아웃 객체 내 존재하는 비디오 화면 객체 제거
        customViewContainer.removeView(customView)

        // 전비디오 재생창을 닫음
        customViewCallback!!.onCustomViewHidden()
        customView = null

        // The page reloads every time fullscreen ends.
        webView.reload()
    }

    override fun onShowCustomView(view: View, requestedOrientation: Int,
                                  callback: CustomViewCallback) {
        // The requested orientation is ignored.
        onShowCustomView(view, callback)
    }

    // 전비디오 재생창으로 전환
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // A second fullscreen request is refused. Its callback is told hidden at once, and the
        // view already shown stays.
        if (customView != null) {
            notifyActivityFullscreen(false) // VideoWebActivity interface call
            callback.onCustomViewHidden()
            return
        }

        notifyActivityFullscreen(false) // VideoWebActivity interface call
        customView = view
        webView.visibility = View.GONE

        // Add the custom view to its container.
        // 전비디오 재생창에 VIEW를 삽입
        customViewContainer.visibility = View.VISIBLE
        customViewContainer.addView(view)
        customViewCallback = callback
    }

    fun exitFullscreen() {
        onHideCustomView()
    }

    /**
     * True whenever no fullscreen view is attached.
     */
    fun isCustomViewHidden() = customView == null
}
