/*
 * Wraps a ViewPager2 in a FrameLayout and makes it loop endlessly by treating raw pages 0 and N+1
 * as padding pages, so N real items occupy raw pages 1..N. A scroll listener on the pager's
 * internal RecyclerView jumps from a padding page to the matching real page and resets the
 * auto-scroll timer. The public index methods convert between logical indexes and raw pages.
 * Auto-scroll runs as a main-thread coroutine whose settings are kept in fields so
 * restartAutoScroll can relaunch it. stopAutoScroll and detaching from the window cancel it, and
 * setAdapter places the pager on raw page 1.
 */
package kr.pe.syyeop.android.util.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.base2.setCurrentItemWithDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.core.SyLog

class SyInfiniteViewPager2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Fallback used when startAutoScroll receives a non-positive interval; positive values below
     * it are kept as given.
     */
    private val minInterval = 1000L
    /**
     * Starting value only; startAutoScroll overwrites it before any job runs.
     */
    private val defaultRotationInterval = 5000L

    // Fields
    private var rotationInterval = defaultRotationInterval
    /**
     * These hold the last settings passed to startAutoScroll so restartAutoScroll can relaunch
     * with them; an animationDuration of 0 or less means the pager's own smooth scroll.
     */
    private var scrollForward = true
    private var animationDuration :Long = 0L
    /**
     * Null while stopped; restartAutoScroll only relaunches when this holds an uncancelled job.
     */
    private var autoScrollJob: Job? = null
    private val viewPager = ViewPager2(context)
    /**
     * Stays null if no RecyclerView child is found, and then neither the loop jump nor the timer
     * reset happens.
     */
    private var recyclerView: RecyclerView? = null

    init {
        viewPager.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        addView(viewPager)

        // internal recycleview
        for (i in 0 until viewPager.childCount) {
            (viewPager.getChildAt(0) as? RecyclerView)?.let {
                recyclerView = it
            }
        }
        if( recyclerView==null) {
            SyLog.error("internalRecyclerView is inull")
        }

        // Turns the padded list into a loop by jumping off padding pages as they scroll into view.
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rview: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rview, dx, dy)
                val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
                    ?: return
                val adp = viewPager.adapter
                val itemCount: Int = adp?.itemCount ?: 0
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                var newpos: Int = -1

                // Example with 3 real items (raw count 5): reaching raw page 4 while moving right
                // jumps to raw page 1, and reaching raw page 0 while moving left jumps to raw page
                // 3.
                if (firstVisibleItemPosition == itemCount - 1 && dx > 0) {
                    newpos = 1
                } else if (lastVisibleItemPosition == 0 && dx < 0) {
                    newpos = itemCount - 2
                }
                if (newpos != -1) {
                    rview?.scrollToPosition(newpos)
                }
                // Runs on every scroll callback, including those caused by auto-scroll itself, so
                // the next automatic move comes a full interval after the last movement.
                restartAutoScroll()
            }
        })
    }

    // auto scroll job restart
    fun restartAutoScroll() {
        // Must be read before stopAutoScroll clears the job; after stopAutoScroll or detach the
        // job is null and nothing restarts.
        val isAutoScroll = autoScrollJob?.let { !it.isCancelled } ?: false
        stopAutoScroll()
        if(isAutoScroll) {
            startAutoScroll(scrollForward, rotationInterval, animationDuration)
        }
    }

    /**
     * Takes a logical index. With raw count 5 the valid range is 0..2, and index 2 maps to raw
     * page 3. A raw count of 1 counts as one logical item, while a raw count of 0 or 2 gives an
     * empty range, so every index is rejected with a warning.
     */
    fun setCurrentItem2(index: Int, smoothScroll: Boolean) {
        val adp = viewPager.adapter
        var itemCount: Int = adp?.itemCount ?: 0
        if(itemCount==2) {
            SyLog.warn("invalid list item count:"+itemCount)
        }
        itemCount = if (itemCount==1) 1 else itemCount-2
        if (!(index >= 0 && index <= itemCount-1)) {
            SyLog.warn("invalid index($index) {itemCount:$itemCount}")
            return
        }

        // Resets the auto-scroll countdown so a manual move is not followed at once by an
        // automatic one.
        restartAutoScroll()

        // With a single logical item there are no padding pages to skip, so the index is used as
        // the raw page.
        if(itemCount<2) {
            viewPager.setCurrentItem(index, smoothScroll)
            return
        }
        val loopedIndex = index+1

        if(!smoothScroll) {
            viewPager.setCurrentItem(loopedIndex, smoothScroll)
        }
        else {
            viewPager.setCurrentItem(loopedIndex, smoothScroll)
        }
    }

    /**
     * Maps the raw page back to a logical index; with raw count 5, page 0 gives 2, page 4 gives 0
     * and page 2 gives 1, while raw counts of 0 or 1 return 0.
     */
    fun getCurrentItem(): Int {
        val adp = viewPager.adapter
        var itemCount: Int = adp?.itemCount ?: 0
        if(itemCount==2) {
            SyLog.warn("invalid list item count:"+itemCount)
        }
        if(itemCount<=1) {
            return 0
        }
        val currentIndex = when (viewPager.currentItem) {
            0 -> itemCount - 3
            itemCount - 1 -> 0
            else -> viewPager.currentItem - 1 // 그 외 경우는 현재 인덱스에서 1 감소
        }
        return currentIndex
    }

    /**
     * Hides the two padding pages: raw 5 gives 3, raw counts below 2 are returned unchanged, and 2
     * gives 0 after a warning.
     */
    fun getItemCount(): Int {
        val adp = viewPager.adapter
        var itemCount: Int = adp?.itemCount ?: 0
        if(itemCount==2) {
            SyLog.warn("invalid list item count:"+itemCount)
        }
        if(itemCount<2) {
            return itemCount
        }
        return itemCount-2
    }

    /**
     * Replaces any running job. The coroutine waits one interval before its first move, then steps
     * the raw page by one in the chosen direction until cancelled, and the scroll listener's jump
     * undoes passing a padding page. It runs in its own Dispatchers.Main scope, so it only stops
     * through stopAutoScroll.
     */
    fun startAutoScroll(toForward: Boolean, rotationInterval: Long, scrollAnimationDuration: Long) {
        stopAutoScroll() // stop old job

        scrollForward = toForward
        this.rotationInterval = if(rotationInterval>0L) rotationInterval else {
            SyLog.warn("invalid interval ragne. set min interval($minInterval ms)")
            minInterval
        }
        this.animationDuration = scrollAnimationDuration
        autoScrollJob = CoroutineScope(Dispatchers.Main).launch {
            delay(this@SyInfiniteViewPager2.rotationInterval)
            while (true) {
                val newIndex = viewPager.currentItem + if (scrollForward) 1 else -1
                // A non-positive duration falls back to ViewPager2's default smooth scroll.
                if(this@SyInfiniteViewPager2.animationDuration<=0L) {
                    viewPager.setCurrentItem(newIndex, true)
                } else {
                    viewPager.setCurrentItemWithDuration(newIndex, this@SyInfiniteViewPager2.animationDuration)
                }
                delay(this@SyInfiniteViewPager2.rotationInterval)
            }
        }
    }

    /**
     * Clearing the field, not just cancelling, is what keeps restartAutoScroll from relaunching.
     */
    fun stopAutoScroll() {
        autoScrollJob?.cancel()
        autoScrollJob = null
    }

    /**
     * After reattachment auto-scroll stays off until startAutoScroll is called again.
     */
    override fun onDetachedFromWindow() {
        stopAutoScroll() // Clean up when view is detached
        super.onDetachedFromWindow()
    }

    // Generic method to set the adapter
    fun <T : RecyclerView.ViewHolder> setAdapter(adapter: RecyclerView.Adapter<T>) {
        viewPager.adapter = adapter
        // Raw page 1 is the first real item, because page 0 is the leading padding page.
        viewPager.setCurrentItem(1, false)
    }

    // Generic method to set the PageTransformer
    fun setPageTransformer(transformer: ViewPager2.PageTransformer) {
        viewPager.setPageTransformer(transformer)
    }
}
