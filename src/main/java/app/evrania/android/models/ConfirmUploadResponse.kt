/*
 * Wraps a single MediaEntry; decoding fails when the media field is absent, since it has no
 * default.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmUploadResponse(
    val media: MediaEntry,
)
