/*
 * Holds app-wide endpoints: the evrania.apiBaseUrl system property, when set, replaces the default
 * API host, and sampleEventLink builds a placeholder event link on the public origin.
 */
package app.evrania.android.core

import android.net.Uri

object AppConfig {
    val apiBaseURL: Uri = Uri.parse((System.getProperty("evrania.apiBaseUrl") ?: "https://www.photoshare.example").trim().trimEnd(*charArrayOf()))
    /**
     * A blank origin string falls back to the API base URL.
     */
    val publicWebOrigin: Uri = "https://www.photoshare.example".trim().takeIf { it.isNotEmpty() }
        ?.let { Uri.parse(it.trimEnd(*charArrayOf())) }
        ?: apiBaseURL
    val environmentDisplayName: String = "production".trim().ifEmpty { "production" }

    fun sampleEventLink(localeCode: String): String {
        val languageTag = if (localeCode == "") "" else ""
        return "${publicWebOrigin.toString().trimEnd(*charArrayOf())}/$languageTag/event?event=YOUR_TOKEN"
    }
}
