/*
 * Builds a horizontal strip of color swatches inside a translucent black frame and wraps it in a
 * PopupWindow sized to fit. createPopup is the only way to make one: it builds the frame, whose
 * init places one swatch per color with a spacer between neighbours and adds up the exact pixel
 * width in contentWidth. createPopup then uses that width for the window and for outContentRect.
 * Each swatch carries its index as its tag, and the click listener moves the highlight to the
 * tapped swatch and reports the color and index to the caller's listener.
 */
package kr.co.solrerio.android.solrerio.ui.swing_analysis

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow

import app.core.ColorResolver

import kr.co.solrerio.android.solrerio.R

/**
 * 스와치 클릭 시 리스너 콜백.
 */
class ColorPalette private constructor(
    context: Context,
    private val colors: IntArray,
    private var selectedIndex: Int,
    private val listener: OnColorSelectedListener,
) : FrameLayout(context) {

    interface OnColorSelectedListener {
        fun onColorChanged(color: Int, index: Int)
    }

    /**
     * One swatch per entry of colors, in the same order, so a swatch index is always the matching
     * color index.
     */
    private val swatches: Array<ColorSwatch> = Array(colors.size) { ColorSwatch(context, colors[it]) }
    /**
     * Total width in pixels, filled in by init: two margins, plus every swatch, plus one spacer
     * between each pair of neighbours; with three colors, margin 8, button 40 and span 6 it is 16
     * + 120 + 12 = 148.
     */
    private var contentWidth = 0

    init {
        setBackgroundColor(Color.BLACK)
        // Alpha 80 out of 255 makes the black frame translucent; it shows through the margin left
        // around the inner layout.
        background.alpha = 80
        val res = context.resources
        val margin = res.getDimension(R.dimen.swing_analysis__drawing__popup_list_margin).toInt()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        val lp = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        lp.setMargins(margin, margin, margin, margin)
        addView(layout, lp)
        contentWidth = margin * 2

        val btnSize = context.resources.getDimension(R.dimen.swing_analysis__button_size_wh).toInt()
        val horzSpan = res.getDimension(R.dimen.swing_analysis__drawing__popup_list_horz_span).toInt()
        for (idx in 0 until colors.size) {
            val sw = swatches[idx]
            sw.setOnClickListener(createClickListener())
            layout.addView(sw, btnSize, btnSize)
            // The index tag is how the click listener finds which color was tapped.
            sw.tag = idx
            sw.setHighlighted(selectedIndex == idx)
            contentWidth += btnSize
            if (idx != colors.size - 1) {
                val spacer = View(context).apply { setBackgroundColor(Color.TRANSPARENT) }
                layout.addView(spacer, horzSpan, btnSize)
                contentWidth += horzSpan
            }
        }
    }

    /**
     * Each swatch gets its own listener, but all of them read and write the shared selectedIndex,
     * so the swatches behave as a single-choice group.
     */
    private fun createClickListener() = OnClickListener { v ->
        if (v !is ColorSwatch) return@OnClickListener
        val idx = v.tag as? Int ?: return@OnClickListener
        // selectedIndex must be a valid index into swatches here, because the old swatch is
        // un-highlighted through it.
        if (idx != selectedIndex) {
            swatches[selectedIndex].setHighlighted(false)
            v.setHighlighted(true)
            selectedIndex = idx
        }
        // Reported on every tap, including a tap on the swatch that is already selected.
        listener.onColorChanged(colors[selectedIndex], selectedIndex)
    }

    private class ColorSwatch(context: Context, private val color: Int) : View(context) {
        private var highlighted = false
        init {
            // strokeWidth lives in the companion, so it is computed once from the first swatch's
            // screen density and then shared by every later swatch.
            if (strokeWidth == -1) {
                strokeWidth = (2 * context.resources.displayMetrics.density).toInt()
            }
        }

        fun setHighlighted(h: Boolean) { highlighted = h; invalidate() }

        override fun onDraw(canvas: Canvas) {
            val p = Paint()
            p.color = color
            // drawPaint fills the whole canvas with the swatch color before the dark gray border
            // is drawn over it.
            canvas.drawPaint(p)
            p.style = Paint.Style.STROKE
            p.strokeWidth = strokeWidth.toFloat()
            p.color = Color.DKGRAY
            val rect = Rect()
            rect.set(0, 0, canvas.width, canvas.height)
            canvas.drawRect(rect, p)
            if (highlighted) {
                val inset = (5 * context.resources.displayMetrics.density).toInt()
                val insetRect = Rect()
                insetRect.set(0, 0, canvas.width, canvas.height)
                p.color = ColorResolver.getColor3(context, R.color.swing_analysis__btn_default_select_outline)
                p.strokeWidth = inset.toFloat()
                // The stroke is centered on the inset rectangle and is as wide as the inset, so at
                // density 2 the 10 px highlight band runs from 5 px to 15 px in from each edge.
                insetRect.inset(inset, inset)
                canvas.drawRect(insetRect, p)
            }
        }
    }

    companion object {
        private var strokeWidth = -1

        fun createPopup(
            context: Context,
            colors: IntArray,
            selectedIndex: Int,
            listener: OnColorSelectedListener,
            outContentRect: Rect?,
        ): PopupWindow {
            val palette = ColorPalette(context, colors, selectedIndex, listener)
            val res = context.resources
            val btn = res.getDimension(R.dimen.swing_analysis__button_size_wh).toInt()
            val margin = res.getDimension(R.dimen.swing_analysis__drawing__popup_list_margin).toInt()
            // The height is one swatch row plus the top and bottom margins used in init.
            val h = btn + margin * 2
            val popup = PopupWindow(palette, palette.contentWidth, h)
            popup.animationStyle = -1
            // A background drawable is set, and outside touches and focus are enabled, so a touch
            // outside the popup dismisses it.
            popup.setBackgroundDrawable(
                BitmapDrawable(context.resources, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
            )
            popup.isOutsideTouchable = true
            popup.isFocusable = true
            // When given, outContentRect receives the popup size at origin 0,0; ShapeToolbar uses
            // its width to center the popup under the color button.
            outContentRect?.set(0, 0, palette.contentWidth, h)
            return popup
        }
    }
}
