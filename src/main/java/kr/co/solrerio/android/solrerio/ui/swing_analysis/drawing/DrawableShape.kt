/*
 * Base class for an editable shape drawn on a ShapeDrawView. The constructor first checks that the
 * point array matches the subclass's drawPointCount. Only on a match does it set the widths, then
 * run setupPoints, updateGeometry and layoutHandles in that order, and make the size handle at
 * activeSizeIndex active. Changing the stroke width later recomputes the touch width and re-runs
 * updateGeometry. draw paints only initialized shapes, and ShapeUtil holds the integer geometry
 * helpers and the factory that maps a ShapeType to a concrete shape.
 */
package kr.co.solrerio.android.solrerio.ui.swing_analysis.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import geometry.Polygon
import app.core.SyLog
import app.util.GeometryHelper

abstract class DrawableShape(
    private val drawView: ShapeDrawView,
    private val type: ShapeType,
    protected val initDrawPoints: Array<android.graphics.Point>,
    initColor: Int,
    initStrokeWidth: Int
) {
    var color = initColor
    /**
     * Stays 0 when the point count check fails, because updateWidths then never runs.
     */
    var strokeWidth = 0
        private set
    /**
     * Hit-test width, never below the view's touchLineWidthMin; e.g. with min 20 and add 10,
     * stroke 5 gives 20 and stroke 30 gives 40.
     */
    var touchWidth = 0
        private set
    protected var handle: geometry.Polygon? = null
    protected var secondHandle: geometry.Polygon? = null

    /**
     * After a successful init this is Size, with activeIndex set to activeSizeIndex; otherwise it
     * stays None with activeIndex -1.
     */
    protected var state = DragState.None
    protected var activeIndex = -1
    /**
     * Sized by handleCount at construction; every slot starts null.
     */
    protected val handles: Array<geometry.Polygon?>

    var isInitialized = false
        private set

    protected val density: Float
        get() = this.drawView.density

    protected abstract val handleCount: Int
    protected abstract val activeSizeIndex: Int
    protected abstract val drawPointCount: Int  // 초기화 시 필요한 포인트 개수

    init {
        handles = arrayOfNulls<geometry.Polygon>(this.handleCount)
        val drawableInitPointCount = this.drawPointCount
        val paramPointCount = initDrawPoints.size
        // On a mismatch the shape is only logged, not rejected, so it exists with zero widths and
        // isInitialized false.
        if (drawableInitPointCount != paramPointCount) {
            SyLog.warn("shape draw point count is invalid (drawableInitPointCount:$drawableInitPointCount, paramPointCount:$paramPointCount)")
        } else {
            this.isInitialized = true
            // Passes false so geometry is not built before setupPoints; init calls updateGeometry
            // itself right after the points are set.
            this.updateWidths(initStrokeWidth, false)
            this.setupPoints()
            this.updateGeometry()
            this.layoutHandles()
            this.initActiveSize()
        }
    }

    protected abstract fun layoutHandles()

    protected abstract fun updateGeometry()

    protected abstract fun drawShape(
        canvas: Canvas,
        paint: Paint,
        startMarker: Bitmap?,
        endMarker: Bitmap?
    )

    protected abstract fun setupPoints()

    abstract fun hitHandle(x: Int, y: Int): Boolean

    abstract fun hitBody(x: Int, y: Int): Boolean

    abstract fun dragHandle(isDown: Boolean, x: Int, y: Int): Boolean

    /**
     * Only an index inside the handles array activates size dragging; anything else logs an error
     * and leaves the drag state untouched.
     */
    private fun initActiveSize() {
        val idx = this.activeSizeIndex
        if (idx >= 0 && idx < this.handles.size) {
            this.state = DragState.Size
            this.activeIndex = idx
        } else {
            SyLog.error("[InitActiveSizeMarker] invalid idx[0-" + (this.handles.size - 1) + "]: " + idx)
        }
    }

    fun draw(canvas: Canvas, paint: Paint, startMarker: Bitmap?, endMarker: Bitmap?) {
        if (!this.isInitialized) {
            SyLog.error("impossible draw")
        } else {
            // Overwrites the caller's paint stroke width on every draw, so a shared paint always
            // carries this shape's width.
            paint.strokeWidth = this.strokeWidth.toFloat()
            this.drawShape(canvas, paint, startMarker, endMarker)
        }
    }

    fun updateStrokeWidth(width: Int) {
        this.updateWidths(width, true)
    }

    /**
     * The update flag separates construction from later width changes, which must rebuild the
     * geometry immediately.
     */
    private fun updateWidths(width: Int, update: Boolean) {
        this.strokeWidth = width
        this.touchWidth =
            if (this.strokeWidth < this.drawView.touchLineWidthMin)
                this.drawView.touchLineWidthMin
            else
                this.strokeWidth + this.drawView.touchLineWidthAdd
        if (update) {
            this.updateGeometry()
        }
    }


    enum class DragState {None, Move, Size }

    enum class ShapeType {Line, Angle, Rectangle, Ellipse }

    companion object

    object ShapeUtil {
        /**
         * Each side extends halfSize / 2 from the center, so halfSize 10 gives corners at center
         * ±5, a square 10 wide.
         */
        fun createSquare(centerX: Int, centerY: Int, halfSize: Int): geometry.Polygon {
            val sideLen = halfSize / 2
            val l = centerX - sideLen
            val r = centerX + sideLen
            val t = centerY + sideLen
            val b = centerY - sideLen
            return geometry.Polygon(intArrayOf(l, r, r, l), intArrayOf(t, t, b, b), 4)
        }

        // For each end, picks the diamond corner facing the other end and keeps the three corners after it
        fun createArrow(pt1: android.graphics.Point, pt2: android.graphics.Point, arrowWidth: Int): geometry.Polygon {
            val xs = intArrayOf(0, 0, 0, 0, 0, 0)
            val ys = intArrayOf(0, 0, 0, 0, 0, 0)
            val arrowEnds = arrayOf<android.graphics.Point>(pt1, pt2)
            val arrowRefs = arrayOf<android.graphics.Point>(pt2, pt1)
            // The four candidates below form a diamond around each end, offset half the arrow
            // width along each axis.
            val offset = arrowWidth / 2
            var idx = 0

            for (i in 0..1) {
                val arrowEnd = arrowEnds[i]
                val ref = arrowRefs[i]

                val baseCandidates = ArrayList<android.graphics.Point>()
                baseCandidates.add(android.graphics.Point(arrowEnd.x, arrowEnd.y + offset))
                baseCandidates.add(android.graphics.Point(arrowEnd.x - offset, arrowEnd.y))
                baseCandidates.add(android.graphics.Point(arrowEnd.x, arrowEnd.y - offset))
                baseCandidates.add(android.graphics.Point(arrowEnd.x + offset, arrowEnd.y))

                var baseIdx = 0
                var lowestAngle = 999

                var candIdx = 0
                val candSize = baseCandidates.size
                while (candIdx < candSize) {
                    val candidate = baseCandidates[candIdx]
                    val angle = GeometryHelper.angleBetween(arrowEnd, ref, candidate, false)
                    if (angle < lowestAngle) {
                        lowestAngle = angle
                        baseIdx = candIdx
                    }

                    ++candIdx
                }

                // Takes the three candidates after baseIdx in cyclic order, e.g. baseIdx 2 yields
                // 3, 0, 1; pt1's three vertices fill slots 0–2 and pt2's fill 3–5.
                val vertSize = 3
                var vertIdx = 0

                while (vertIdx < vertSize) {
                    ++baseIdx
                    baseIdx %= baseCandidates.size
                    val vertex = baseCandidates[baseIdx]
                    xs[idx] = vertex.x
                    ys[idx] = vertex.y
                    ++idx
                    ++vertIdx
                }
            }

            return geometry.Polygon(xs, ys, 6)
        }

        /**
         * Orders the coordinates so left ≤ right and top ≤ bottom whatever the point order;
         * (10,50) and (30,20) give left 10, top 20, right 30, bottom 50.
         */
        fun toRect(pt1: android.graphics.Point, pt2: android.graphics.Point): Rect {
            val r = Rect()
            val x1: Int
            val x2: Int
            val y1: Int
            val y2: Int
            if (pt1.x < pt2.x) {
                x1 = pt1.x
                x2 = pt2.x
            } else {
                x2 = pt1.x
                x1 = pt2.x
            }

            if (pt1.y < pt2.y) {
                y1 = pt1.y
                y2 = pt2.y
            } else {
                y2 = pt1.y
                y1 = pt2.y
            }

            r.left = x1
            r.right = x2
            r.top = y1
            r.bottom = y2
            return r
        }

        /**
         * Integer division truncates toward zero, so (1,0) and (2,0) give (1,0).
         */
        fun midpoint(pt1: android.graphics.Point, pt2: android.graphics.Point): android.graphics.Point {
            val centerX = (pt1.x + pt2.x) / 2
            val centerY = (pt1.y + pt2.y) / 2
            return android.graphics.Point(centerX, centerY)
        }

        /**
         * Offsets by half the bitmap size so the bitmap is centered on (x, y); an odd width of 9
         * shifts it by 4.
         */
        fun drawMarker(canvas: Canvas, x: Int, y: Int, markerBmp: Bitmap) {
            val bmpWidth = markerBmp.width
            val bmpHeight = markerBmp.height
            val centerX = (x - bmpWidth / 2).toFloat()
            val centerY = (y - bmpHeight / 2).toFloat()
            canvas.drawBitmap(markerBmp, centerX, centerY, null)
        }

        /**
         * Rotates pt2 about pt1 by angle degrees, truncating each product before summing; pt1
         * (0,0), pt2 (10,0) at 90° gives (0,10).
         */
        fun rotatePoint(pt1: android.graphics.Point, pt2: android.graphics.Point, angle: Float): android.graphics.Point {
            val angleRad = Math.toRadians(angle.toDouble())
            val newX = ((pt2.x - pt1.x) * Math.cos(angleRad)).toInt() - ((pt2.y - pt1.y) * Math.sin(
                angleRad
            )).toInt() + pt1.x
            val newY = ((pt2.x - pt1.x) * Math.sin(angleRad)).toInt() + ((pt2.y - pt1.y) * Math.cos(angleRad)).toInt() + pt1.y
            return android.graphics.Point(newX, newY)
        }

        /**
         * Point count errors do not yield null here: the constructors log them and return an
         * uninitialized shape that draw refuses to paint.
         */
        fun createShape(
            drawView: ShapeDrawView,
            type: ShapeType,
            drawPoints: Array<android.graphics.Point>,
            color: Int,
            strokeWidth: Int
        ): DrawableShape? {
            return when (type) {
                ShapeType.Line -> LineShape(drawView, drawPoints, color, strokeWidth)
                ShapeType.Rectangle -> RectangleShape(drawView, drawPoints, color, strokeWidth)
                ShapeType.Ellipse -> EllipseShape(drawView, drawPoints, color, strokeWidth)
                ShapeType.Angle -> AngleShape(drawView, drawPoints, color, strokeWidth)
                else -> null
            }
        }
    }
}
