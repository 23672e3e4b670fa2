/*
 * Represents a 2D float vector that is built from two integer points or copied from another
 * vector; scale, normalize and rotate each return a new copy and leave the receiver unchanged.
 */
package app.model

import android.graphics.Point

class Vector2D private constructor(x: Float, y: Float) {
    var x = x
        private set
    var y = y
        private set

    constructor(other: Vector2D) : this(other.x, other.y) {}
    /**
     * The vector points from pt1 to pt2, so (1,2) to (4,6) gives (3,4), with length 5.
     */
    constructor(pt1: Point, pt2: Point) : this((pt2.x - pt1.x).toFloat(), (pt2.y - pt1.y).toFloat()) {}

    fun angleBetween(target: Vector2D): Double {
        val dotProduct = dot(target)
        val derno = length * target.length
        // Returns 0 when either vector has zero length; otherwise the result lies between 0 and
        // 180 degrees.
        return if (derno != 0.0) {
            Math.toDegrees(Math.acos(dotProduct / derno))
        } else 0.0
    }

    val angle: Float
        /** @return angle with +x axis (degree)
         */
        get() {
            var ret = Math.toDegrees(Math.atan2(y.toDouble(), x.toDouble())).toFloat()
            // atan2 yields -180 to 180, so (0,-1) gives -90, which is shifted to 270.
            if (ret < 0f) {
                ret += 360
            }
            return ret
        }

    fun offset(beginPt: Point): Point {
        val pt = Point(beginPt)
        // toInt truncates toward zero, so a component of 1.9 moves the point by 1.
        pt.x += x.toInt()
        pt.y += y.toInt()
        return pt
    }

    fun dot(other: Vector2D): Float {
        return x * other.x + y * other.y
    }

    val length: Double
        get() = Math.sqrt((x * x + y * y).toDouble())

    fun scale(factor: Float): Vector2D {
        val ret = Vector2D(this)
        ret.x *= factor
        ret.y *= factor
        return ret
    }

    fun normalize(): Vector2D {
        val ret = Vector2D(this)
        val length = ret.length.toFloat()
        // A zero vector is returned unchanged.
        if (length != 0f) {
            ret.x /= length
            ret.y /= length
        }
        return ret
    }

    fun rotate(deg: Float): Vector2D {
        val ret = Vector2D(this)
        val rad = Math.toRadians(deg.toDouble())
        val cos = Math.cos(rad)
        val sin = Math.sin(rad)
        // Applies the standard rotation matrix, so rotating (1,0) by 90 gives about (0,1).
        ret.x = (x * cos - y * sin).toFloat()
        ret.y = (x * sin + y * cos).toFloat()
        return ret
    }

    override fun toString(): String {
        return "(" + x + ", " + y + ")"
    }
}
