/*
 * Serializable request body pairing an event token with a reaction type string.
 */
package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class ReactionRequest(
    val eventToken: String,
    val reactionType: String
)
