/*
 * Serializable comment post body that pairs an event token with text.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class PostCommentRequest(
    val eventToken: String,
    val body: String,
)
