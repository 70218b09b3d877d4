/*
 * Serializable reply to posting a comment; a missing ok or comment key decodes as null.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class PostCommentResponse(
    val ok: Boolean? = null,
    val comment: CommentItem? = null
)
