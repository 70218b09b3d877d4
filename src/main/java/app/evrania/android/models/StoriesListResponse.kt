package app.evrania.android.models

import kotlinx.serialization.Serializable

/** Story bundles payload. */
@Serializable
data class StoriesListResponse(
    val bundles: List<StoryBundleDto> = emptyList(),
    val viewerSessionId: String? = null,
)
