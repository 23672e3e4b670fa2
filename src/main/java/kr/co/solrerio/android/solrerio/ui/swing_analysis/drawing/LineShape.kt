/*
 * Represents an editable straight line whose two draw points are its endpoints and are edited in
 * place. layoutHandles puts a resize square on each endpoint and a move square at the midpoint,
 * and updateGeometry builds the touch area. hitBody picks a drag mode, and dragHandle shifts one
 * or both points, rebuilding geometry on the final step.
 */
package kr.co.solrerio.android.solrerio.ui.swing_analysis.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point

internal class LineShape(drawView: ShapeDrawView, drawPoints: Array<Point>, color: Int, strokeWidth: Int) :
    DrawableShape(drawView, ShapeType.Line, drawPoints, color, strokeWidth) {
    /**
     * Handle i sits on initDrawPoints[i], so the activeIndex from hitBody indexes the points
     * directly. The midpoint uses integer division, so (0,0) and (5,3) give (2,1).
     */
    override fun layoutHandles() {
        val start = this.initDrawPoints[0]
        val end = this.initDrawPoints[1]

        // resize handles
        for (index in this.initDrawPoints.indices) {
            val point = this.initDrawPoints[index]

            handles[index] = ShapeUtil.createSquare(point.x, point.y, ShapeDrawView.getMarkerSize())
        }

        val centerX = (start.x + end.x) / 2
        val centerY = (start.y + end.y) / 2

        // move handle
        secondHandle =
            ShapeUtil.createSquare(centerX, centerY, ShapeDrawView.getMarkerSize())
    }

    /**
     * hitHandle dereferences this area with !!, so this must run before any hit test.
     */
    override fun updateGeometry() {
        val start = this.initDrawPoints[0]
        val end = this.initDrawPoints[1]

        handle = ShapeUtil.createArrow(start, end, touchWidth)
    }

    override val handleCount: Int
        get() = 2

    override fun drawShape(canvas: Canvas, paint: Paint, anchorMarker: Bitmap?, sizeMarker: Bitmap?) {
        val start = this.initDrawPoints[0]
        val end = this.initDrawPoints[1]


        paint.color = color
        canvas.drawLine(start.x.toFloat(), start.y.toFloat(), end.x.toFloat(), end.y.toFloat(), paint)


        // Either bitmap is enough here. Endpoint markers need sizeMarker, and the midpoint marker
        // needs anchorMarker.
        if (anchorMarker != null || sizeMarker != null) {
            for (point in this.initDrawPoints) {
                sizeMarker?.let { ShapeUtil.drawMarker(canvas, point.x, point.y, it) }
            }

            val centerX = (start.x + end.x) / 2
            val centerY = (start.y + end.y) / 2

            anchorMarker?.let { ShapeUtil.drawMarker(canvas, centerX, centerY, it) }
        }
    }

    override val activeSizeIndex: Int
        get() {
            return 1
        }

    override val drawPointCount: Int
        get() = 2

    /**
     * Nothing to derive, since every method reads initDrawPoints directly.
     */
    override fun setupPoints() {
        // do nothing
    }

    override fun hitHandle(x: Int, y: Int) = handle!!.containsPoint(x, y)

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
                // move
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
     * Offsets the Point objects in place. Size moves only the endpoint at activeIndex, which must
     * be 0 or 1 as set by hitBody.
     */
    override fun dragHandle(updateGeometry: Boolean, dx: Int, dy: Int): Boolean {
        var result = false

        if (state == DragState.Move) { // Move
            for (point in this.initDrawPoints) {
                point.offset(dx, dy)
            }

            result = true
        } else if (state == DragState.Size) { // Size
            val item = this.initDrawPoints[activeIndex]
            item.offset(dx, dy)

            result = true
        }

        // Only the final step rebuilds the touch area and handles, so earlier steps leave them at
        // the old positions.
        if (updateGeometry) { // last move or resize
            state = DragState.None
            activeIndex = -1

            this.updateGeometry()
            this.layoutHandles()
        }

        return result
    }
}
