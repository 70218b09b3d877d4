/*
 * Serializable profile update reply; a missing ok or profile key decodes as null.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdateResponse(
    val ok: Boolean? = null,
    val profile: GuestProfile? = null
)
