/*
 * A count label styled once in init as a red pill with white text. Without a target, show and hide
 * only toggle visibility. With a target, the first show replaces the target in its parent with a
 * FrameLayout that holds the target and the badge at the gravity for position.
 */
package kr.co.solrerio.android.solrerio.ui.etc

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView

/**
 * A small red pill showing a count. Placed in a layout it shows where it is put; built on a
 * target view it is laid over that view (the target is wrapped in a FrameLayout on first show).
 */
class BadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var target: View? = null
    /**
     * The default of 2 is top-right, the same corner gravityOf falls back to.
     */
    private var position = 2

    constructor(context: Context, target: View) : this(context) {
        this.target = target
        // A target badge starts hidden until show().
        visibility = View.GONE
    }

    init {
        val density = resources.displayMetrics.density
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        gravity = Gravity.CENTER
        // Sizes are given in dp and scaled by density. At density 2 the minimum width is 36 px,
        // the side padding 10 px and the corner radius 18 px.
        minWidth = (18 * density).toInt()
        setPadding((5 * density).toInt(), 0, (5 * density).toInt(), 0)
        background = GradientDrawable().apply {
            setColor(Color.rgb(0xE5, 0x39, 0x35))
            cornerRadius = 9 * density
        }
    }

    /** 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right, 5 centre. */
    fun setBadgePosition(pos: Int) {
        position = pos
        (layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = gravityOf(pos)
            layoutParams = it
        }
    }

    fun show() {
        attachToTarget()
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }

    private fun attachToTarget() {
        val t = target ?: return
        // A non-null parent means the badge is already placed, so wrapping happens at most once.
        if (parent != null) return
        val group = t.parent as? ViewGroup ?: return
        // The index is kept so the container takes the target's exact place. The container
        // inherits the target's layout params, and the target itself gets wrap_content inside it.
        val index = group.indexOfChild(t)
        group.removeView(t)
        val container = FrameLayout(context)
        container.layoutParams = t.layoutParams
        container.addView(t, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        container.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravityOf(position)))
        group.addView(container, index)
    }

    /**
     * Any value other than 1, 3, 4 or 5 gives top-right.
     */
    private fun gravityOf(pos: Int): Int = when (pos) {
        1 -> Gravity.START or Gravity.TOP
        3 -> Gravity.START or Gravity.BOTTOM
        4 -> Gravity.END or Gravity.BOTTOM
        5 -> Gravity.CENTER
        else -> Gravity.END or Gravity.TOP
    }
}
