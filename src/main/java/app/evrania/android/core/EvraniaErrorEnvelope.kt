package app.evrania.android.core

import kotlinx.serialization.Serializable

/** Error body `{ "error"?, "code"? }`. */
@Serializable
internal data class EvraniaErrorEnvelope(
    val error: String? = null,
    val code: String? = null,
)
