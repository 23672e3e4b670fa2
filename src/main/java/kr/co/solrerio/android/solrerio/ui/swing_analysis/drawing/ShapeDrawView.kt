/*
 * A single-touch drawing overlay that keeps a list of DrawableShape objects, lets the user create
 * new shapes by dragging, and lets the user select, move or resize existing ones. onTouchEvent
 * sends each event to one of two state machines, chosen by whether a new-shape type is set. Those
 * handlers share downPoint, lastPoint, touchedShape and the moved flag, which onTouchEvent resets
 * once the handler has run. Selection, colour and width changes are reported through Listener, and
 * onDraw paints the shapes with move and resize markers only on the active one.
 */
package kr.co.solrerio.android.solrerio.ui.swing_analysis.drawing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import kr.co.solrerio.android.solrerio.R

import app.core.ColorResolver

class ShapeDrawView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Display density, used to turn dp widths into pixels; it is fixed by init and cannot be set
     * from outside.
     */
    var density = -1f
        private set
    /**
     * -1 means unset; init replaces shapeLineWidth with a default, while shapeColor stays -1 until
     * setShapeColor is called.
     */
    private var shapeColor = -1
    private var shapeLineWidth = -1
    /**
     * When non-null, touches draw a shape of this type instead of selecting; resetDrawingState and
     * setNewShapeMode clear it.
     */
    private var newShapeType: DrawableShape.ShapeType? = null
    var _shapeList = mutableListOf<DrawableShape>()
    var _newShape: DrawableShape? = null
    var _selectedShape: DrawableShape? = null

    private var touchedShape: DrawableShape? = null

    private var downPoint: Point? = null
    private var lastPoint: Point? = null

    lateinit var _moveMarker: Bitmap
    lateinit var _resizeMarker: Bitmap
    lateinit var _paint: Paint

    /**
     * Exposes the shared, resource-derived touch line values kept in the companion object.
     */
    val touchLineWidthMin: Int
        get() = touchLineMin

    val touchLineWidthAdd: Int
        get() = touchLineAdd

    init {
        init(context)
    }

    var _delegate: Listener? = null

    fun setDelegate(delegate: Listener?) {
        _delegate = delegate
    }

    private fun isNewShapeMode(): Boolean {
        return newShapeType != null
    }

    fun hasSelectedShape(): Boolean {
        return _selectedShape != null
    }

    private fun deselectShape(): Boolean {
        _selectedShape?.also {
            _selectedShape = null
            return true
        }
        return false
    }

    /**
     * Drawing mode: the first MOVE creates the shape from downPoint, later MOVEs resize it by
     * deltas, and UP either commits it or selects a shape whose handle was tapped.
     */
    private fun handleNewShapeTouch(event: MotionEvent): Boolean {
        val x = event.x.toInt()
        val y = event.y.toInt()

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downPoint = Point(x, y)
                touchedShape = null
                // A DOWN on an existing shape's handle is remembered so that UP can select that
                // shape rather than start drawing.
                _shapeList.forEach { shape ->
                    if (shape.hitHandle(x, y)) {
                        touchedShape = shape
                        return true
                    }
                }
                return true
            }
            MotionEvent.ACTION_MOVE ->  {
                if (_newShape == null)  {
                    val newPoints = arrayOf(Point(downPoint!!), Point(x, y))
                    // The shape is only kept once it reports itself initialized; until then each
                    // MOVE retries from the same downPoint, so a very short drag may not yet yield
                    // a shape.
                    DrawableShape.ShapeUtil.createShape(this, newShapeType!!, newPoints, shapeColor, shapeLineWidth)!!.also { s ->
                        if (s.isInitialized) {
                            _newShape = s
                            lastPoint = Point(x, y)
                            downPoint = null
                        }
                    }
                } else {
                    // update newShape.
                    val moveX = x - lastPoint!!.x
                    val moveY = y - lastPoint!!.y
                    // lastPoint only advances when the drag is accepted, so rejected steps add up:
                    // with lastPoint at (10,10), a refused move to (12,10) and then a move to
                    // (15,10) passes moveX 5.
                    if (_newShape!!.dragHandle(false, moveX, moveY)) {
                        lastPoint = Point(x, y)
                    }
                }
                if (_newShape != null) {
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // moved still holds the value from earlier events, because onTouchEvent updates it
                // only after this handler returns.
                if (touchedShape != null || _newShape != null || moved) {
                    // 신규 도형에 핸들이 있으면...
                    if (touchedShape != null && _newShape == null) {
                        // 신규 도형 핸들 터치: 도형 선택.
                        if (touchedShape!!.hitHandle(x, y)) {
                            selectShape(touchedShape)
                        }
                        touchedShape = null
                        // Selecting an existing shape also ends drawing mode and notifies the
                        // delegate.
                        resetDrawingState()
                    } else if (_newShape != null) {
                        // 신규 도형 그리기.
                        touchedShape = null
                        // update newShape.
                        val moveX = x - lastPoint!!.x
                        val moveY = y - lastPoint!!.y
                        // The final drag is passed with true; whatever it returns, the shape is
                        // committed, selected, and drawing mode ends.
                        _newShape!!.dragHandle(true, moveX, moveY).also { _ ->
                            _shapeList.add(_newShape!!)
                            selectShape(_newShape)
                            resetDrawingState()
                        }
                    } else {
                        // 이동만 있었던 경우: 처리 없음.
                        return false
                    }
                    invalidate()
                    return true
                } else {
                    // 비어 있는 캔버스 선택.
                    _delegate?.also {
                        it.onCanvasTapped()
                        return true
                    }
                }
            }
            else -> {}
        }

        return false
    }

    /**
     * Selection mode: DOWN picks the selected shape's body or any shape's handle, MOVE drags only
     * the selected shape, and UP finishes the drag, selects the touched shape, or treats the tap
     * as a canvas tap.
     */
    private fun handleSelectTouch(event: MotionEvent): Boolean {
        val x = event.x.toInt()
        val y = event.y.toInt()

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchedShape = null
                lastPoint = Point(x, y)
                if (_selectedShape?.hitBody(x, y) == true) {
                    // 도형 내부 터치: 이동.
                    touchedShape = _selectedShape
                }
                if (touchedShape == null) {
                    for (shape in _shapeList) {
                        // 핸들을 터치한 도형 찾기.
                        if (shape.hitHandle(x, y)) {
                            touchedShape = shape
                            break
                        }
                    }
                }
                // Returning true keeps later MOVE and UP events coming to this view; with nothing
                // touched and nothing selected the gesture is passed on.
                return touchedShape != null || _selectedShape != null
            }
            MotionEvent.ACTION_MOVE -> {
                // Only the selected shape can be dragged; touching another shape's handle just
                // selects it on UP.
                if (touchedShape != null && _selectedShape != null && touchedShape == _selectedShape) {
                    val moveX = x - lastPoint!!.x
                    val moveY = y - lastPoint!!.y
                    val moved = _selectedShape!!.dragHandle(false, moveX, moveY)
                    if (moved) {
                        lastPoint = Point(x, y)
                        invalidate()
                        return true
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                var selected = false
                var propagate = false
                // A tap on empty canvas first clears any selection; only when nothing was selected
                // is the tap passed to the delegate.
                if (touchedShape == null) {
                    // 캔버스 선택: 이전 도형 선택 해제.
                    // 이전 도형을 선택해체 하지 않았으면, 캔버스 선택 전파.
                    selected = deselectShape()
                    if (!selected) {
                        _delegate?.also {
                            it.onCanvasTapped()
                            propagate = true
                        }
                    }
                } else {
                    var handledDrag = false
                    // 선택된 도형 터치: 드래그 처리
                    if (_selectedShape != null && touchedShape == _selectedShape) {
                        val moveX = x - lastPoint!!.x
                        val moveY = y - lastPoint!!.y
                        selected = _selectedShape!!.dragHandle(true, moveX, moveY)
                        handledDrag = true
                    }
                    // 핸들 터치: 새 도형 선택.
                    if (!handledDrag && touchedShape!!.hitHandle(x, y)) {
                        selected = selectShape(touchedShape)
                    }
                    touchedShape = null
                }
                if (selected) {
                    invalidate()
                }
                return selected || propagate
            }
            else -> {}
        }

        return false
    }

    /**
     * Returns false when s is null or already selected; otherwise it makes s the selection and
     * reports its colour and stroke width to the delegate.
     */
    private fun selectShape(s: DrawableShape?): Boolean {
        s?.also {
            _selectedShape?.also { s ->
                if (s != it) {
                    _selectedShape = null
                } else {
                    return false
                }
            }
            _selectedShape = it
            _delegate?.onShapeSelected(_selectedShape!!.color, _selectedShape!!.strokeWidth)
            return true
        }
        return false
    }

    /**
     * True once any MOVE has arrived in the current gesture; it is read by the handlers before
     * onTouchEvent updates it.
     */
    private var moved = false
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 멀티터치 미지원
        if (event.pointerCount != 1) {
            return false
        }

        var handled = false

        if (isNewShapeMode()) {
            handled = handleNewShapeTouch(event)
        } else {
            handled = handleSelectTouch(event)
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                moved = false
            }
            MotionEvent.ACTION_MOVE -> {
                moved = true
            }
            MotionEvent.ACTION_UP -> {
                moved = false
                touchedShape = null
                downPoint = null
                lastPoint = null
            }
            // A cancelled gesture drops a shape that is still being drawn, but keeps drawing mode
            // on.
            MotionEvent.ACTION_CANCEL -> {
                moved = false
                touchedShape = null
                downPoint = null
                lastPoint = null
                if (_newShape != null) {
                    _newShape = null
                    invalidate()
                }
            }
            else -> {}
        }

        return handled
    }

    /**
     * Removes every shape and the selection; drawing mode is left unchanged.
     */
    fun clearShapes() {
        deselectShape()
        _newShape = null
        _shapeList.clear()
        invalidate()
    }

    /**
     * The companion values use -1 as not yet loaded, so they are read from resources once and
     * shared by every instance.
     */
    protected fun init(context: Context) {
        val res = context.resources
        val displayMetrics = res.displayMetrics
        density = displayMetrics.density
        if (markerSize == -1) {
            markerSize = res.getDimension(R.dimen.swing_analysis__drawing__drawing_marker_wh).toInt()
        }
        if (shapeLineWidth == -1) {
            // Default stroke is 2 dp in pixels, e.g. density 3.0 gives 6.
            shapeLineWidth = (2 * density).toInt()
        }
        if (touchLineMin == -1) {
            touchLineMin = res.getDimension(R.dimen.swing_analysis__drawing__shape_touch_line_min).toInt()
        }
        if (touchLineAdd == -1) {
            touchLineAdd = res.getDimension(R.dimen.swing_analysis__drawing__shape_touch_line_add).toInt()
        }
        // Both markers are scaled to a markerSize square without filtering.
        BitmapFactory.decodeResource(context.resources, R.drawable.swing_analysis__drawing_move_marker).also { orig ->
            _moveMarker = Bitmap.createScaledBitmap(orig!!, markerSize, markerSize, false)
        }
        BitmapFactory.decodeResource(context.resources, R.drawable.swing_analysis__drawing_size_marker).also { orig ->
            _resizeMarker = Bitmap.createScaledBitmap(orig, markerSize, markerSize, false)
        }
        _paint = Paint()
    }

    /**
     * Removes the selected shape from the list, and also from the in-progress slot if it is there,
     * then clears the selection.
     */
    fun deleteSelected() {
        _selectedShape?.also {
            _shapeList.remove(it)
            if (_newShape == it) {
                _newShape = null
            }
        }
        deselectShape()
        invalidate()
    }

    /**
     * The colour applies to shapes created later and, at once, to the selected shape.
     */
    fun setShapeColor(newColor: Int) {
        shapeColor = newColor
        _selectedShape?.also {
            it.color = shapeColor
            invalidate()
        }
    }

    fun setShapeLineWidth(newWidth: Int) {
        // newWidth is in dp; 4 at density 2.5 becomes 10 px, and toInt truncates fractions.
        shapeLineWidth = (newWidth * density).toInt()
        _selectedShape?.also {
            it.updateStrokeWidth(shapeLineWidth)
            invalidate()
        }
    }

    /**
     * Switching mode throws away any half-drawn shape and clears the selection, so no handles stay
     * on screen.
     */
    fun setNewShapeMode(newShapeType: DrawableShape.ShapeType?) {
        this.newShapeType = newShapeType
        _newShape = null
        _selectedShape?.also {
            _selectedShape = null
            invalidate()
        }
    }

    fun deselect() {
        if (deselectShape()) {
            invalidate()
        }
    }

    /**
     * Leaves drawing mode and tells the delegate, which is called after both a commit and a handle
     * selection in drawing mode.
     */
    fun resetDrawingState() {
        _newShape = null
        newShapeType = null

        _delegate?.also {
            it.onStateCleared()
        }
    }

    /**
     * The canvas is first filled with a colour taken from resources, then stroke settings are
     * applied for the shapes.
     */
    override fun onDraw(canvas: Canvas) {
        _paint.apply {
            isAntiAlias = true
            isDither = true
            color = ColorResolver.getColor3(context, R.color.def_transparent)
        }
        canvas.drawPaint(_paint)

        _paint.also { p ->
            p.style = Paint.Style.STROKE
            p.strokeWidth = shapeLineWidth.toFloat()
        }

        // Shapes other than the selected one are drawn without markers; the active shape is drawn
        // last so that it sits on top.
        _shapeList.forEach { s ->
            if (_selectedShape == null || s != _selectedShape!!) {
                s.draw(canvas, _paint, null, null)
            }
        }

        // A shape being drawn gets the markers; otherwise the selected shape gets them.
        if (_newShape != null && (_selectedShape == null || _newShape != _selectedShape)) {
            _newShape!!.draw(canvas, _paint, _moveMarker, _resizeMarker)
        } else {
            _selectedShape?.also { s ->
                s.draw(canvas, _paint, _moveMarker, _resizeMarker)
            }
        }
    }

    /**
     * Values shared by all instances and filled by the first call to init.
     */
    companion object {
        private var markerSize = -1
        private var touchLineMin = -1
        private var touchLineAdd = -1

        fun getMarkerSize(): Int {
            return markerSize
        }
    }

    /**
     * Callbacks for the host: a tap on empty canvas, a new selection with its colour and stroke
     * width, and the end of drawing mode.
     */
    interface Listener {
        fun onCanvasTapped()
        fun onShapeSelected(color: Int, strokeWidth: Int)
        fun onStateCleared()
    }
}
