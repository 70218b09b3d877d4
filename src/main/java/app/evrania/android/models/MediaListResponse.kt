package app.evrania.android.models

import kotlinx.serialization.Serializable

/** Media list body: { media, eventTitle? }. eventTitle may be absent. */
@Serializable
data class MediaListResponse(
    val media: List<MediaEntry> = emptyList(),
    val eventTitle: String? = null,
)
