/*
 * Serializable publish payload pairing an event token with its photo entries.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class PublishPhotosRequest(
    val eventToken: String,
    val entries: List<PublishPhotoEntry>,
)
