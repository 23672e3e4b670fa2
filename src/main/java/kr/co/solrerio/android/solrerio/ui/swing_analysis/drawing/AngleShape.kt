/*
 * Draws an editable angle measurement: two arms that meet at a vertex, with a degree label and,
 * when the shape is not selected, an arc between the arms. setupPoints seeds the three corner
 * points. dragHandle then moves or resizes them and, on release, calls updateGeometry and
 * layoutHandles. Those rebuild the arm touch strips, the handle squares, the label point and the
 * arc bounds (through updateArc), and drawShape reads that state. The resource dimensions in the
 * companion are shared by every instance and are loaded once by the first instance's init block.
 */
package kr.co.solrerio.android.solrerio.ui.swing_analysis.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import geometry.Polygon
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kr.co.solrerio.android.solrerio.R
import app.util.GeometryHelper
import app.model.Vector2D

class AngleShape(drawView: ShapeDrawView, drawPoints: Array<Point>, color: Int, strokeWidth: Int) :
    DrawableShape(
        drawView,
        DrawableShape.ShapeType.Angle,
        drawPoints,
        color,
        strokeWidth
    ) {
    /**
     * Shared by all instances. The value -1 marks "not loaded yet", and init fills these from
     * resources the first time.
     */
    companion object {
        private var titleLineWidth = -1.0f
        private var titleFontSize = -1.0f
        private var angleMarkerLineWidth = -1.0f
        private var angleMarkerRadius = -1.0f

        private const val ANGLE_LABEL_ALIGN_MIDDLE = 0
        private const val ANGLE_LABEL_ALIGN_RIGHT = 1
        private const val ANGLE_LABEL_ALIGN_LEFT = 2
    }

    /**
     * Two strips, one along each arm (point 0 to 1 and point 1 to 2). They exist only after
     * updateGeometry has run, so hitHandle must not be called before that.
     */
    protected lateinit var _touchRegions: Array<Polygon?>
    private var textPaint: Paint? = null
    /**
     * Three corners, where index 1 is the vertex and indices 0 and 2 are the arm ends.
     */
    private lateinit var _anglePoint: Array<Point?>
    private var arcBounds: RectF? = null
    /**
     * Position of the label marker. It also serves as the move handle through secondHandle.
     */
    private var labelPoint: Point = Point()
    /**
     * Starts at -1, outside 0..180, so dragHandle does not recompute it until the first release
     * resets it to 45.
     */
    private var angleDegrees = -1
    private var labelAlignment: Int = ANGLE_LABEL_ALIGN_RIGHT
    /**
     * Start angle passed to drawArc, which sweeps angleDegrees from here.
     */
    private var arcStartAngle = -1.0f
    private var arcPaint: Paint? = null

    /**
     * The arc radius uses the marker radius when it fits inside the shorter arm. Otherwise it
     * falls back to the shorter arm's length minus two line widths.
     */
    private fun updateArc() {
        // Both arm vectors are built from the vertex, so their lengths bound how large the arc may
        // be.
        val firstArmVector =
            Vector2D(_anglePoint[1]!!, _anglePoint[0]!!)
        val secondArmVector =
            Vector2D(_anglePoint[1]!!, _anglePoint[2]!!)
        val firstArmLength = firstArmVector.length.toInt()
        val secondArmLength = secondArmVector.length.toInt()
        val maxArcRadius = min(firstArmLength, secondArmLength)
        // Example: with a marker radius of 40, arms of 100 and 30, and a line width of 3,
        // maxArcRadius is 30, so the radius is 30 - 6 = 24.
        val arcRadius =
            if (angleMarkerRadius <= maxArcRadius) angleMarkerRadius else (maxArcRadius - angleMarkerLineWidth * 2).toFloat()
        arcBounds = RectF()
        arcBounds!!.left = _anglePoint[1]!!.x - arcRadius
        arcBounds!!.right = _anglePoint[1]!!.x + arcRadius
        arcBounds!!.top = _anglePoint[1]!!.y - arcRadius
        arcBounds!!.bottom = _anglePoint[1]!!.y + arcRadius
        val firstArmAngle = firstArmVector.angle
        val secondArmAngle = secondArmVector.angle
        // Example: arm angles of 10 and 350 give a span of 340, which exceeds 180, so the start
        // becomes 350. A 20 degree sweep then crosses 0 up to 10, covering the inner angle rather
        // than the outer one.
        arcStartAngle = min(firstArmAngle, secondArmAngle)
        val maxAngle = max(firstArmAngle, secondArmAngle)
        if (maxAngle - arcStartAngle > 180f) {
            arcStartAngle = maxAngle
        }
    }

    /**
     * Called after every release so that the handles, the label and the arc follow the new corner
     * positions.
     */
    protected override fun layoutHandles() {
        for (i in _anglePoint.indices) {
            handles[i] = ShapeUtil.createSquare(
                _anglePoint[i]!!.x, _anglePoint[i]!!.y, ShapeDrawView.getMarkerSize()
            )
        }
        // For angles under 90, the vector from the vertex toward the midpoint of the arm ends is
        // turned by 180, normalized and scaled to the marker size. The label therefore sits one
        // marker size from the vertex.
        if (angleDegrees < 90) {
            labelPoint =
                Vector2D(
                    _anglePoint[1]!!,
                    ShapeUtil.midpoint(_anglePoint[0]!!, _anglePoint[2]!!)
                )
                    .rotate(180.0f)
                    .normalize()
                    .scale(ShapeDrawView.getMarkerSize().toFloat())
                    .offset(_anglePoint[1]!!)
        } else {
            val vU: Vector2D = Vector2D(
                _anglePoint[0]!!,
                _anglePoint[1]!!
            )
            val vV: Vector2D = Vector2D(
                _anglePoint[0]!!,
                _anglePoint[2]!!
            )
            var newOrigin: Vector2D =
                Vector2D(
                    _anglePoint[1]!!,
                    _anglePoint[0]!!
                )
            // For wider angles, the turn applied to the first arm vector is the angle between vU
            // and vV plus 90.
            var angle: Double = vU.angleBetween(vV) + 90
            // The sign of this 2D cross product tells which side of vU the vector vV lies on. A
            // negative sign reverses the turn so that it follows the arms' orientation.
            if (vU.x * vV.y - vU.y * vV.x < 0) {
                angle *= -1.0
            }
            newOrigin =
                newOrigin.rotate(angle.toFloat())
                    .normalize()
                    .scale(ShapeDrawView.getMarkerSize().toFloat())
            labelPoint = newOrigin.offset(_anglePoint[1]!!)
        }
        // Rebuilt around the label point, so hitBody can start a move drag from it.
        secondHandle = ShapeUtil.createSquare(
            labelPoint.x,
            labelPoint.y, ShapeDrawView.getMarkerSize()
        )
        updateArc()
    }

    /**
     * Each arm becomes an arrow polygon touchWidth wide, and hitHandle tests these polygons.
     */
    protected override fun updateGeometry() {
        if (!::_touchRegions.isInitialized) {
            _touchRegions = arrayOfNulls<Polygon>(2)
        }
        _touchRegions[0] =
            ShapeUtil.createArrow(
                _anglePoint[0]!!, _anglePoint[1]!!,
                touchWidth
            )
        _touchRegions[1] =
            ShapeUtil.createArrow(
                _anglePoint[1]!!, _anglePoint[2]!!,
                touchWidth
            )
    }

    override fun drawShape(
        canvas: Canvas, paint: Paint,
        bitmapDrawable: Bitmap?, bitmapSelected: Bitmap?
    ) {
        paint.color = color
        // The old join is restored after the arms are stroked, so a bevel join affects only this
        // path.
        val lastJoinStyle = paint.strokeJoin
        paint.strokeJoin = Paint.Join.BEVEL
        paint.isAntiAlias = true
        val strokePath = Path()
        strokePath.moveTo(_anglePoint[0]!!.x.toFloat(), _anglePoint[0]!!.y.toFloat())
        strokePath.lineTo(_anglePoint[1]!!.x.toFloat(), _anglePoint[1]!!.y.toFloat())
        strokePath.lineTo(_anglePoint[2]!!.x.toFloat(), _anglePoint[2]!!.y.toFloat())
        canvas.drawPath(strokePath, paint)
        paint.strokeJoin = lastJoinStyle
        // Any bitmap passed in counts as selected. The selected branch below dereferences both
        // bitmaps with !!.
        val selected = (bitmapDrawable != null) || (bitmapSelected != null)

        // Update the angle label alignment when the selection status changes
        if ((!selected) && (labelAlignment != ANGLE_LABEL_ALIGN_LEFT)) {
            // Left alignment places the text beside the vertex, while right alignment places it
            // beside the label marker.
            labelAlignment = ANGLE_LABEL_ALIGN_LEFT
        } else if (selected && (labelAlignment == ANGLE_LABEL_ALIGN_LEFT)) {
            labelAlignment = ANGLE_LABEL_ALIGN_RIGHT
        }

        // Draw the degree text label
        if (angleDegrees in 0..180) {
            if (textPaint == null) {
                // Copied once from the first paint it receives. Later calls update only its color.
                textPaint = Paint(paint)
                textPaint!!.strokeWidth = AngleShape.titleLineWidth
                textPaint!!.textSize = AngleShape.titleFontSize
                textPaint!!.style = Paint.Style.FILL
            }
            val tPaint = textPaint!!
            tPaint.color = color
            // Always formatted with Locale.US, so the digits do not change with the device locale.
            val title = String.format(Locale.US, "%d\u02da", angleDegrees)
            val textBounds: Rect = Rect()
            tPaint.getTextBounds(title, 0, title.length, textBounds)
            val markerDist = ShapeDrawView.getMarkerSize() / 2f
            var textX = -1f
            var textY = -1f
            when (labelAlignment) {
                ANGLE_LABEL_ALIGN_MIDDLE -> {
                    textX = (_anglePoint[1]!!.x - textBounds.width() / 2).toFloat()
                    textY = _anglePoint[1]!!.y + markerDist + textBounds.height()
                }
                ANGLE_LABEL_ALIGN_LEFT -> {
                    textX = if (_anglePoint[1]!!.x > labelPoint.x) _anglePoint[1]!!.x - markerDist -
                            textBounds.width() else _anglePoint[1]!!.x + markerDist
                    textY = _anglePoint[1]!!.y + textBounds.height() / 2f
                }
                ANGLE_LABEL_ALIGN_RIGHT -> {
                    textX = if (_anglePoint[1]!!.x > labelPoint.x) labelPoint.x - markerDist -
                            textBounds.width() else labelPoint.x + markerDist
                    textY = labelPoint.y + textBounds.height() / 2f
                }
            }
            // Text whose anchor would fall at or beyond the left or top edge is skipped.
            if ((textX > 0) && (textY > 0)) {
                canvas.drawText(title, textX, textY, tPaint)
            }
        }

        // Draw the anglePoints
        if (selected) {
            for (touch in _anglePoint) {
                ShapeUtil.drawMarker(canvas, touch!!.x, touch.y, bitmapSelected!!)
            }
            // The label marker is hidden while a corner is being resized.
            if (state != DragState.Size) {
                ShapeUtil.drawMarker(canvas, labelPoint.x, labelPoint.y, bitmapDrawable!!)
            }
        } else {
            // Unselected state; display the arc
            if (arcPaint == null) {
                arcPaint = Paint(paint)
                arcPaint!!.strokeWidth = AngleShape.angleMarkerLineWidth
            }
            val aPaint = arcPaint!!
            aPaint.color = color
            // The arc is centered on the vertex with the radius computed in updateArc, and sweeps
            // angleDegrees from arcStartAngle.
            canvas.drawArc(
                arcBounds!!, arcStartAngle,
                angleDegrees.toFloat(), false, aPaint
            )
        }
    }

    protected override val handleCount get() = 3

    protected override val activeSizeIndex get() = 1

    protected override val drawPointCount get() = 2

    /**
     * Point 2 starts as a copy of point 0, so the arms coincide until the first release places
     * point 2.
     */
    protected override fun setupPoints() {
        val touchPoints = initDrawPoints
        _anglePoint = arrayOfNulls(3)
        _anglePoint[0] = Point(touchPoints[0])
        _anglePoint[1] = Point(touchPoints[1])
        _anglePoint[2] = Point(touchPoints[0])
    }

    /**
     * Hits either arm strip.
     */
    override fun hitHandle(x: Int, y: Int) = _touchRegions.any { it!!.containsPoint(x, y) }

    override fun hitBody(x: Int, y: Int): Boolean {
        var hit = false

        // Test for resizing gestures
        for (i in handles.indices) if (handles[i]!!.containsPoint(x, y)) {
            // If several handles contain the point, the last index checked wins.
            state = DragState.Size
            activeIndex = i
            hit = true
        }

        // Test second handle
        if (state == DragState.None) {
            // Test for moving gesture
            hit = if (secondHandle!!.containsPoint(x, y)) {
                state = DragState.Move
                activeIndex = -1
                true
            } else {
                state = DragState.None
                activeIndex = -1
                false
            }
        }
        // A drag state already set before this call also counts as a hit.
        return hit || state != DragState.None
    }

    /**
     * Point.offset adds to the coordinates, so x and y are deltas, not positions.
     */
    override fun dragHandle(released: Boolean, x: Int, y: Int): Boolean {
        // Move the entire shape along with its second anchor
        var handled = false
        if (state == DragState.Move) {
            // A move shifts all three corners and the label by the same amount, so the angle is
            // unchanged.
            for (point in _anglePoint) point!!.offset(x, y)
            labelPoint.offset(x, y)
            handled = true
        } else if (state == DragState.Size) {
            // A resize moves only the grabbed corner, which is the one hitBody recorded in
            // activeIndex.
            _anglePoint[activeIndex]!!.offset(x, y)
            // The angle is recomputed only while it is already in range, so the initial -1 stays
            // until release.
            if (angleDegrees in 0..180) { // Update angle if in normal range
                angleDegrees =
                    GeometryHelper.angleBetween(
                        _anglePoint[1]!!,
                        _anglePoint[0]!!,
                        _anglePoint[2]!!,
                        false
                    )
            }
            handled = true
        }
        if (released) {
            // Finish any geometry updates, and reset drag state
            state = DragState.None
            activeIndex = -1
            // An angle outside 0..180, such as the initial -1, is replaced by 45. Point 2 is then
            // placed by rotatePoint, using the vertex and point 0 with 45.
            if (angleDegrees < 0 || angleDegrees > 180) {
                angleDegrees = 45
                _anglePoint[2] =
                    ShapeUtil.rotatePoint(
                        _anglePoint[1]!!, _anglePoint[0]!!,
                        angleDegrees.toFloat()
                    )
            }
            // Touch strips are rebuilt before handles, because layoutHandles also refreshes the
            // arc from the new corners.
            updateGeometry()
            layoutHandles()
            labelAlignment = ANGLE_LABEL_ALIGN_RIGHT
        } else {
            // While dragging, a resize centers the text under the vertex and a move places it
            // beside the vertex.
            labelAlignment = if (state == DragState.Size) ANGLE_LABEL_ALIGN_MIDDLE
            else ANGLE_LABEL_ALIGN_LEFT
        }
        return handled
    }

    init {
        // Setup configuration values for angle shape drawing
        if (titleLineWidth == -1f) {
            // Any instance's resources work here, because the values are stored in the shared
            // companion fields.
            val res = drawView.resources
            titleLineWidth =
                res.getDimension(R.dimen.swing_analysis__drawing__angle_shape_title_line_width)
            titleFontSize =
                res.getDimension(R.dimen.swing_analysis__drawing__angle_shape_title_font)
            angleMarkerLineWidth =
                res.getDimension(R.dimen.swing_analysis__drawing__angle_shape_angle_marker_line_width)
            angleMarkerRadius =
                res.getDimension(R.dimen.swing_analysis__drawing__angle_shape_angle_marker_radius_default)
        }
    }
}
