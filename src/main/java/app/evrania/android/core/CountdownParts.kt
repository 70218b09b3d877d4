/*
 * Splits a remaining duration in milliseconds into whole days, hours, minutes and seconds for
 * countdown display.
 */
package app.evrania.android.core

/** Countdown pieces: days / hours / minutes / seconds. */
data class CountdownParts(val days: Int, val hours: Int, val minutes: Int, val seconds: Int)

fun countdownParts(remainingMs: Long): CountdownParts {
    /**
     * Negative input clamps to zero and sub-second remainders drop, e.g. 90_061_500 ms gives 1
     * day, 1 h, 1 min, 1 s.
     */
    val totalSeconds = maxOf(0, remainingMs) / 1_000
    val days = (totalSeconds / 86_400).toInt()
    val hours = ((totalSeconds % 86_400) / 3_600).toInt()
    val minutes = ((totalSeconds % 3_600) / 60).toInt()
    val seconds = (totalSeconds % 60).toInt()

    return CountdownParts(days, hours, minutes, seconds)
}
