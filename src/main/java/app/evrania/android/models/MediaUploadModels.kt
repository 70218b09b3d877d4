/*
 * Decodes the create-upload response into a Bunny result when provider is "bunny", and otherwise
 * into an R2 result, including when provider is absent. Missing or unparseable upload data raises
 * a 400 BadStatus error.
 */
package app.evrania.android.models

import app.evrania.android.core.EvraniaApiError
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Parse failures become null so callers throw a EvraniaApiError instead.
 */
private fun String.toHttpUrlOrNull(): HttpUrl? =
    try {
        this.toHttpUrl()
    } catch (_: Exception) {
        null
    }

fun decodeCreateUploadResult(json: Json, body: String): CreateUploadResult {
    val envelope = json.decodeFromString(CreateUploadEnvelope.serializer(), body)
    val effectiveProvider = envelope.provider ?: "r2"
    return if (effectiveProvider == "bunny") {
        // Without tusEndpoint, the fixed Bunny tus upload URL is used.
        val endpoint = envelope.tusEndpoint ?: "https://video.bunnycdn.com/tusupload"
        val t = envelope.tus ?: throw EvraniaApiError.BadStatus(400, "Missing Bunny upload data")
        val url = endpoint.toHttpUrlOrNull() ?: throw EvraniaApiError.BadStatus(400, "Missing Bunny upload data")
        CreateUploadResult.Bunny(envelope.mediaId, url, t)
    } else {
        val u = envelope.uploadUrl?.toHttpUrlOrNull() ?: throw EvraniaApiError.BadStatus(400, "Missing upload URL")
        // Absent headers become an empty map, and expiresAt passes through unchanged.
        CreateUploadResult.R2(envelope.mediaId, u, envelope.headers ?: emptyMap(), envelope.expiresAt)
    }
}
