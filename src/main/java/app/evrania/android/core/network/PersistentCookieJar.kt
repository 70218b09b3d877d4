package app.evrania.android.core.network

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * OkHttp CookieJar that keeps cookies in memory and persists them to DataStore.
 *
 * - Keeps cookies in memory for immediate reuse in the process.
 * - Persists a serialized snapshot to DataStore so sessions survive process death.
 * - Stores cookie domain/path/secure/httpOnly/hostOnly attributes as OkHttp exposes them.
 */
class PersistentCookieJar(
    private val dataStore: DataStore<Preferences>,
    private val json: Json,
    private val scope: CoroutineScope,
) : CookieJar {
    /**
     * Renaming this key orphans cookies already stored under the old one.
     */
    private val prefKey = stringPreferencesKey("evrania_okhttp_cookies_v1")

    private val lock = Any()
    // One write at a time, started in the order they are launched under the lock, so the newest
    // snapshot is stored last.
    private val writeDispatcher = Dispatchers.IO.limitedParallelism(1)
    private var cookies: MutableList<Cookie> = mutableListOf()

    /** Blocking preload so the first request after process start can include persisted cookies. */
    fun preloadBlocking() {
        runBlocking(Dispatchers.IO) {
            val raw = dataStore.data.first()[prefKey].orEmpty()
            synchronized(lock) {
                // This replaces the in-memory list outright, so any cookies saved before preload
                // finishes are dropped.
                cookies = deserialize(raw).toMutableList()
            }
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(lock) {
        cookies.filter { it.matches(url) }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (cookies.isEmpty()) return
        synchronized(lock) {
            this.cookies = merge(this.cookies, cookies).toMutableList()
            persistSnapshotLocked()
        }
    }

    private fun persistSnapshotLocked() {
        // The copy is taken under the lock so the background write encodes a fixed list, not one a
        // later merge replaces.
        val snapshot = cookies.toList()
        // The write is not awaited; callers return before DataStore is updated.
        scope.launch(writeDispatcher) {
            val raw = json.encodeToString(
                ListSerializer(StoredCookie.serializer()),
                snapshot.map { StoredCookie.from(it) },
            )
            dataStore.edit { prefs -> prefs[prefKey] = raw }
        }
    }

    private fun deserialize(raw: String): List<Cookie> {
        if (raw.isBlank()) return emptyList()
        return try {
            json.decodeFromString(ListSerializer(StoredCookie.serializer()), raw)
                .mapNotNull { it.toCookie() }
        } catch (e: Exception) {
            // Blank or unreadable stored data yields an empty jar instead of failing startup.
            emptyList()
        }
    }

    private fun merge(existing: List<Cookie>, incoming: List<Cookie>): List<Cookie> {
        val map = linkedMapOf<String, Cookie>()
        for (c in existing) map[mergeKey(c)] = c
        // An incoming cookie with the same key replaces the stored one but keeps its original
        // position in the map.
        for (c in incoming) map[mergeKey(c)] = c
        val now = System.currentTimeMillis()
        // Expiry is checked only here, so expired cookies read during preload stay in memory until
        // the next save.
        return map.values.filter { it.expiresAt > now || it.expiresAt == Long.MAX_VALUE }
    }

    /**
     * For example, domain example.com, path / and name sid give "example.com|/|sid".
     */
    private fun mergeKey(cookie: Cookie): String =
        "${cookie.domain}|${cookie.path}|${cookie.name}"

    @Serializable
    private data class StoredCookie(
        val name: String,
        val value: String,
        val domain: String,
        val path: String,
        val expiresAt: Long,
        val secure: Boolean,
        val httpOnly: Boolean,
        val hostOnly: Boolean,
    ) {
        fun toCookie(): Cookie? {
            return try {
                val b = Cookie.Builder()
                    .name(name)
                    .value(value)
                    .path(path)
                b.expiresAt(expiresAt)
                if (secure) b.secure()
                if (httpOnly) b.httpOnly()
                // hostOnly=true was produced when no Domain attribute was sent; false when Domain was set.
                if (hostOnly) b.hostOnlyDomain(domain) else b.domain(domain)
                b.build()
            } catch (e: Exception) {
                // A stored cookie the builder rejects is dropped without affecting the others.
                null
            }
        }

        companion object {
            fun from(c: Cookie): StoredCookie = StoredCookie(
                name = c.name,
                value = c.value,
                domain = c.domain,
                path = c.path,
                expiresAt = c.expiresAt,
                secure = c.secure,
                httpOnly = c.httpOnly,
                hostOnly = c.hostOnly,
            )
        }
    }
}
