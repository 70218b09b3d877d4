/*
 * Keeps, per event token, a JSON map from story session id to last viewed item id in a Preferences
 * DataStore. markSeen reads the map, updates one entry and rewrites the whole map; isUnseen and
 * resumeSlideIndex only inspect a map obtained from readMap.
 */
package app.evrania.android.core

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import app.evrania.android.models.StoryBundleDto

import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Last seen item id per story session, stored per event token. */
object StorySeenStore {
    private val json = Json { ignoreUnknownKeys = true }

    private fun key(eventToken: String): Preferences.Key<String> =
        stringPreferencesKey("evrania_story_seen:$eventToken")

    suspend fun readMap(dataStore: DataStore<Preferences>, eventToken: String): Map<String, String> {
        // Missing or undecodable data yields an empty map, so every non-empty bundle then reads as
        // unseen.
        val raw = dataStore.data.first()[key(eventToken)] ?: return emptyMap()
        return runCatching {
            json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), raw)
        }.getOrDefault(emptyMap())
    }

    suspend fun writeMap(dataStore: DataStore<Preferences>, eventToken: String, map: Map<String, String>) {
        val k = key(eventToken)
        dataStore.edit {
            // Replaces the whole stored string, so entries absent from map are dropped.
            it[k] = json.encodeToString(
                MapSerializer(String.serializer(), String.serializer()),
                map,
            )
        }
    }

    suspend fun markSeen(
        dataStore: DataStore<Preferences>,
        eventToken: String,
        bundle: StoryBundleDto,
        itemId: String,
    ) {
        // Reads, then writes in a second DataStore call; entries for other sessions are carried
        // over from the read.
        val current = readMap(dataStore, eventToken).toMutableMap()
        current[bundle.sessionId] = itemId
        writeMap(dataStore, eventToken, current)
    }

    fun isUnseen(bundle: StoryBundleDto, map: Map<String, String>): Boolean {
        // Empty bundles are never unseen, while an unrecorded seen id or one no longer among the
        // items makes the bundle unseen.
        val latest = bundle.items.lastOrNull() ?: return false
        val seenId = map[bundle.sessionId] ?: return true
        val seenItem = bundle.items.firstOrNull { it.id == seenId } ?: return true
        return latest.createdAt > seenItem.createdAt
    }

    fun resumeSlideIndex(bundle: StoryBundleDto, map: Map<String, String>): Int {
        if (bundle.items.isEmpty()) return 0
        val seenId = map[bundle.sessionId]?.takeIf { it.isNotEmpty() } ?: return 0
        val seenIndex = bundle.items.indexOfFirst { it.id == seenId }
        if (seenIndex < 0) return 0
        // For example, items a,b,c with b seen and c newer give index 2; with c seen nothing is
        // newer, so viewing restarts at 0.
        if (isUnseen(bundle, map)) {
            return minOf(seenIndex + 1, bundle.items.lastIndex)
        }
        return 0
    }
}
