/*
 * Serializable like result; only likeCount and likedByMe are required when decoding.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class CommentLikeResponse(
    val ok: Boolean? = null,
    val likeCount: Int,
    val likedByMe: Boolean,
    val profile: GuestProfile? = null,
)
