/*
 * Holds one decoded page of comments; any field missing from the JSON stays null.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class CommentsPageResponse(
    val ok: Boolean? = null,
    val comments: List<CommentItem>? = null,
    val nextCursor: String? = null
)
