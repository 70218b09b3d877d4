/*
 * Serializable data holding an event token, content type and optional byte size, which defaults to
 * null.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateStoryUploadRequest(
    val eventToken: String,
    val contentType: String,
    val sizeBytes: Int? = null
)
