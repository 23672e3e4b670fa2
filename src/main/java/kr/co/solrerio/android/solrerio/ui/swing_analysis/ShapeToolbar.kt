/*
 * Connects a toolbar of four shape buttons, a color preview that opens the ColorPalette popup, and
 * two delete buttons to a ShapeDrawView found in the hosting activity. init must run first: it
 * finds the views through the callback's activity, fills the lateinit fields, creates the buttons
 * and registers the listeners. Without an activity it returns early and leaves those fields unset,
 * so later calls would throw. User choices go from the toolbar into drawView (shape mode, color,
 * delete), and drawDelegate carries drawView events back to clear button highlights, show a
 * selected shape's color in the preview and notify the callback. popupWindow tracks the open
 * palette, so every path that hides or reopens it dismisses the old one first.
 */
package kr.co.solrerio.android.solrerio.ui.swing_analysis

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow

import androidx.appcompat.widget.AppCompatImageView

import app.core.ColorResolver
import app.core.SyLog

import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.swing_analysis.drawing.DrawableShape
import kr.co.solrerio.android.solrerio.ui.swing_analysis.drawing.ShapeDrawView

/**
 * - 도형 선택 버튼 4개 (Line/Angle/Rect/Ellipse) + 색상 팔레트 + 삭제 버튼 2개
 * - ShapeDrawView 와 콜백으로 연결
 * - delegate 콜백에서 색상/선택 상태 동기화
 */
class ShapeToolbar(val callback: ToolbarCallback?) {

    /**
     * The host side of the toolbar: it supplies the activity used for view lookups and is told
     * when the drawing changes or is cleared.
     */
    interface ToolbarCallback {
        val activity: Activity?
        fun onDrawingChanged()
        /**
         * Called from drawDelegate when the canvas is tapped, after every shape button has lost
         * its highlight.
         */
        fun onDrawingCleared()
    }

    // UI 요소
    lateinit var drawerControl: ViewGroup        // 전체 컨트롤 컨테이너 (드로어블 영역)
    /**
     * Shows the current color as its background; tapping it opens the palette popup.
     */
    lateinit var colorPalette: ColorPreviewView
    lateinit var deleteSelectedButton: ImageView
    lateinit var deleteAllButton: ImageView
    lateinit var drawView: ShapeDrawView

    // 상태
    var selectedColorIndex = 0
    private var popupWindow: PopupWindow? = null
    /**
     * Palette order matters: ColorPalette reports positions in this array, and onShapeSelected
     * maps a shape's color back to its position here.
     */
    private val colors = intArrayOf(
        Color.WHITE, Color.RED, Color.GREEN,
        Color.BLUE, Color.YELLOW, Color.GRAY, Color.BLACK
    )
    /**
     * Filled by init in the order Line, Angle, Rectangle, Ellipse; each button's tag is its
     * ShapeType.
     */
    val shapeButtons = mutableListOf<ShapeButton>()

    /**
     * Reads colors through selectedColorIndex, so that index must stay within 0 until 7.
     */
    private val selectedColor: Int get() = colors[selectedColorIndex]

    // ── 클릭 핸들러 ───────────────────────────────────────────────────────────

    private val shapeClickListener = View.OnClickListener { v -> selectShape(v) }
    private val colorClickListener = View.OnClickListener { v -> showColorPopup(v) }

    private val colorListener = object : ColorPalette.OnColorSelectedListener {
        override fun onColorChanged(color: Int, index: Int) {
            // The index is stored first so that selectedColor reads the new entry; the preview and
            // drawView then get the same value.
            selectedColorIndex = index
            val c = selectedColor
            colorPalette.setBackgroundColor(c)
            drawView.setShapeColor(c)
        }
    }

