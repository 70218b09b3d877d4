/*
 * Checks the gallery rules that need no screen, each on its own: toggling reactions, splitting a
 * countdown, keeping the column count per event in a real DataStore file, and turning HTTP 403
 * answers into errors. The API client gets an OkHttp interceptor that answers every request
 * itself, so no server is involved.
 */
package app.evrania.android

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import app.evrania.android.core.CountdownParts
import app.evrania.android.core.EvraniaApiClient
import app.evrania.android.core.EvraniaApiError
import app.evrania.android.core.GalleryLayoutStore
import app.evrania.android.core.countdownParts
import app.evrania.android.models.BootstrapPhotoPayload
import app.evrania.android.models.ReactionKind
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GalleryRulesTest {
    @Test
    fun togglingReactionAddsRemovesAndNeverGoesNegative() {
        // Heart count 2, total 2, and heart already mine. Toggling heart removes it: count 1,
        // total 1, mine empty. Toggling fire adds fire 1, total 3, with fire appended to mine.
        val p = BootstrapPhotoPayload(mapOf("heart" to 2), 2, 1, listOf("heart"))
        assertEquals(BootstrapPhotoPayload(mapOf("heart" to 1), 1, 1, emptyList()), p.togglingReaction(ReactionKind.Heart))
        assertEquals(BootstrapPhotoPayload(mapOf("heart" to 2, "fire" to 1), 3, 1, listOf("heart", "fire")), p.togglingReaction(ReactionKind.Fire))
        // Mine without a count or total: the count key goes, the total stays at 0.
        assertEquals(BootstrapPhotoPayload(emptyMap(), 0, null, emptyList()), BootstrapPhotoPayload(myReactions = listOf("clap")).togglingReaction(ReactionKind.Clap))
    }

    @Test
    fun countdownSplitsWholeSecondsAndStopsAtZero() {
        // 1 day, 2 hours, 3 minutes and 4 seconds, plus 999 ms. The extra milliseconds are
        // dropped, not rounded up to 5 seconds.
        assertEquals(CountdownParts(1, 2, 3, 4), countdownParts((((24 + 2) * 60 + 3) * 60 + 4) * 1000L + 999))
        // A negative remaining time gives all zeros, not negative parts.
        assertEquals(CountdownParts(0, 0, 0, 0), countdownParts(-5_000))
    }

    @Test
    fun layoutStoreKeepsOneToThreePerEventWithLegacyFallback() = runBlocking {
        // The temp file is deleted at once, so the DataStore starts with no file at all.
        val store = PreferenceDataStoreFactory.create { File.createTempFile("layout", ".preferences_pb").apply { delete() } }
        suspend fun columns(token: String) = GalleryLayoutStore.columnCountFlow(store, token).first()
        // With nothing stored, an event reads one column.
        assertEquals(1, columns("a"))
        // Stores 7 under the event key, which is out of range, and 2 under the legacy shared key.
        store.edit { it[intPreferencesKey(GalleryLayoutStore.storageKey("a"))] = 7; it[intPreferencesKey("evrania:guest-gallery-layout-columns")] = 2 }
        // The out-of-range 7 is ignored and the legacy 2 is used.
        assertEquals(2, columns("a"))
        // Saving 0 is refused: the read still gives 2.
        GalleryLayoutStore.saveColumnCount(store, "a", 0)
        assertEquals(2, columns("a"))
        GalleryLayoutStore.saveColumnCount(store, "a", 3)
        // A valid 3 is kept for "a", while "b", with nothing of its own, still falls back to the
        // legacy 2.
        assertEquals(3 to 2, columns("a") to columns("b"))
    }

    @Test
    fun closedWindowIsItsOwnErrorOnMediaButBadStatusOnEventWindow() = runBlocking {
        var code = "guest_window_closed"
        // Every request gets a 403 whose JSON code is read from code at call time, so changing
        // code changes the next answer.
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(403).message("Forbidden")
                .body("""{"error":"Closed","code":"$code"}""".toResponseBody()).build()
        }.build()
        val api = EvraniaApiClient(http, Json { ignoreUnknownKeys = true }, baseHttpUrlOverride = "http://gallery.test/".toHttpUrl())
        suspend fun failure(call: suspend () -> Any) = runCatching { call() }.exceptionOrNull()
        assertEquals(EvraniaApiError.GuestWindowClosed, failure { api.fetchGalleryMedia("t") })
        // The event-window call keeps the same guest_window_closed answer as a plain BadStatus
        // with the server's error text.
        assertEquals(EvraniaApiError.BadStatus(403, "Closed"), failure { api.fetchGuestEventWindow("t") })
        code = "forbidden"
        // On the media call, only the code guest_window_closed maps to GuestWindowClosed; any
        // other code falls back to BadStatus.
        assertEquals(EvraniaApiError.BadStatus(403, "Closed"), failure { api.fetchGalleryMedia("t") })
    }
}
