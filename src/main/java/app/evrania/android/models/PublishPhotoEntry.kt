/*
 * Describes one photo to publish, serialized with kotlinx.serialization inside a publish request.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class PublishPhotoEntry(
    val manifestPhotoId: String,
    val uploaderDisplayName: String,
    val fileSizeBytes: Int,
)
