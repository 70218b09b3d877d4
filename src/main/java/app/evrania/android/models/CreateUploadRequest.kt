/*
 * Serializable payload for starting an upload; only sizeBytes is optional and defaults to null.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateUploadRequest(
    val eventToken: String,
    val contentType: String,
    val sizeBytes: Int? = null,
    val kind: String,
)
