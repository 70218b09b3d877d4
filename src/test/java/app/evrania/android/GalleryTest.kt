/*
 * Runs the gallery screen against the server for each event phase: live, scheduled, closed,
 * without a window, unknown, and empty. Guests post photos, stories and reactions behind the app's
 * back. Tests start by launching an event link, or deliver a new link to the running activity;
 * they then wait on semantics, and some wait for values written to the DataStore or restart the
 * app to see them read back.
 */
package app.evrania.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import app.evrania.android.core.GalleryLayoutStore
import app.evrania.android.core.ServiceLocator
import app.evrania.stub.StubEvent
import java.time.Duration
import java.time.Instant
import org.junit.Test

class GalleryTest : AppTest() {
    /**
     * The event token travels in the event query parameter of the link.
     */
    private fun link(token: String) = "https://gallery.example/event?event=$token"

    /**
     * Delivers a new VIEW intent to the activity that is already running, so the app must switch
     * events without a relaunch.
     */
    private fun open(scenario: ActivityScenario<MainActivity>, token: String) = scenario.onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link(token))))
    }

    /**
     * Waits for an exact match count; a count of 0 waits for the nodes to go away.
     */
    private fun waitFor(matcher: SemanticsMatcher, count: Int = 1) =
        rule.waitUntil(WAIT) { rule.onAllNodes(matcher).fetchSemanticsNodes().size == count }

    private val heart = hasContentDescription("Heart")

    private fun ago(days: Long): Instant = Instant.now().minus(Duration.ofDays(days))

    @Test
    fun liveEventShowsStoriesAndMedia() {
        val token = newEvent()
        val nikos = Guest("Nikos", token)
        nikos.postPhoto()
        nikos.postStory()
        launch(link(token)).use {
            waitForText("Nikos")
            waitForText("Your story")
            waitFor(heart)
        }
    }

    @Test
    fun scheduledShowsCountdownThenReloadsWhenOpen() {
        // The gallery opens three seconds from now: the countdown shows first, then the reload
        // after opening shows the empty gallery.
        val token = newEvent(opensAt = Instant.now().plusSeconds(3))
        launch(link(token)).use {
            waitForText("Gallery opens soon")
            waitForText("Opens in")
            waitForText("No photos yet")
        }
    }

    @Test
    fun lockedPhasesAndFailedLoadWithRetry() {
        val lapsed = newEvent(opensAt = ago(2), closesAt = ago(1))
        val unknown = "t" + System.nanoTime()
        launch(link(lapsed)).use { scenario ->
            waitForText("Gallery closed")
            open(scenario, newEvent(opensAt = null, closesAt = null))
            waitForText("Gallery not available")
            open(scenario, unknown)
            waitForText("Can't load the gallery")
            waitForText("Event not found")
            // Registering the token makes Retry succeed.
            server.addEvent(StubEvent(unknown, "Found", ago(1), Instant.now().plus(Duration.ofDays(1))))
            rule.onNodeWithText("Retry").performClick()
            waitForText("No photos yet")
        }
    }

    @Test
    fun emptyGalleryThenPullToRefreshShowsNewPhoto() {
        val token = newEvent()
        launch(link(token)).use {
            waitForText("No photos yet")
            waitForText("Upload photos")
            Guest("Anna", token).postPhoto()
            // A slow, 600-pixel drag down from the node's top edge acts as pull-to-refresh to pick
            // up the photo posted after loading.
            rule.onNodeWithText("No photos yet").performTouchInput { swipeDown(startY = top, endY = top + 600f, durationMillis = 1000) }
            waitFor(heart)
        }
    }

    @Test
    fun columnsPickedAreKeptPerEvent() {
        val token = newEvent()
        Guest("Anna", token).postPhoto()
        launch(link(token)).use {
            waitFor(heart)
            rule.onNodeWithContentDescription("Column layout").performClick()
            rule.onNodeWithText("Three columns").performClick()
            awaitStored { it[intPreferencesKey(GalleryLayoutStore.storageKey(token))] == 3 }
            // The test expects the Heart control to disappear once three columns are shown.
            waitFor(heart, 0)
        }
        // After the restart, the new launch must read the stored 3, which the layout button shows
        // as its text.
        restartApp()
        launch(link(token)).use {
            waitFor(hasContentDescription("Column layout") and hasText("3"))
        }
    }

    @Test
    fun reactionShowsAtOnceThenFollowsServer() {
        val token = newEvent()
        val anna = Guest("Anna", token)
        val id = anna.postPhoto()
        val react = """{"eventToken":"$token","reactionType":"heart"}"""
        anna.call("POST", "media/$id/reactions", react)
        launch(link(token)).use {
            waitFor(heart and hasText("1"))
            Guest("Bob", token).call("POST", "media/$id/reactions", react)
            // While the server is held, only the app's own toggle can show.
            val gallery = server.javaClass.getDeclaredField("gallery").apply { isAccessible = true }.get(server)
            // The app's click lands while the lock is held, so the 2 can only be its own
            // optimistic count: 1 plus its heart.
            synchronized(gallery) {
                rule.onNode(heart).performClick()
                waitFor(heart and hasText("2"))
            }
            // Once the lock is released, the server's answer counts Anna, Bob and the app: 3.
            waitFor(heart and hasText("3"))
        }
    }

    @Test
    fun languageFromOptionsSheetIsStored() {
        launch(link(newEvent())).use {
            waitForText("No photos yet")
            rule.onNodeWithContentDescription("Gallery options").performClick()
            rule.onNodeWithText("Greek").performClick()
            // The choice made in the options sheet must reach the DataStore as "el".
            awaitStored { it[ServiceLocator.appLocaleKey] == "el" }
        }
    }
}
