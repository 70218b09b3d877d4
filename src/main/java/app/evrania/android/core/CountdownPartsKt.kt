@file:JvmName("CountdownPartsKt")

package app.evrania.android.core

fun countdownParts(remainingMs: Long): CountdownParts {
    val totalSeconds = maxOf(0, remainingMs) / 1_000
    val days = (totalSeconds / 86_400).toInt()
    val hours = ((totalSeconds % 86_400) / 3_600).toInt()
    val minutes = ((totalSeconds % 3_600) / 60).toInt()
    val seconds = (totalSeconds % 60).toInt()

    return CountdownParts(days, hours, minutes, seconds)
}
