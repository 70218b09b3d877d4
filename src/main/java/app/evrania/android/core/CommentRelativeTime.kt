package app.evrania.android.core

import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Relative ("x ago") label for comment timestamps. Recent comments show a
 * relative span; older comments show the calendar date instead — "d MMM" in
 * the current year, "MMM d, yyyy" otherwise.
 */
object CommentRelativeTime {
    /**
     * Converts an ISO8601 date string to a display string:
     * "x minutes ago" for < 1h, the calendar date after that.
     */
    fun displayString(isoString: String, locale: Locale = Locale.getDefault()): String {
        val input = isoString.trim()
        if (input.isEmpty()) return isoString

        val instant = try {
            Instant.parse(input)
        } catch (_: Exception) {
            // Unparseable input is returned unchanged.
            return isoString
        }

        val now = Instant.now()
        val differenceSeconds = kotlin.math.abs(now.epochSecond - instant.epochSecond)

        // < 1h (with 5 min slack): "x minutes ago" via the platform's short relative span.
        if (differenceSeconds < 3600 - 300) {
            return DateUtils.getRelativeTimeSpanString(
                instant.toEpochMilli(),
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS
            ).toString()
        }

        // After 1h: show the calendar date instead. "d MMM" in the current year,
        // "MMM d, yyyy" otherwise.
        val zone = ZoneId.systemDefault()
        val commentDay = LocalDate.ofInstant(instant, zone)
        val today = LocalDate.now(zone)
        val yesterday = today.minusDays(1)

        val pattern = when (commentDay) {
            today -> ""
            yesterday -> ""
            else -> {
                if (instant.atZone(zone).year == now.atZone(zone).year) "d MMM" else "MMM d, yyyy"
            }
        }

        val formatter = SimpleDateFormat(pattern, locale)
        formatter.timeZone = TimeZone.getDefault()
        return formatter.format(Date.from(instant))
    }
}
