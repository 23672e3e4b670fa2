/*
 * Draws a frame around the whole view and, when the grid is on, lines that split it into three
 * rows and three columns. Each shape is drawn twice: first with a wide gray paint, then with a
 * narrow white paint on top, so every line shows a white core with a gray edge. The widths and
 * paints are built on the first draw, and setGridVisible redraws the view.
 */
package kr.co.solrerio.android.solrerio.srau.record

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class CameraPreviewOverlayView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
	private lateinit var linePaint: Paint
	private lateinit var lineBorderPaint: Paint
	/**
	 * -1 means the width has not been worked out yet; onDraw sets it from the screen density.
	 */
	private var lineWidth = -1.0f
	private var lineBorderWidth = -1.0f
	private var isGridVisible = false
	fun setGridVisible(isGridVisible: Boolean) {
		this.isGridVisible = isGridVisible
		invalidate()
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		// 선 굵기 정하기.
		if (lineWidth < 0 || lineBorderWidth < 0) {
			val dpi = resources.displayMetrics.density

			// 선 굵기 정하기.
			lineWidth = 1 * dpi
			lineBorderWidth = 2 * dpi
		}

		// 선 페인트 준비.
		if (!this::lineBorderPaint.isInitialized) {
			lineBorderPaint = Paint()
			lineBorderPaint.setStyle(Paint.Style.STROKE)
			lineBorderPaint.isDither = true
			lineBorderPaint.setColor(0xFFCCCCCC.toInt())
			lineBorderPaint.strokeWidth = lineBorderWidth
			lineBorderPaint.isAntiAlias = true
		}
		if (!this::linePaint.isInitialized) {
			linePaint = Paint()
			linePaint.setStyle(Paint.Style.STROKE)
			linePaint.isDither = true
			linePaint.color = 0xFFFFFFFF.toInt()
			linePaint.strokeWidth = lineWidth
			linePaint.isAntiAlias = true
		}
		val w = width
		val h = height
		// A zero width or height means the view has not been laid out yet, so nothing is drawn.
		if (w * h == 0) return

		// 3행 3열 격자.
		val gridRows = 3
		val gridCols = 3
		val rowH = h / gridRows
		val colW = w / gridCols

		// 가장자리 사각형 그리기.
		run {
			val left = 0f
			val top = 0f
			val right = w.toFloat()
			val bottom = h.toFloat()
			canvas.drawRect(left, top, right, bottom, lineBorderPaint)
		}
		// 가로 선, 세로 선 그리기.
		if (isGridVisible) {
			// Integer division places lines at 0, colW and 2*colW: a 301 px wide view gets x = 0,
			// 100 and 200. The line at 0 lies on the frame, and the frame's far edge closes the
			// last third.
			for (i in 0 until gridRows) {
				val x = (colW * i).toFloat()
				val y = (rowH * i).toFloat()
				canvas.drawLine(x, 0f, x, h.toFloat(), lineBorderPaint)
				canvas.drawLine(0f, y, w.toFloat(), y, lineBorderPaint)
			}
		}
		// 사각형 그리기.
		run {
			val left = 0f
			val top = 0f
			val right = w.toFloat()
			val bottom = h.toFloat()
			canvas.drawRect(left, top, right, bottom, linePaint)
		}
		// 가로 선, 세로 선 그리기.
		if (isGridVisible) {
			for (i in 0 until gridRows) {
				val x = (colW * i).toFloat()
				val y = (rowH * i).toFloat()
				canvas.drawLine(x, 0f, x, h.toFloat(), linePaint)
				canvas.drawLine(0f, y, w.toFloat(), y, linePaint)
			}
		}
	}
}
