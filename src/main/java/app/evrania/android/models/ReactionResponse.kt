/*
 * Serializable reaction result; each field defaults to null, so missing keys still decode.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class ReactionResponse(
    val ok: Boolean? = null,
    val active: Boolean? = null,
    val profile: GuestProfile? = null,
    val photo: BootstrapPhotoPayload? = null
)
