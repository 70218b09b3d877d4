/*
 * Holds the open event token as an observable state flow and mirrors it in preferences storage so
 * it survives restarts. On construction the saved token is restored unless one is already set,
 * open sets and persists a token, and clearEvent empties both.
 */
package app.evrania.android.app

import android.net.Uri

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Route logiche (deep link). Persistenza DataStore per evento attivo. */
class AppRouter(
    private val dataStore: DataStore<Preferences>,
    private val scope: CoroutineScope,
) {
    internal val persistedEventTokenKey: Preferences.Key<String> =
        stringPreferencesKey("evrania_last_event_token")

    private val _eventToken = MutableStateFlow<String?>(null)
    val eventToken: StateFlow<String?> = _eventToken.asStateFlow()

    init {
        scope.launch {
            // Reads one snapshot of stored preferences, and a missing or blank value becomes empty
            // and is ignored.
            val saved = dataStore.data.first()[persistedEventTokenKey]?.trim().orEmpty()
            // An event opened while the disk read ran (a link at cold start) is kept.
            if (saved.isNotEmpty()) {
                _eventToken.compareAndSet(null, saved)
            }
        }
    }

    fun handleIncomingUrl(uri: Uri) {
        parseEventToken(uri)?.let { open(it) }
    }

    fun open(token: String) {
        val cleaned = token.trim().trimStart(*charArrayOf()).trimEnd(*charArrayOf())
        if (cleaned.isEmpty()) return
        // The flow changes at once, but the disk write runs later on scope, so the stored value
        // can briefly lag behind.
        _eventToken.value = cleaned
        scope.launch {
            dataStore.edit { it[persistedEventTokenKey] = cleaned }
        }
    }

    fun clearEvent() {
        _eventToken.value = null
        scope.launch {
            dataStore.edit { it.remove(persistedEventTokenKey) }
        }
    }

    companion object {
        fun parseEventToken(uri: Uri): String? {
            // For example, a link with event=%20abc gives "abc" after decoding and trimming, and a
            // missing or blank parameter gives null.
            return uri.getQueryParameter("event")?.trim()?.takeIf { it.isNotEmpty() }
        }

        /**
         * Valore da QR. `open(token)` normalizza.
         */
        fun parseEventTokenFromScannedString(raw: String): String? {
            val s = raw.trim()
            if (s.isEmpty()) return null
            if ("://" in s) {
                parseEventToken(Uri.parse(s))?.let { return it }
            }
            // Covers text without a scheme, such as a host and path carrying ?event=x, by
            // prefixing https before parsing.
            parseEventToken(Uri.parse("https://$s"))?.let { return it }
            if (Regex("").matches(s)) {
                return s
            }
            return null
        }
    }
}
