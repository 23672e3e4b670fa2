package kr.co.solrerio.android.solrerio.ui.swing_analysis.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import app.core.SyLog
import geometry.Polygon

/**
 * the RectangleShape class inherits from base class DrawableShape
 *
 * @see DrawableShape
 */

class RectangleShape : DrawableShape {
    /**
     * constructor function
     *
     * @param drawView   parent view
     * @param drawPoints special points
     * @param strokeWidth draw stroke width
     * @param touchWidth boundary width
     */
    constructor(drawView: ShapeDrawView, drawPoints: Array<Point>, strokeWidth: Int, touchWidth: Int) : super(drawView, DrawableShape.ShapeType.Rectangle, drawPoints, strokeWidth, touchWidth) {}

    /**
     * This is assigned in setupPoints, and reading it earlier throws. _insideSelectRegion is
     * assigned in updateGeometry.
     */
    private lateinit var _shapeRect: Rect
    protected lateinit var _insideSelectRegion: Polygon

    /**
     * [resizeShape]
     * resize this shape according offset
     *
     * @param dx x offset
     * @param dy y offset
     * @return computed is successful or not
     */
    private fun resizeShape(dx: Int, dy: Int): Boolean {
        // Every branch that reaches the toRect call fills both entries; the invalid-index branch
        // returns before it.
        val points = arrayOfNulls<Point>(2)
        if (activeIndex == 0) {
            // Corners are numbered clockwise from top-left (0 top-left, 1 top-right, 2
            // bottom-right, 3 bottom-left), as in computeMarkerPoint. Dragging a corner past the
            // opposite edge switches activeIndex to the mirrored corner, so later drags move the
            // corner that is now under the finger.
            val overflowX = _shapeRect.left + dx > _shapeRect.right
            val overflowY = _shapeRect.top + dy > _shapeRect.bottom
            if (overflowX && overflowY) {
                activeIndex = 2
            } else if (overflowX) {
                activeIndex = 1
            } else if (overflowY) {
                activeIndex = 3
            }
            // The opposite corner stays fixed as the anchor, and the dragged corner moves by the
            // offset. Example: left=10, right=50, dx=60 gives x=70 > 50, so activeIndex becomes 1
            // and the new span is 50..70.
            points[0] = Point(_shapeRect.right, _shapeRect.bottom)
            points[1] = Point(_shapeRect.left + dx, _shapeRect.top + dy)
        } else if (activeIndex == 1) {
            val overflowX = _shapeRect.right + dx < _shapeRect.left
            val overflowY = _shapeRect.top + dy > _shapeRect.bottom
            if (overflowX && overflowY) {
                activeIndex = 3
            } else if (overflowX) {
                activeIndex = 0
            } else if (overflowY) {
                activeIndex = 2
            }
            points[0] = Point(_shapeRect.left, _shapeRect.bottom)
            points[1] = Point(_shapeRect.right + dx, _shapeRect.top + dy)
        } else if (activeIndex == 2) {
            val overflowX = _shapeRect.right + dx < _shapeRect.left
            val overflowY = _shapeRect.bottom + dy < _shapeRect.top
            if (overflowX && overflowY) {
                activeIndex = 0
            } else if (overflowX) {
                activeIndex = 3
            } else if (overflowY) {
                activeIndex = 1
            }
            points[0] = Point(_shapeRect.left, _shapeRect.top)
            points[1] = Point(_shapeRect.right + dx, _shapeRect.bottom + dy)
        } else if (activeIndex == 3) {
            val overflowX = _shapeRect.left + dx > _shapeRect.right
            val overflowY = _shapeRect.bottom + dy < _shapeRect.top
            if (overflowX && overflowY) {
                activeIndex = 1
            } else if (overflowX) {
                activeIndex = 2
            } else if (overflowY) {
                activeIndex = 0
            }
            points[0] = Point(_shapeRect.right, _shapeRect.top)
            points[1] = Point(_shapeRect.left + dx, _shapeRect.bottom + dy)
        } else {
            SyLog.error("invalid size marker index : $activeIndex")
            return false
        }

        // The two corners may arrive in any order after a flip, and toRect builds the rectangle
        // from both.
        _shapeRect = DrawableShape.ShapeUtil.toRect(points[0]!!, points[1]!!)

        return true
    }

    /**
     * [computeMarkerPoint]
     * compute corresponding marker position with the corner of the shape region
     *
     * @param index marker index of 4
     * @return computed marker position
     */
    private fun computeMarkerPoint(index: Int): Point {
        // An out-of-range index yields (0,0), which is also a valid coordinate, so callers can't
        // tell it apart from a real corner.
        val result = Point(0, 0)
        if (index >= 0 && index < handleCount) {
            when (index) {
                0 -> {
                    result.x = _shapeRect.left
                    result.y = _shapeRect.top
                }
                1 -> {
                    result.x = _shapeRect.right
                    result.y = _shapeRect.top
                }
                2 -> {
                    result.x = _shapeRect.right
                    result.y = _shapeRect.bottom
                }
                3 -> {
                    result.x = _shapeRect.left
                    result.y = _shapeRect.bottom
                }
                else -> SyLog.warn("[sizeMarkerPoint]unknown index:$index")
            }
        } else {
            SyLog.warn("[sizeMarkerPoint]invalid index:$index")
        }
        return result
    }

