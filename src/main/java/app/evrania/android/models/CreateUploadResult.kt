/*
 * Two outcome shapes of creating an upload, each with a mediaId: a tus endpoint plus its fields,
 * or a direct URL with headers and an optional expiry.
 */
package app.evrania.android.models

import okhttp3.HttpUrl

/**
 * Sealed, so an exhaustive when over a result must handle both Bunny and R2.
 */
sealed class CreateUploadResult {
    data class Bunny(
        val mediaId: String,
        val tusEndpoint: HttpUrl,
        val tus: BunnyTusFields,
    ) : CreateUploadResult()

    data class R2(
        val mediaId: String,
        val uploadUrl: HttpUrl,
        val headers: Map<String, String>,
        val expiresAt: String?,
    ) : CreateUploadResult()
}
