/*
 * Serializable profile update body; eventToken is required, while displayName defaults to null.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdateRequest(
    val eventToken: String,
    val displayName: String? = null
)
