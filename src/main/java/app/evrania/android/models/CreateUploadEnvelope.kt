package app.evrania.android.models

import kotlinx.serialization.Serializable

/** API response describing an upload session. */
@Serializable
data class CreateUploadEnvelope(
    val mediaId: String,
    val provider: String? = null,
    val uploadUrl: String? = null,
    val headers: Map<String, String>? = null,
    val expiresAt: String? = null,
    val tusEndpoint: String? = null,
    val tus: BunnyTusFields? = null,
)
