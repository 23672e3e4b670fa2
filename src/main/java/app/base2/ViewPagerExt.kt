package app.base2

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.WebView
import androidx.viewpager2.widget.ViewPager2

/**
 * Replaces the current page with a blank document.
 */
@JvmName("clearWebView")
fun WebView.clearWebView() {
    loadUrl("about:blank")
}

/**
 * Set the currently selected page. If the ViewPager has already been through its first layout there will be
 * a smooth animated transition between the current item and the specified item.
 *
 * 페이져 페이지 전환 속도 수정된 버전
 *
 * @param itemIndex Item index to select
 * @param duration 지속 시간
 */
fun ViewPager2.setCurrentItemWithDuration(
    itemIndex: Int,
    duration: Long,
    interpolator: TimeInterpolator = AccelerateDecelerateInterpolator(),
    pagePxWidth: Int = width
) {
    // Pixels to fake-drag across. With a 1080 px page and a jump from item 1 to item 3, this is
    // 2160. A negative target gives a negative value and moves toward earlier items.
    val pxToDrag: Int = pagePxWidth * (itemIndex - currentItem)
    ValueAnimator.ofInt(0, pxToDrag).apply {
        var previousValue = 0
        addUpdateListener {
            val currentValue = it.animatedValue as Int
            // fakeDragBy takes a relative offset, so only the change since the last frame is
            // passed. The offset is negated so that a positive distance moves toward later items.
            val currentPxToDrag = (currentValue - previousValue).toFloat()
            fakeDragBy(-currentPxToDrag)
            previousValue = currentValue
        }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) { /* Ignored */ }
            override fun onAnimationEnd(animation: Animator) { endFakeDrag() }
            override fun onAnimationRepeat(animation: Animator) { /* Ignored */ }
            // The fake drag spans exactly the animation. endFakeDrag on end lets the pager settle
            // on a page.
            override fun onAnimationStart(animation: Animator) { beginFakeDrag() }
        })
        setInterpolator(interpolator)
        setDuration(duration)
        start()
    }
}
