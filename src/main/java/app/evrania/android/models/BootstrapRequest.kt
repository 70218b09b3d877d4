/*
 * Serializable payload pairing an event token with a list of photo ids.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class BootstrapRequest(
    val eventToken: String,
    val photoIds: List<String>
)
