/*
 * Uploads a file over TUS in two phases. upload first sends an empty POST to the creation endpoint
 * with the total length, Base64 metadata and the signed authorization headers. It then resolves
 * the Location header and hands that URL to uploadPatches, which reads the file in chunks and
 * sends each as a PATCH at the current offset. Progress is reported only during the PATCH phase,
 * mapped into the band from 0.05 to 0.92. Any unsuccessful response ends the upload with an
 * exception.
 */
package app.evrania.android.features.upload

import android.util.Base64

import app.evrania.android.models.BunnyTusFields

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Bunny.net TUS creation upload. */
class BunnyTusUploader(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(3600, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build(),
) {
    /** @param onProgress 0...1 */
    suspend fun upload(
        file: File,
        contentType: String,
        tusEndpoint: HttpUrl,
        tus: BunnyTusFields,
        chunkSize: Int = 5 * 1024 * 1024,
        onProgress: (Double) -> Unit,
    ) = withContext(Dispatchers.IO) {
        val total = file.length()
        // An empty file stops here before any request is sent; File.length also returns 0 for a
        // missing file.
        if (total <= 0) error("Upload was rejected.")

        // TUS metadata is comma-separated key-space-value pairs with Base64 values, and NO_WRAP in
        // b64Meta keeps line breaks out of the header.
        val meta = listOf(
            "filetype ${b64Meta(contentType)}",
            "title ${b64Meta(metadataTitle(file))}",
        ).joinToString(",")
        // OkHttp's POST needs a body, so an empty one is sent; file bytes go only in the later
        // PATCH requests.
        val body = ByteArray(0).toRequestBody(null)
        val request = Request.Builder()
            .url(tusEndpoint)
            .post(body)
            .header("Tus-Resumable", "1.0.0")
            .header("Upload-Length", total.toString())
            .header("AuthorizationSignature", tus.signature)
            .header("AuthorizationExpire", tus.expirationTime.toString())
            .header("VideoId", tus.videoId)
            .header("LibraryId", tus.libraryId)
            .header("Upload-Metadata", meta)
            .build()
        // The blocking execute runs on the IO dispatcher set by withContext, and use closes the
        // response even when error throws.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                error("Upload failed (HTTP ${response.code}): ${text.take(200)}")
            }
            val location = response.header("Location")?.trim()?.takeIf { it.isNotEmpty() }
                ?: error("Server did not return upload location.")
            // Absolute location first, otherwise resolved against the creation endpoint
            val uploadUrl = try {
                // A relative value such as /tusupload/abc makes toHttpUrl throw, which sends it to
                // resolve against tusEndpoint.
                location.toHttpUrl()
            } catch (e: Exception) {
                tusEndpoint.resolve(location) ?: error("Server did not return upload location.")
            }

            // The PATCH loop runs inside this use block, so the creation response stays open until
            // every chunk has been sent.
            uploadPatches(
                location = uploadUrl,
                tus = tus,
                file = file,
                total = total,
                chunkSize = chunkSize,
                onProgress = onProgress,
            )
        }
    }

    @Throws(IOException::class)
    private fun uploadPatches(
        location: HttpUrl,
        tus: BunnyTusFields,
        file: File,
        total: Long,
        chunkSize: Int,
        onProgress: (Double) -> Unit,
    ) {
        // One read-only handle serves every chunk, and seeking before each read lets the offset
        // jump to whatever the server reports.
        RandomAccessFile(file, "r").use { raf ->
            var offset = 0L
            while (offset < total) {
                // With the default 5 MiB chunk and a 12 MiB file, chunk lengths are 5, 5 and then
                // 2 MiB; the Int cast fits because len never exceeds chunkSize.
                val len = minOf(chunkSize.toLong(), total - offset).toInt()
                val buf = ByteArray(len)
                raf.seek(offset)
                raf.readFully(buf)

                val request = Request.Builder()
                    .url(location)
                    .method("PATCH", buf.toRequestBody(
                        "application/offset+octet-stream".toMediaType(),
                    ))
                    .header("Tus-Resumable", "1.0.0")
                    .header("Upload-Offset", offset.toString())
                    .header("Content-Type", "application/offset+octet-stream")
                    .header("AuthorizationSignature", tus.signature)
                    .header("AuthorizationExpire", tus.expirationTime.toString())
                    .header("VideoId", tus.videoId)
                    .header("LibraryId", tus.libraryId)
                    .build()
                client.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        error("Upload failed (HTTP ${response.code}): ${text.take(200)}")
                    }
                    val newOffset = response.header("Upload-Offset")?.toLongOrNull()
                    // The server's Upload-Offset takes priority, and a missing or non-numeric
                    // header falls back to the old offset plus the bytes just sent.
                    offset = newOffset ?: (offset + len)
                }

                if (total > 0) {
                    // Halfway through gives 0.05 + 0.5 × 0.87 = 0.485 and completion gives 0.92;
                    // the cap covers a server offset beyond total.
                    val frac = 0.05 + (offset.toDouble() / total.toDouble()) * 0.87
                    onProgress(minOf(0.92, frac))
                }
            }
            // Once offset reaches total, the last call in the loop already reported 0.92, so this
            // repeats it; this class never reports above 0.92.
            onProgress(0.92)
        }
    }

    /**
     * Encodes the string as UTF-8 bytes without line breaks, because a header value cannot span
     * lines.
     */
    private fun b64Meta(s: String): String =
        Base64.encodeToString(s.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** UUID-like file names get a generic title; other names are capped at 500 characters. */
    private fun metadataTitle(file: File): String {
        val base = file.name
        val stem = base.substringBeforeLast('.', missingDelimiterValue = base)
        val ext = base.substringAfterLast('.', missingDelimiterValue = "")
        // Only length and hyphen count are checked, so a UUID name ending in .mp4 becomes
        // video.mp4, and one without a dot becomes video.
        val uuidLike = stem.length == 36 && stem.count { it == '-' } == 4
        if (!uuidLike) return base.take(500)
        return if (ext.isBlank()) "video" else "video.$ext"
    }
}
