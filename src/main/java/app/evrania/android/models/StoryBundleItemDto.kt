/*
 * kotlinx.serialization model of one story bundle item; timestamps stay as raw strings.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class StoryBundleItemDto(
    val id: String,
    val url: String,
    val thumbUrl: String,
    val createdAt: String,
    val expiresAt: String,
)
