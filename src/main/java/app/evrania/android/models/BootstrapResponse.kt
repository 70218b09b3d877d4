package app.evrania.android.models

import kotlinx.serialization.Serializable

/// Profile + inline photos in ONE response.
@Serializable
data class BootstrapResponse(
    val ok: Boolean? = null,
    val profile: GuestProfile? = null,
    val photos: Map<String, BootstrapPhotoPayload>? = null,
    val isEventHost: Boolean? = null
)
