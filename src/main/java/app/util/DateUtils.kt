/*
 * Date and duration helpers built on shared SimpleDateFormat fields and fixed millisecond
 * constants. atTime snaps a base instant to a time of day in the default calendar, formatDuration
 * renders signed lengths as hours, minutes and seconds, and formatTimestamp writes instants with
 * or without a zone name. The formatters use the default locale and time zone of the device.
 */
package app.util

import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.math.abs

object DateUtils
{
    @JvmField
    val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    @JvmField
    val compactFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
    @JvmField
    val zoneFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.getDefault())
    const val timeZoneId = "GMT+09:00"

    // MONTH_MILLIS is a flat 30 days and YEAR_MILLIS a flat 365 days, not calendar lengths.
    const val MINUTE_MILLIS = (60 * 1000).toLong()
    const val HOUR_MILLIS = MINUTE_MILLIS * 60
    const val DAY_MILLIS = HOUR_MILLIS * 24
    const val MONTH_MILLIS = DAY_MILLIS * 30
    const val YEAR_MILLIS = DAY_MILLIS * 365

    // This is midnight on 1 January 2007 in the default time zone, in epoch millis, because month
    // 0 is January.
    private val EPOCH_2007_MILLIS = GregorianCalendar(2007, 0, 1).time.time



    /**
     * Returns the day of `baseMillis` at the given time of day; unless `past`
     * is set, a result earlier than `baseMillis` moves to the next day.
     */
    fun atTime(baseMillis: Long, hour: Int, minute: Int, second: Int, past: Boolean): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = baseMillis
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, second)
        calendar.set(Calendar.MILLISECOND, 0)
        var result = calendar.timeInMillis
        // This adds a flat 24 hours. For example, with base 15:00 and hour 9, 09:00 today is
        // earlier, so the result is 09:00 the next day.
        if (!past && result < baseMillis) result += DAY_MILLIS
        return result
    }

    // The value is truncated to whole seconds. With suffix, only the largest nonzero unit leads:
    // 3,725,000 ms gives "1h 02min" and 90,000 gives "1min". Without suffix the same values give
    // "1:02:05" and "01:30". A negative value is prefixed with "-", even when it rounds to zero,
    // as in "-0s".
    fun formatDuration(duration: Long, suffix: Boolean): String {
        val sign = if (duration < 0) "-" else ""
        val durationSeconds = abs(duration) / 1000
        val seconds = (durationSeconds % 60).toInt()

        val durationMinutes = durationSeconds / 60
        val minutes = (durationMinutes % 60).toInt()

        val hours = (durationMinutes / 60).toInt()

        // Locale.US keeps ASCII digits on any device locale, and the pattern "00" pads to two
        // digits.
        val twoDigits = NumberFormat.getInstance(Locale.US) as DecimalFormat
        twoDigits.applyPattern("00")

        return if (suffix) {
            when {
                hours > 0 -> sign + hours + "h " + twoDigits.format(minutes.toLong()) + "min"
                minutes > 0 -> sign + minutes.toString() + "min"
                else -> sign + seconds.toString() + "s"
            }
        }
        else {
            when {
                hours > 0 -> sign + hours + ":" + twoDigits.format(minutes.toLong()) + ":" + twoDigits.format(seconds.toLong())
                else -> sign + twoDigits.format(minutes.toLong()) + ":" + twoDigits.format(seconds.toLong())
            }
        }
    }

    fun describeTimestamp(time: Long): String {
        // The output is "(long:" plus the raw value plus ")", followed by the zone-formatted date.
        return "(long:" + time + ")" + formatTimestamp(time, true)
    }

    fun formatTimestamp(timestamp: Long, zone: Boolean): String {
        val date = Date(timestamp)
        // zoneFormat receives the Long itself, which Format treats as a Number of epoch millis, so
        // both branches format the same instant.
        return if (zone) zoneFormat.format(timestamp) else dateTimeFormat.format(date)
    }
}
