package app.evrania.android.core

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Per-event gallery column-count layout.
 * Stores 1, 2, or 3 columns per event token so the guest reopens in their
 * preferred layout. Defaults to 1 column when nothing is persisted.
 */
object GalleryLayoutStore {

    private const val PREFIX = "evrania:guest-gallery-layout-columns"

    fun storageKey(eventToken: String): String = "$PREFIX:$eventToken"

    /** Flow of the persisted column count (1/2/3), defaulting to 1 column. */
    fun columnCountFlow(dataStore: DataStore<Preferences>, eventToken: String): Flow<Int> {
        val key = intPreferencesKey(storageKey(eventToken))
        // Unscoped legacy key, used as a fallback when no valid per-event value exists.
        val legacyKey = intPreferencesKey(PREFIX)
        return dataStore.data.map { prefs ->
            prefs[key]?.takeIf { it in 1..3 }
                ?: prefs[legacyKey]?.takeIf { it in 1..3 }
                ?: 1
        }
    }

    suspend fun saveColumnCount(dataStore: DataStore<Preferences>, eventToken: String, columns: Int) {
        if (columns !in 1..3) return
        val key = intPreferencesKey(storageKey(eventToken))
        dataStore.edit { it[key] = columns }
    }
}
