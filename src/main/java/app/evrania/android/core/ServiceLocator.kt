/*
 * Holds process-wide services that init builds in a fixed order: the preferences store, the JSON
 * settings, a cookie jar backed by that store, the HTTP client using the jar, the API client and
 * the router. Every service property is lateinit, so init must run before any of them is read. The
 * object also reads and writes the EN/EL language choice and turns any other value into English.
 */
package app.evrania.android.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import app.evrania.android.app.AppRouter
import app.evrania.android.core.network.PersistentCookieJar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Opens the app's preferences DataStore (saved event, locale, layout, cookies, seen stories).
 * Each read opens a new store on the file, so only [ServiceLocator.init] reads it, once a process.
 */
val Context.dataStore: DataStore<Preferences>
    get() = PreferenceDataStoreFactory.create { preferencesDataStoreFile("evrania") }

/** Singleton app services. */
object ServiceLocator {
    lateinit var dataStore: DataStore<Preferences>
        private set
    lateinit var json: Json
        private set
    lateinit var okHttpClient: OkHttpClient
        private set
    lateinit var cookieJar: PersistentCookieJar
        private set
    internal lateinit var apiClient: EvraniaApiClient
        private set
    lateinit var appRouter: AppRouter
        private set
    lateinit var scope: CoroutineScope
        private set

    /** EN/EL app language preference. */
    internal val appLocaleKey = stringPreferencesKey("evrania_app_locale")

    fun init(context: Context) {
        val ctx = context.applicationContext
        // SupervisorJob keeps one failed child coroutine from cancelling the others, and
        // Main.immediate runs work at once when already on the main thread.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        dataStore = ctx.dataStore
        json =
            Json {
                ignoreUnknownKeys = true
                isLenient = true
                encodeDefaults = true
            }
        val jar = PersistentCookieJar(dataStore, json, scope)
        // The jar is preloaded before it is handed to the OkHttp client below, so this step must
        // stay ahead of the builder.
        jar.preloadBlocking()
        cookieJar = jar

        okHttpClient =
            OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .callTimeout(120, TimeUnit.SECONDS)
                .connectTimeout(45, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()

        apiClient =
            EvraniaApiClient(
                okHttpClient = okHttpClient,
                json = json,
            )
        appRouter = AppRouter(dataStore, scope)
    }

    fun appLocaleFlow(): Flow<String> =
        dataStore.data.map { prefs ->
            val v = prefs[appLocaleKey]?.trim().orEmpty()
            // The value is trimmed first, so " el " gives "el", while a missing key, "EL" or "fr"
            // gives "en".
            if (v == "el") "el" else "en"
        }

    suspend fun setAppLocale(code: String) {
        // No trimming or case folding happens here, so only exactly "el" is kept and " el" is
        // saved as "en".
        val c = if (code == "el") "el" else "en"
        dataStore.edit { prefs -> prefs[appLocaleKey] = c }
    }
}
