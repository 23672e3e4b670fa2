/*
 * Helpers for the angle between point arms, dotted version comparison, PendingIntent mutability
 * flags and random UUID text. compareVersions settles null and blank input itself, hands other
 * pairs to compareSegments, and logs the outcome. The other methods are independent of each other
 * and keep no state.
 */
package app.util

import android.app.PendingIntent
import android.graphics.Point
import app.core.DeviceFeatures
import app.core.SyLog
import java.util.UUID

object GeometryHelper
{
    private val DEFAULT_INSET = 40


    // Each arm is a vector from intersectPt. atan2 gets (dx, dy), so angles are measured from the
    // y axis. The difference is truncated to Int and moved into 0..359.
    fun angleBetween(intersectPt: Point, onePt: Point, otherPt: Point, foldAngle: Boolean): Int {
        val oneDx = onePt.x - intersectPt.x
        val oneDy = onePt.y - intersectPt.y

        val otherDx = otherPt.x - intersectPt.x
        val otherDy = otherPt.y - intersectPt.y

        var angle = Math.toDegrees(
            Math.atan2(oneDx.toDouble(), oneDy.toDouble())
                    - Math.atan2(otherDx.toDouble(), otherDy.toDouble())
        ).toInt()
        if (angle < 0)
            angle += 360

        // Without folding, the result is the smaller angle between the arms, 0..180, so a raw 270
        // becomes 90. With folding, it is the angle between the lines, 0..90: 100 becomes 80, 200
        // becomes 20 and 300 becomes 60.
        if (foldAngle) {
            if (angle < 270) {
                if (angle >= 180 && angle < 270) angle -= 180
                else if (angle > 90 && angle < 180) angle = 180 - angle

                return angle
            }
        } else {
            if (angle <= 180) return angle
        }

        angle = 360 - angle
        return angle
    }


    // A null or blank version ranks below any non-blank one, and two blanks are equal. The result
    // is always -1, 0 or 1.
    fun compareVersions(lhs: String?, rhs: String?): Int
    {
        val result = when {
            lhs.isNullOrBlank() && rhs.isNullOrBlank() -> 0
            !lhs.isNullOrBlank() && rhs.isNullOrBlank() -> 1
            lhs.isNullOrBlank() -> -1
            else -> compareSegments(lhs!!, rhs!!)
        }

        fun logTitle(str: String?): String {
            return when {
                str == null -> "(null)"
                str.isBlank() -> "(empty)"
                else -> str
            }
        }


        val strCompare = when (result) {
            0 -> " == "
            1 -> " > "
            -1 -> " < "
            else -> " $result "
        }
        SyLog.debug("result : ${logTitle(lhs)}$strCompare${logTitle(rhs)}")
        return result
    }

    // A version with exactly one "-" adds its suffix as an extra last piece. Empty dotted pieces
    // count as "0", and the shorter list is padded with "0". For example, "1.2-beta" against "1.2"
    // compares ["1","2","beta"] with ["1","2","0"], and "beta" sorts after "0", giving 1. "1.10"
    // against "1.9" gives 1 numerically.
    private fun compareSegments(src: String, tar: String): Int {
        val lists = arrayOf(src, tar).map { version ->
            var baseVersion = version
            var subVersion = ""
            var result: MutableList<String>
            val buildVersions = baseVersion.split("-")
            if (buildVersions.size == 2) {
                baseVersion = buildVersions[0]
                subVersion = buildVersions[1]
            }
            result = baseVersion.split(".").map { element ->
                if (element.isBlank()) "0" else element
            }.toMutableList()
            if (subVersion.isNotBlank()) {
                result.add(subVersion)
            }
            result
        }
        val srcList = lists[0]
        val tarList = lists[1]
        val length = srcList.size - tarList.size
        if (length > 0) {
            (1..length).forEach { _ -> tarList.add("0") }
        } else if (length < 0) {
            (1..-length).forEach { _ -> srcList.add("0") }
        }

        // a non-numeric difference is remembered and the scan goes on; a numeric difference decides at once
        var compareResult = 0
        for (index in srcList.indices) {
            val srcVal = srcList[index]
            val tarVal = tarList[index]
            // If either side fails toInt, this position is compared as text ignoring case, so "2a"
            // against "10" compares "2a" with "10" as strings.
            val intValues = try {
                Pair(srcVal.toInt(), tarVal.toInt())
            } catch (e: Exception) {
                null
            }
            if (intValues == null) {
                val diff =srcVal.compareTo(tarVal, true)
                if (diff != 0)
                    compareResult = if (diff > 0) 1 else -1
            } else if (intValues.first != intValues.second) {
                return if (intValues.first > intValues.second) 1 else -1
            }
        }

        // When several text pieces differ and no number did, the last differing piece decides.
        return compareResult
    }


    // Both mutability bits are cleared first. FLAG_MUTABLE is set only when mutable on Android 12
    // or later, and FLAG_IMMUTABLE only when immutable with hasDefaultSupport. Otherwise neither
    // bit is set.
    fun withFlags(flags: Int, mutable: Boolean = true): Int
    {
        val withoutMutable = flags and PendingIntent.FLAG_IMMUTABLE.inv() and PendingIntent.FLAG_MUTABLE.inv()
        return when {
            mutable && DeviceFeatures.instance.isAndroid12OrLater() -> withoutMutable or PendingIntent.FLAG_MUTABLE
            !mutable && DeviceFeatures.instance.hasDefaultSupport() -> withoutMutable or PendingIntent.FLAG_IMMUTABLE
            else -> withoutMutable
        }
    }

    fun newUuid(withoutSeparator: Boolean): String
    {
        val uuid = UUID.randomUUID().toString()
        // Removing the hyphens leaves the 32 hex characters.
        return if (withoutSeparator) uuid.replace("-", "") else uuid
    }
}