    private val drawDelegate = object : ShapeDrawView.Listener {
        override fun onCanvasTapped() {
            // A tap on the empty canvas removes the highlight from every shape button and tells
            // the host the drawing was cleared.
            shapeButtons.forEach { it.isSelected = false }
            callback?.onDrawingCleared()
        }

        override fun onStateCleared() {
            shapeButtons.forEach { it.isSelected = false }
        }

        override fun onShapeSelected(color: Int, drawType: Int) {
            // 선택된 도형의 색상을 팔레트에 반영
            val idx = colors.indexOfFirst { it == color }
            // indexOfFirst returns -1 when the shape's color is not in the palette;
            // selectedColorIndex and the preview then keep their old values, but the host is still
            // notified.
            if (idx in colors.indices) {
                selectedColorIndex = idx
                colorPalette.setBackgroundColor(color)
            }
            callback?.onDrawingChanged()
        }
    }

    // ── 색상 팔레트 팝업 ───────────────────────────────────────────────────────

    private fun showColorPopup(v: View) {
        // Without an activity there is no window to build the popup in, so nothing happens.
        val act = activity ?: return
        // Any earlier popup is dismissed and dropped, so only one is tracked at a time.
        popupWindow?.let {
            if (it.isShowing) it.dismiss()
            popupWindow = null
        }
        val rc = Rect()
        v.getGlobalVisibleRect(rc)

        val ctrlRc = Rect()
        drawerControl.getGlobalVisibleRect(ctrlRc)

        val contentRc = Rect()
        val popup = ColorPalette.createPopup(act, colors, selectedColorIndex, colorListener, contentRc)
        popupWindow = popup

        // 색상 버튼 중앙 아래, 컨트롤 영역 하단에 표시
        val x = rc.centerX() - contentRc.width() / 2
        val y = ctrlRc.bottom
        // x centers the popup under the color button: a button center of 300 and a popup width of
        // 348 give x = 300 - 174 = 126; with TOP|START gravity, y puts the popup's top edge at the
        // bottom of the control area.
        popup.showAtLocation(v, Gravity.START or Gravity.TOP, x, y)
        if (drawView.hasSelectedShape()) callback?.onDrawingChanged()
    }

    // ── 도형 선택 ─────────────────────────────────────────────────────────────

    private fun selectShape(v: View) {
        // Highlights only the button whose ShapeType tag equals the tapped view's tag; this works
        // because each type is on exactly one button.
        shapeButtons.forEach { it.isSelected = (it.tag == v.tag) }
        // init sets this tag on every shape button, and those are the only views given this
        // listener, so the cast holds.
        val shape = v.tag as DrawableShape.ShapeType
        drawView.setNewShapeMode(shape)
        if (drawView.hasSelectedShape()) callback?.onDrawingChanged()
    }

    // ── 삭제 ──────────────────────────────────────────────────────────────────

    private fun deleteSelectedShape(v: View) {
        drawView.deleteSelected()
    }

    private fun deleteAllShapes(v: View) {
        drawView.clearShapes()
    }

    // ── 생명주기 ───────────────────────────────────────────────────────────────

    protected val activity: Activity? get() = callback?.activity

