package app.evrania.android.core

/** Countdown pieces: days / hours / minutes / seconds. */
data class CountdownParts(val days: Int, val hours: Int, val minutes: Int, val seconds: Int)
