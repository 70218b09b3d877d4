/*
 * Picks the environment from the configured display name, while both entries return the same
 * configured base URL.
 */
package app.evrania.android.core

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

enum class EvraniaEnvironment {
    Production,
    Staging,
    ;

    val baseHttpUrl: HttpUrl
        get() = AppConfig.apiBaseURL.toString().toHttpUrl()

    companion object {
        fun current(): EvraniaEnvironment {
            val env = AppConfig.environmentDisplayName.lowercase()
            // This is a lowercase substring test, so "Pre-Staging" gives Staging and anything else
            // gives Production.
            return when {
                env.contains("staging") -> Staging
                else -> Production
            }
        }
    }
}
