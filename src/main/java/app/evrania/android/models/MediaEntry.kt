/*
 * Describes one serializable media item and turns its stored links into absolute request URLs,
 * with thumbnail, full media and feed links all resolved by one private helper against the API
 * base URL.
 */
package app.evrania.android.models

import app.evrania.android.core.AppConfig
import kotlinx.serialization.Serializable

@Serializable
data class MediaEntry(
    val id: String,
    val url: String,
    val thumbUrl: String? = null,
    val feedUrl: String? = null,
    val kind: String,
    val contentType: String,  // MIME type
    val sizeBytes: Int? = null,
    val createdAt: String? = null,
    val name: String,
    val timestamp: String? = null,
    val size: Int? = null
) {
    /**
     * True when kind is exactly "video" or the MIME type contains "video" in any case, such as
     * "Video/MP4".
     */
    val isVideo: Boolean get() = kind == "video" || contentType.lowercase().contains("video")

    /** Prefers the thumbnail URL, falling back to the media URL. */
    fun thumbnailRequestURL(): String? = absoluteMediaURL(thumbUrl ?: url)

    fun fullMediaRequestURL(): String? = absoluteMediaURL(url)

    /** Absolute feed stream URL, or null when no feed URL is set. */
    fun feedStreamURL(): String? {
        // A blank feed URL makes the function return null early instead of resolving it.
        return absoluteMediaURL(feedUrl?.trim().orEmpty().ifBlank { null } ?: return null)
    }

    private fun absoluteMediaURL(raw: String?): String? {
        var s = raw?.trim() ?: ""
        if (s.isEmpty()) return null
        // Links with an http or https scheme, in any case, pass through trimmed; other non-slash
        // strings also stay as they are.
        if (!s.startsWith("http://", ignoreCase = true) && !s.startsWith("https://", ignoreCase = true)) {
            if (s.startsWith("//")) s = "https:$s"
            else if (s.startsWith("/")) {
                // With no host on the base URL, "/a.jpg" is returned still relative.
                val host = AppConfig.apiBaseURL.host ?: return s
                val scheme = AppConfig.apiBaseURL.scheme ?: "https"
                s = "$scheme://$host$s"
            }
        }
        return s
    }
}
