/*
 * Stores a polygon as parallel vertex arrays and tests whether a point lies inside it using
 * even-odd ray crossing. The Rect constructor supplies the rectangle's four corners in order.
 */
package geometry

import android.graphics.Rect

class Polygon constructor(px : IntArray,py : IntArray,value : Int) {

    private val xs : IntArray
    private val ys : IntArray
    private val count : Int

    init {
        xs = px
        ys = py
        count = value
    }

    constructor(rect : Rect) : this(intArrayOf(rect.left,rect.right,rect.right,rect.left),intArrayOf(rect.top,rect.top,rect.bottom,rect.bottom),4) {
    }

    fun containsPoint(pointX : Int,pointY : Int): Boolean {
        var result = false
        var j = count - 1
        var i = 0
        while (i < count) {
            // An edge toggles the result when it spans pointY and its crossing lies right of the
            // point; for square 0..10 and point (5,5), only the right edge toggles, giving true.
            if (ys[i] > pointY != ys[j] > pointY &&
                pointX < xs[i] + (xs[j] - xs[i]) * (pointY - ys[i]) / (ys[j] - ys[i])) {
                result = !result
            }
            j = i++
        }
        return result
    }

    override fun toString(): String {
        val builder = StringBuilder()
        var i = 0
        while (i < xs.size) {
            builder.append("(" + xs[i] + "," + ys[i] + "), ")
            ++i
        }
        return builder.toString()
    }
}