    /**
     * [layoutHandles]
     * layout 4 markers and a move marker in case of select
     */
    override fun layoutHandles() {
        // compute move marker position
        secondHandle = DrawableShape.ShapeUtil.createSquare(_shapeRect.centerX(), _shapeRect.centerY(), ShapeDrawView.getMarkerSize())

        // compute size markers position and save it
        for (i in 0 until handleCount) {
            val pt: Point = computeMarkerPoint(i)
            handles[i] = DrawableShape.ShapeUtil.createSquare(pt.x, pt.y, ShapeDrawView.getMarkerSize())
        }
    }

    /**
     * [updateGeometry]
     * update shape geometry, create the regions used to detect touch events
     */
    override fun updateGeometry() {
        // The touch band straddles the outline by half of touchWidth on each side. Example:
        // touchWidth 20 gives a band from 10px outside to 10px inside each edge.
        val touchPad: Int = touchWidth / 2
        val outsideBoundary = Rect(_shapeRect)
        outsideBoundary.inset(-touchPad, -touchPad)

        handle = Polygon(outsideBoundary)

        // record the inside boundary
        val insideBoundary = Rect(_shapeRect)
        insideBoundary.inset(touchPad, touchPad)
        _insideSelectRegion = Polygon(insideBoundary)
    }

    /**
     * [handleCount]
     * the special points count
     */
    override val handleCount: Int
        get() = 4

    /**
     * [drawShape]
     * draw rectangle shape
     *
     * @param canvas draw board
     * @param paint  paint for drawing
     * @param inActiveMarker marker of un active state
     * @param activeMarker marker of active state
     */
    override fun drawShape(canvas: Canvas, paint: Paint, inActiveMarker: Bitmap?, activeMarker: Bitmap?) {
        // draw lines
        paint.color = color
        // The outline is drawn even when the marker bitmaps are missing.
        canvas.drawRect(_shapeRect, paint)

        // Markers are drawn only when both bitmaps are present. Corners use activeMarker and the
        // center uses inActiveMarker.
        if (inActiveMarker != null && activeMarker != null) {
            // draw markers for rectangle corners
            for (i in 0 until handleCount) {
                val pt: Point = computeMarkerPoint(i)
                DrawableShape.ShapeUtil.drawMarker(canvas, pt.x, pt.y, activeMarker)
            }

            // draw marker for rectangle center
            DrawableShape.ShapeUtil.drawMarker(canvas, _shapeRect.centerX(), _shapeRect.centerY(), inActiveMarker)
        }
    }

    /**
     * [activeSizeIndex]
     * find the selected size index
     * return -1 if no valid index found
     */
    override val activeSizeIndex: Int get() {
        // point represents the marker center
        val point: Point = initDrawPoints[1]

        // try to find index from marker point
        for (i in 0 until handleCount) {
            // Point equality compares coordinates, so this matches when points[1] sits exactly on
            // a corner.
            if (computeMarkerPoint(i) == point)
                return i
        }

        return -1 // invalid index
    }

    /**
     * [drawPointCount]
     * the actual point count used for drawing shape
     */
    override val drawPointCount: Int get() {
        // The rectangle is defined by two opposite corners.
        return 2
    }

    /**
     * [setupPoints]
     * normalize the 2 points from the special point array into the shape rectangle
     */
    override fun setupPoints() {
        // normalize rectangle
        _shapeRect = DrawableShape.ShapeUtil.toRect(initDrawPoints[0], initDrawPoints[1])
    }

    /**
     * [hitHandle]
     * check if the touch point locate on the shape outline band
     */
    override fun hitHandle(x: Int, y: Int): Boolean {
        // A hit needs the point inside the outer boundary but not inside the inner region, so only
        // the band around the outline counts.
        return handle!!.containsPoint(x, y) && (!_insideSelectRegion.containsPoint(x, y))
    }

    /**
     * [hitBody]
     * check if the touch point locate in the shape markers
     * will set corresponding state with the interaction condition
     */
    override fun hitBody(x: Int, y: Int): Boolean {
        // check if the touch point is inside one of the size markers
        for (i in handles.indices) {
            // The loop does not stop at the first match, so where markers overlap the last one
            // containing the point wins.
            val _handle: Polygon = handles[i]!!
            if (_handle.containsPoint(x, y)) {
                state = DrawableShape.DragState.Size
                activeIndex = i
            }
        }

        // case of outside corner marker, then still try the move marker
        if (state == DrawableShape.DragState.None) {
            val shapeMarker = secondHandle!!
            if (shapeMarker.containsPoint(x, y)) {
                state = DrawableShape.DragState.Move
                activeIndex = -1 // no valid active index for this mode
            } else // case of no active marker touched
            {
                state = DrawableShape.DragState.None
                activeIndex = -1 // no valid active index for this mode
            }
        }

        return state != DrawableShape.DragState.None
    }

    /**
     * [dragHandle]
     * change shape according marker dragged by user finger or inside move operation
     *
     * @param release whether to end drag operation or not
     * @param dx      x offset moved by finger
     * @param dy      y offset moved by finger
     * @return whether shape is updated or not
     */
    override fun dragHandle(release: Boolean, dx: Int, dy: Int): Boolean {
        var bUpdate = false

        if (state == DrawableShape.DragState.Move) {
            // Moving shifts the whole rectangle. Resizing may change activeIndex when a corner
            // crosses an edge.
            _shapeRect.offset(dx, dy)
            bUpdate = true
        } else if (state == DrawableShape.DragState.Size) {
            bUpdate = resizeShape(dx, dy)
        }

        // if drag ends, update state and layout shape information
        if (release) {
            state = DrawableShape.DragState.None
            activeIndex = -1
            updateGeometry()
            layoutHandles()
        }

        return bUpdate
    }
}
