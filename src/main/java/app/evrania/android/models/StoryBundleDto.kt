/*
 * Holds one session's display name and its story items.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

/**
 * No defaults, so decoding fails if any field is absent.
 */
@Serializable
data class StoryBundleDto(
    val sessionId: String,
    val displayName: String,
    val items: List<StoryBundleItemDto>,
)
