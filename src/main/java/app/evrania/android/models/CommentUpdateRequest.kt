/*
 * Serializable payload carrying an event token and the replacement body text for a comment update.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable data class CommentUpdateRequest(val eventToken: String, val body: String)
