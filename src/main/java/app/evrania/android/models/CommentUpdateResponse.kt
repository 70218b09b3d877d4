/*
 * Serializable reply to a comment update; both fields default to null, so replies missing either
 * key still decode.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable data class CommentUpdateResponse(val ok: Boolean? = null, val comment: CommentItem? = null)
