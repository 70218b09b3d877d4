package app.evrania.android.models

import kotlinx.serialization.Serializable

/**
 * Event-window state for a guest.
 *
 * `opensAt`, `closesAt` and `eventTitle` are optional; `timezone` falls back to "Europe/Athens"
 * when absent.
 */
@Serializable
data class GuestEventWindowResponse(
    val phase: String,
    val opensAt: String? = null,
    val closesAt: String? = null,
    val eventTitle: String? = null,
    val timezone: String = "Europe/Athens",
)
