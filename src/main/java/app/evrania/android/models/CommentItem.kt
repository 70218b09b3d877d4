/*
 * Serializable comment whose like count and flag are changed only through copies.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class CommentItem(
    val id: String,
    val body: String,
    val createdAt: String,
    val displayName: String,
    val likeCount: Int,
    val likedByMe: Boolean,
    val isMine: Boolean,
) {
    fun replacing(likeCount: Int, likedByMe: Boolean): CommentItem =
        copy(likeCount = likeCount, likedByMe = likedByMe)

    /**
     * Flips the like; unliking clamps at zero, so 3 becomes 2 but 0 stays 0.
     */
    fun optimisticLikeToggle(): CommentItem =
        if (likedByMe) replacing(maxOf(0, likeCount - 1), false)
        else replacing(likeCount + 1, true)
}
