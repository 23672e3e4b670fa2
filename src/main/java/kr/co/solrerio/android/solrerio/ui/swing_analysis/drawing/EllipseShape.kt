/*
 * Represents an editable ellipse stored as a bounding rect and drawn as the oval inscribed in it,
 * with four corner resize handles and a centre move handle. setupPoints builds the rect from the
 * two draw points, and updateGeometry and layoutHandles then derive the touch band and handle
 * squares from it. hitBody picks a drag mode and a corner. dragHandle then moves or resizes the
 * rect step by step, and on the final step it clears the mode and rebuilds the band and handles.
 */
package kr.co.solrerio.android.solrerio.ui.swing_analysis.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.pow
import app.core.SyLog

internal class EllipseShape(drawView: ShapeDrawView, drawPoints: Array<Point>, color: Int, strokeWidth: Int) :
    DrawableShape(drawView, ShapeType.Ellipse, drawPoints, color, strokeWidth) {

    /**
     * Holds the ellipse's bounds and is what drawing, handles and hit tests all read; moves and
     * resizes edit only this rect, and initDrawPoints keep their first values.
     */
    private lateinit var shapeRect: Rect

    protected lateinit var outerRect: Rect

    protected lateinit var innerRect: Rect

    /**
     * Cached centre and squared inner and outer semi-axes of the touch band, written only by
     * updateGeometry and read by hitHandle.
     */
    private var centerX = 0
    private var centerY = 0
    private var innerRxSq = 0
    private var innerRySq = 0
    private var outerRxSq = 0
    private var outerRySq = 0
    private val paint = Paint()

    init {
        // Example: density 3 gives lineWidth 6, dashes 12 long with 6-pixel gaps.
        val lineWidth = (density * 2).toInt()
        paint.color = Color.parseColor("black")
        paint.style = Paint.Style.STROKE
        paint.pathEffect = DashPathEffect(floatArrayOf((lineWidth * 2).toFloat(), lineWidth.toFloat()), 0f)
        paint.strokeWidth = lineWidth.toFloat()
    }

    /**
     * Moves the corner named by activeIndex by dx, dy while the diagonally opposite corner stays
     * fixed, then rebuilds shapeRect from those two points. If the moved corner crosses the
     * opposite edge, activeIndex is switched to the corner it now takes relative to the anchor.
     * Example: rect 0,0-100,50 with index 0, dx 150 and dy 10 gives the point (150,10), right of
     * and above the anchor (100,50), so the index becomes 1. Returns false and leaves the rect
     * unchanged when activeIndex is not 0 to 3.
     */
    private fun resizeShape(dx: Int, dy: Int): Boolean {
        val newRect = arrayOfNulls<Point>(2)
        if (activeIndex == 0) {
            val horizontalFlip = shapeRect.left + dx > shapeRect.right
            val verticalFlip = shapeRect.top + dy > shapeRect.bottom

            if (horizontalFlip && verticalFlip) {
                activeIndex = 2
            } else if (horizontalFlip) {
                activeIndex = 1
            } else if (verticalFlip) {
                activeIndex = 3
            }
            newRect[0] = Point(shapeRect.right, shapeRect.bottom) // Corner index 2 becomes new anchor
            newRect[1] = Point(shapeRect.left + dx, shapeRect.top + dy) // Active corner moves with mouse
        } else if (activeIndex == 1) {
            val horizontalFlip = shapeRect.right + dx < shapeRect.left
            val verticalFlip = shapeRect.top + dy > shapeRect.bottom

            if (horizontalFlip && verticalFlip) {
                activeIndex = 3
            } else if (horizontalFlip) {
                activeIndex = 0
            } else if (verticalFlip) {
                activeIndex = 2
            }
            newRect[0] = Point(shapeRect.left, shapeRect.bottom) // Corner index 3 becomes new anchor
            newRect[1] = Point(shapeRect.right + dx, shapeRect.top + dy) // Active corner moves with mouse
        } else if (activeIndex == 2) {
            val horizontalFlip = shapeRect.right + dx < shapeRect.left
            val verticalFlip = shapeRect.bottom + dy < shapeRect.top

            if (horizontalFlip && verticalFlip) {
                activeIndex = 0
            } else if (horizontalFlip) {
                activeIndex = 3
            } else if (verticalFlip) {
                activeIndex = 1
            }
            newRect[0] = Point(shapeRect.left, shapeRect.top) // Corner index 0 becomes new anchor
            newRect[1] = Point(shapeRect.right + dx, shapeRect.bottom + dy) // Active corner moves with mouse
        } else if (activeIndex == 3) {
            val horizontalFlip = shapeRect.left + dx > shapeRect.right
            val verticalFlip = shapeRect.bottom + dy < shapeRect.top

            if (horizontalFlip && verticalFlip) {
                activeIndex = 1
            } else if (horizontalFlip) {
                activeIndex = 2
            } else if (verticalFlip) {
                activeIndex = 0
            }
            newRect[0] = Point(shapeRect.right, shapeRect.top) // Corner index 1 becomes new anchor
            newRect[1] = Point(shapeRect.left + dx, shapeRect.bottom + dy) // Active corner moves with mouse
        } else {
            SyLog.error("invalid size marker index : $activeIndex")
            return false
        }
        // Create the new rectangle using the determined anchor and active corner

        shapeRect = ShapeUtil.toRect(newRect[0]!!, newRect[1]!!)

        return true
    }

    /**
     * Corners go clockwise from top-left: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
     * resizeShape uses the same numbering, so a handle index found by hitBody names the corner to
     * drag. An out-of-range index logs a warning and gives (0,0).
     */
    private fun sizeMarkerPoint(index: Int): Point {
        val point = Point(0, 0)
        if (index < 0 || index >= handleCount) {
            SyLog.warn("[sizeMarkerPoint]invalid index:$index")
            return point
        }

        when (index) {
            0 -> {
                point.x = shapeRect.left
                point.y = shapeRect.top
            }

            1 -> {
                point.x = shapeRect.right
                point.y = shapeRect.top
            }

            2 -> {
                point.x = shapeRect.right
                point.y = shapeRect.bottom
            }

            3 -> {
                point.x = shapeRect.left
                point.y = shapeRect.bottom
            }

            else -> SyLog.warn("[sizeMarkerPoint]unknown index:$index")
        }

        return point
    }

    /**
     * Handles are filled in sizeMarkerPoint order, so hitBody's loop index matches the corner
     * numbering used by resizeShape.
     */
    override fun layoutHandles() {
        // move handle
        secondHandle =
            ShapeUtil.createSquare(shapeRect.centerX(), shapeRect.centerY(), ShapeDrawView.getMarkerSize())

        // resize handle
        val count = handleCount
        for (i in 0..<count) {
            val point = sizeMarkerPoint(i)

            handles[i] = ShapeUtil.createSquare(point.x, point.y, ShapeDrawView.getMarkerSize())
        }
    }

    /**
     * Builds a band of width touchWidth centred on the outline. Example: a 200x100 rect with
     * touch width 20 gives width 10, semi-axes 100 and 50, inner squares 8100 and 1600, outer
     * squares 12100 and 3600.
     */
    override fun updateGeometry() {
        centerX = shapeRect.centerX()
        centerY = shapeRect.centerY()

        // Half the touch width goes on each side of the outline, and integer division drops an odd
        // remainder, so touch width 21 gives 10.
        val width = touchWidth / 2 // 터치 영역 너비

        outerRect = Rect(shapeRect)
        outerRect.inset(-width, -width)

        innerRect = Rect(shapeRect)
        innerRect.inset(width, width)

        // Semi-axes are measured from the integer centre, so centre rounding lands here: left 0
        // and right 101 give centre 50 and a of 51.
        val a = abs(shapeRect.right - centerX)
        val b = abs(shapeRect.top - centerY)


        innerRxSq = (a - width).toDouble().pow(2.0).toInt()
        innerRySq = (b - width).toDouble().pow(2.0).toInt()
        outerRxSq = (a + width).toDouble().pow(2.0).toInt()
        outerRySq = (b + width).toDouble().pow(2.0).toInt()
    }

    override val handleCount: Int
        get() = 4

    /**
     * Sets the shape colour on the caller's paint. The four corner markers and the centre anchor
     * marker are drawn only when both bitmaps are given.
     */
    public override fun drawShape(canvas: Canvas, paint: Paint, anchorMarker: Bitmap?, sizeMarker: Bitmap?) {
        paint.color = color
        canvas.drawOval(RectF(shapeRect), paint)

        if (anchorMarker != null && sizeMarker != null) {
            val count = handleCount

            for (i in 0..<count) {
                val point = sizeMarkerPoint(i)

                ShapeUtil.drawMarker(canvas, point.x, point.y, sizeMarker)
            }

            ShapeUtil.drawMarker(canvas, shapeRect.centerX(), shapeRect.centerY(), anchorMarker)
        }
    }

    /**
     * Finds the corner equal to the second draw point by coordinate equality. Moves and resizes
     * change only shapeRect, so once no corner sits on that point the result is -1.
     */
    override val activeSizeIndex: Int
        get() {
            val item = this.initDrawPoints[1]

            val count = handleCount
            for (i in 0..<count) {
                val point = sizeMarkerPoint(i)
                if (point == item) {
                    return i
                }
            }

            return -1
        }

    override val drawPointCount: Int
        get() = 2

    /**
     * Must run before any method that reads shapeRect, because reading an unassigned lateinit
     * property throws.
     */
    override fun setupPoints() {
        shapeRect = ShapeUtil.toRect(this.initDrawPoints[0], this.initDrawPoints[1])
    }

    /**
     * The point hits when it lies on or outside the inner ellipse and on or inside the outer one.
     * With the 200x100 example, a point 100 right of centre gives 10000/8100 ≈ 1.23 and
     * 10000/12100 ≈ 0.83, a hit, while the centre gives 0 and misses. The squared radii come from
     * updateGeometry, so this is only meaningful after that has run.
     */
    override fun hitHandle(x: Int, y: Int): Boolean {
        // 내부 영역 확인
        val a = (centerX - x).toDouble().pow(2.0) / innerRxSq + (centerY - y).toDouble().pow(2.0) / innerRySq >= 1
        // 외부 영역 확인
        val b = (centerX - x).toDouble().pow(2.0) / outerRxSq + (centerY - y).toDouble().pow(2.0) / outerRySq <= 1
        return a && b
    }

    /**
     * Every resize handle that contains the point sets Size, and the last match sets activeIndex.
     * The move handle is checked only if state is still None. The !! dereferences need
     * layoutHandles to have run first.
     */
    override fun hitBody(x: Int, y: Int): Boolean {
        if (handles.isNotEmpty()) {
            val count = handles.size

            for (i in 0..<count) {
                if (handles[i]!!.containsPoint(x, y)) {
                    state = DragState.Size
                    activeIndex = i
                }
            }
        }

        if (state == DragState.None) {
            if (secondHandle!!.containsPoint(x, y)) {
                state = DragState.Move
                activeIndex = -1
            } else {
                state = DragState.None
                activeIndex = -1
            }
        }

        return state != DragState.None
    }

    /**
     * Deltas are added to the current rect, so each call must pass the change since the previous
     * call.
     */
    override fun dragHandle(updateGeometry: Boolean, dx: Int, dy: Int): Boolean {
        var result = false

        if (state == DragState.Move) { // Move
            shapeRect.offset(dx, dy)
            result = true
        } else if (state == DragState.Size) { // Size

            result = resizeShape(dx, dy)
        }

        // Earlier steps leave the touch band and handle squares at the old rect, while drawShape
        // already follows shapeRect. The final step clears the mode and rebuilds both, so hit
        // tests match the new rect.
        if (updateGeometry) { // last move or resize
            state = DragState.None
            activeIndex = -1

            this.updateGeometry()
            this.layoutHandles()
        }

        return result
    }
}
