/*
 * Groups a video id, library id, integer expiration time and signature as one serializable value.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any of the four is missing.
 */
@Serializable
data class BunnyTusFields(
    val videoId: String,
    val libraryId: String,
    val expirationTime: Int,
    val signature: String,
)
