/*
 * Robolectric tests of how the app chooses its starting event and keeps guest state: the welcome
 * screen when nothing is stored, event links at launch and through onNewIntent, the stored token
 * surviving restartApp, its removal on leaving, and the persisted OkHttp cookie jar. Most tests
 * drive the activity through launch, wait for visible text, then poll the DataStore with
 * awaitStored. One test builds AppRouter on a hand-made DataStore so it controls when the stored
 * token arrives.
 */
package app.evrania.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.platform.app.InstrumentationRegistry
import app.evrania.android.app.AppRouter
import app.evrania.android.core.ServiceLocator
import app.evrania.android.core.network.PersistentCookieJar
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    /**
     * Key the tests expect the app to write the last opened event token under; awaitStored checks
     * it.
     */
    private val savedEvent = stringPreferencesKey("evrania_last_event_token")

    @Test
    fun withoutSavedEventShowsWelcome() {
        launch().use { waitForText("Enter a token instead") }
    }

    @Test
    fun linkOpensEventAtStartAndWhileRunning_andSavedEventReopens() {
        // The titles given to newEvent are what waitForText later looks for on screen.
        val first = newEvent("Wedding")
        val second = newEvent("Birthday")
        launch("https://gallery.example/event?event=$first").use { scenario ->
            waitForText("Wedding")
            // The second link has an extra "/en" path segment and goes to the running activity
            // through callActivityOnNewIntent, covering both the while-running path and a second
            // URL shape.
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://gallery.example/en/event?event=$second"))
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link) }
            waitForText("Birthday")
            // Only the latest event stays stored: the second token must replace the first before
            // the restart.
            awaitStored { it[savedEvent] == second }
        }
        restartApp()
        // A launch with no link after the restart must reopen the stored event.
        launch().use { waitForText("Birthday") }
    }

    @Test
    fun linkOpenedWhileTheSavedEventIsReadWins() {
        val read = CompletableDeferred<Unit>()
        val slowDisk = object : DataStore<Preferences> {
            // The data flow suspends until read completes, so the stored value "saved" cannot
            // arrive before the link is handled.
            override val data = flow { read.await(); emit(preferencesOf(savedEvent to "saved")) }
            // Ignores what is stored and applies transform to empty preferences.
            override suspend fun updateData(transform: suspend (Preferences) -> Preferences) = transform(emptyPreferences())
        }
        // Unconfined starts coroutines on this scope in the calling thread, so no dispatcher has
        // to be pumped before the assertion.
        val router = AppRouter(slowDisk, CoroutineScope(Dispatchers.Unconfined))
        router.handleIncomingUrl(Uri.parse("https://gallery.example/event?event=linked"))
        // The stored token lands only after the link; the assertion expects the link to keep
        // priority over the late read.
        read.complete(Unit)
        assertEquals("linked", router.eventToken.value)
    }

    @Test
    fun leavingClearsSavedEvent() {
        val token = newEvent("Picnic")
        launch("https://gallery.example/event?event=$token").use {
            waitForText("Picnic")
            rule.onNodeWithContentDescription("Leave gallery").performClick()
            // Leaving asks for confirmation, hence the second click on "Leave".
            rule.onNodeWithText("Leave").performClick()
            waitForText("Enter a token instead")
            // Leaving must delete the key, not just return to the welcome screen.
            awaitStored { it[savedEvent] == null }
        }
    }

    @Test
    fun guestCookieSurvivesRestart() {
        val token = newEvent()
        launch().use {
            // The call goes through the app's shared ApiClient; the test expects the guest cookie
            // from the reply to be written under the evrania_okhttp_cookies_v1 preference key.
            val profile = runBlocking { ServiceLocator.apiClient.updateProfile(token, "Maria") }
            assertEquals("Maria", profile.displayName)
            awaitStored { prefs -> prefs.asMap().keys.any { it.name == "evrania_okhttp_cookies_v1" } }
        }
        restartApp()
        // No profile call is made after the restart, so the name coming back shows the reloaded
        // cookie still identifies the same guest.
        val (profile, _, _) = runBlocking { ServiceLocator.apiClient.bootstrapAllChunks(token, listOf("none")) }
        assertEquals("Maria", profile?.displayName)
    }

    @Test
    fun cookieJarReplacesSameCookieAndDropsExpired() {
        // Built directly on the shared DataStore, JSON and scope, so the jar is tested on its own.
        val jar = PersistentCookieJar(ServiceLocator.dataStore, ServiceLocator.json, ServiceLocator.scope)
        val url = "http://127.0.0.1/api".toHttpUrl()
        // Cookie.parse returns null for an unparsable header; listOfNotNull turns that into an
        // empty list.
        fun set(header: String) = jar.saveFromResponse(url, listOfNotNull(Cookie.parse(url, header)))
        set("sid=1; Path=/")
        set("other=x; Path=/")
        set("sid=2; Path=/")
        // A cookie with the same name replaces the old one in its slot: sid stays first, now with
        // value 2, ahead of other.
        assertEquals(listOf("sid=2", "other=x"), jar.loadForRequest(url).map { "${it.name}=${it.value}" })
        set("sid=gone; Path=/; Max-Age=0")
        // Max-Age=0 makes the cookie already expired, so saving it removes sid instead of storing
        // it.
        assertEquals(listOf("other"), jar.loadForRequest(url).map { it.name })
    }
}
