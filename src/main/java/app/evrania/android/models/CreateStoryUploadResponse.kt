/*
 * Serializable data holding a story ID, upload URL and optional string header map, which defaults
 * to null.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateStoryUploadResponse(
    val storyId: String,
    val uploadUrl: String,
    val headers: Map<String, String>? = null
)