    /**
     * 뷰 초기화.
     */
    fun init(savedInstanceState: Bundle?, drawerControlId: Int, drawViewId: Int) {
        val act = activity ?: run {
            SyLog.warn("activity is null")
            return
        }
        drawerControl = act.findViewById(drawerControlId)

        val shapeBtnLayout = intArrayOf(
            R.id.swing_analysis__drawing__l_shape_line,
            R.id.swing_analysis__drawing__l_shape_angle,
            R.id.swing_analysis__drawing__l_shape_rectangle,
            R.id.swing_analysis__drawing__l_shape_ellipse
        )
        val shapeDrawable = intArrayOf(
            R.drawable.swing_analysis__shape_line,
            R.drawable.swing_analysis__shape_angle,
            R.drawable.swing_analysis__shape_rectangle,
            R.drawable.swing_analysis__shape_ellipse
        )
        val shapeType = arrayOf(
            DrawableShape.ShapeType.Line,
            DrawableShape.ShapeType.Angle,
            DrawableShape.ShapeType.Rectangle,
            DrawableShape.ShapeType.Ellipse
        )
        for (i in shapeBtnLayout.indices) {
            val layout = act.findViewById<FrameLayout>(shapeBtnLayout[i])
            val btn = ShapeButton(act)
            btn.tag = shapeType[i]
            btn.setImageResource(shapeDrawable[i])
            layout.addView(btn, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            // On a repeated init the button is replaced at its position, so the list stays at four
            // entries instead of growing.
            if (i in shapeButtons.indices) shapeButtons[i] = btn else shapeButtons.add(btn)
        }

        val colorBg = act.findViewById<FrameLayout>(R.id.swing_analysis__drawing__vg_shape_color_background)
        colorPalette = ColorPreviewView(act)
        colorBg.addView(
            colorPalette,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )

        deleteSelectedButton = act.findViewById(R.id.swing_analysis__iv_delete_selected_shape)
        deleteAllButton = act.findViewById(R.id.swing_analysis__iv_delete_all_shape)
        drawView = act.findViewById(drawViewId)
        // drawDelegate is the path from drawView back into the toolbar's button highlights, the
        // color preview and the host callback.
        drawView.setDelegate(drawDelegate)

        shapeButtons.forEach { it.setOnClickListener(shapeClickListener) }
        colorPalette.setOnClickListener(colorClickListener)
        deleteSelectedButton.setOnClickListener { v -> deleteSelectedShape(v) }
        deleteAllButton.setOnClickListener { v -> deleteAllShapes(v) }

        // Starts with the color at selectedColorIndex, which is 0 (white) unless it was set before
        // init, in both the preview and drawView so they agree from the start.
        val c = selectedColor
        colorPalette.setBackgroundColor(c)
        drawView.setShapeColor(c)
    }

    /**
     * Clears the drawing and also closes any open palette.
     */
    fun reset() {
        drawView.clearShapes()
        popupWindow?.let { if (it.isShowing) it.dismiss(); popupWindow = null }
    }

    fun dismissPopup() {
        popupWindow?.let { if (it.isShowing) it.dismiss(); popupWindow = null }
    }

    fun setDrawerVisible(visible: Boolean) {
        if (visible) {
            drawerControl.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the control's layout space; the popup is closed too, since it is a
            // separate window and would stay on screen.
            drawerControl.visibility = View.INVISIBLE
            popupWindow?.let { if (it.isShowing) it.dismiss(); popupWindow = null }
        }
    }

    /**
     * Calls drawView.deselect(), not the drawView.clearShapes() that reset() uses.
     */
    fun clearShapes() = drawView.deselect()
    /**
     * True when drawView reports a selected shape.
     */
    fun isShapeMode(): Boolean = drawView.hasSelectedShape()
    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE read as hidden.
     */
    fun isDrawerVisible(): Boolean = drawerControl.visibility == View.VISIBLE

    // ── 내부 뷰 ────────────────────────────────────────────────────────────────

    inner class ColorPreviewView(ctx: Context) : View(ctx) {
        /**
         * The background color set from outside shows the current palette choice; onDraw only adds
         * a 2 dp dark gray border around it.
         */
        private val bounds = Rect()
        private val paint = Paint().also {
            val dp = 2f * context.resources.displayMetrics.density
            it.style = Paint.Style.STROKE
            it.strokeWidth = dp
            it.color = Color.DKGRAY
        }
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            bounds.set(0, 0, width, height)
            canvas.drawRect(bounds, paint)
        }
    }

    /**
     * An image button for one shape type that draws a 5 dp outline in the select-outline color
     * while it is selected.
     */
    inner class ShapeButton(ctx: Context) : AppCompatImageView(ctx) {
        private val bounds = Rect()
        private val paint = Paint().also {
            val dp = 5f * context.resources.displayMetrics.density
            it.style = Paint.Style.STROKE
            it.strokeWidth = dp
            it.color = ColorResolver.getColor3(context, R.color.swing_analysis__btn_default_select_outline)
        }
        init {
            val pad = (2f * context.resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.TRANSPARENT)
        }
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            if (isSelected) {
                bounds.set(0, 0, width, height)
                canvas.drawRect(bounds, paint)
            }
        }
        /**
         * Forces a redraw so the outline drawn in onDraw appears or disappears whenever
         * selectShape or drawDelegate changes isSelected.
         */
        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            invalidate()
        }
    }
}
