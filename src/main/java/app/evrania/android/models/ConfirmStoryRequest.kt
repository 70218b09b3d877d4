/*
 * Serializable payload with a required eventToken; displayName may be left out and defaults to
 * null.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmStoryRequest(
    val eventToken: String,
    val displayName: String? = null,
)
