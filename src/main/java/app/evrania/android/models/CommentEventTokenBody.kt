/*
 * Wraps a single required event token string as a serializable body.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class CommentEventTokenBody(val eventToken: String)
