/*
 * Tests for stories: a row of rings, one per story session, a full-screen viewer that advances on
 * a timer and on taps and swipes, the seen map that decides whether a ring is coloured, and adding
 * a story behind a name gate. Stories are seeded through the app's ApiClient and through Guest
 * calls against the test server. The server's stories endpoint also supplies the session ids that
 * key StorySeenStore. Ring colour is judged from rendered pixels. Two plain unit tests check the
 * StorySeenStore and StoryOrder rules on small hand-built bundles.
 */
package app.evrania.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.evrania.android.core.ServiceLocator
import app.evrania.android.core.StorySeenStore
import app.evrania.android.features.stories.StoryOrder
import app.evrania.android.models.CreateStoryUploadRequest
import app.evrania.android.models.StoryBundleDto
import app.evrania.android.models.StoryBundleItemDto
import app.evrania.stub.StubEvent
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class StoriesTest : AppTest() {
    /**
     * A separate client with no cookie jar, used only to download stored story files.
     */
    private val http = OkHttpClient()

    /**
     * Root coordinates, used to compare label positions and to aim clicks through the root node.
     */
    private fun label(name: String) = rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot

    /** True when the ring above [name] (64 dp ring, 4 dp above the label) has the colourful unseen border. */
    private fun ringed(scenario: ActivityScenario<MainActivity>, name: String): Boolean {
        // Window coordinates are needed because the pixel is read from a bitmap of the whole decor
        // view.
        val b = rule.onNodeWithText(name).fetchSemanticsNode().boundsInWindow
        var px = 0
        scenario.onActivity {
            val view = it.window.decorView
            val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(image))
            // A 64 dp ring has its centre 32 + 4 = 36 dp above the label top; 30.5 dp left of that
            // centre lands just inside the ring's 32 dp radius, on the border.
            px = with(rule.density) { image.getPixel((b.center.x - 30.5.dp.toPx()).toInt(), (b.top - 36.dp.toPx()).toInt()) }
        }
        val c = listOf(Color.red(px), Color.green(px), Color.blue(px))
        // Grey and white pixels have nearly equal channels; a spread above 80 counts as coloured,
        // e.g. pure blue (0, 0, 255) gives 255.
        return c.max() - c.min() > 80
    }

    /**
     * Taps by position, 36 dp above the label, through the first root's touch input.
     */
    private fun tapRing(name: String) = rule.onAllNodes(isRoot())[0].performTouchInput {
        val b = label(name)
        click(Offset(b.center.x, b.top - 36.dp.toPx()))
    }

    /**
     * While the viewer is open it shows up as a second root node, so index 1 addresses it.
     */
    private val viewer get() = rule.onAllNodes(isRoot())[1]

    /**
     * Reads the event's seen map straight from the app's DataStore, mapping a session id to an
     * item id.
     */
    private fun seen(token: String) = runBlocking { StorySeenStore.readMap(ServiceLocator.dataStore, token) }

    private fun awaitSeen(token: String, session: String, id: String) =
        rule.waitUntil(WAIT) { rule.waitForIdle(); seen(token)[session] == id }

    /**
     * Maps each bundle's displayName to its JSON object; two bundles with the same name would
     * leave only the last one.
     */
    private fun sessions(token: String) = Guest(null, token).call("GET", "stories?eventToken=$token")["bundles"]!!
        .jsonArray.associate { it.jsonObject["displayName"]!!.jsonPrimitive.content to it.jsonObject }

    @Test
    fun ringRowOrdersAndRings_viewerNavigates_seenSurvivesRestart() {
        val token = newEvent()
        // Seeds one story through the app's own client under "Mia": create, PUT the bytes to the
        // presigned URL with any returned headers, then confirm.
        runBlocking {
            val api = ServiceLocator.apiClient
            val bytes = jpeg(Color.BLUE)
            val created = api.createStoryUpload(CreateStoryUploadRequest(token, "image/jpeg", bytes.size))
            api.putPresignedUpload(created.uploadUrl.toHttpUrl(), created.headers.orEmpty(), bytes)
            api.confirmStory(created.storyId, token, "Mia")
        }
        val anna = Guest("Anna", token)
        // Three stories from one guest form one bundle; a holds their ids in posting order.
        val a = List(3) { anna.postStory() }
        val b0 = Guest("Bob", token).postStory()
        // displayName to sessionId, the key StorySeenStore uses.
        val ids = sessions(token).mapValues { it.value["sessionId"]!!.jsonPrimitive.content }
        launch("https://gallery.example/event?event=$token").use {
            waitForText("Anna")
            val lefts = listOf("Your story", "Mia", "Bob", "Anna").map { label(it).left }
            // The x positions must already be sorted, so the row runs own slot, Mia, Bob, Anna
            // from left to right.
            assertEquals(lefts.sorted(), lefts)
            // Nothing has been viewed yet, so every other guest's ring must be coloured.
            assertTrue(ringed(it, "Mia") && ringed(it, "Bob") && ringed(it, "Anna"))

            tapRing("Anna")
            waitForText("Close")
            // The name appears twice while the viewer is open: the ring label and the name shown
            // in the viewer.
            assertEquals(2, rule.onAllNodesWithText("Anna").fetchSemanticsNodes().size)
            // An unseen bundle opens at its first item, which is recorded as seen.
            awaitSeen(token, ids["Anna"]!!, a[0])
            val start = System.currentTimeMillis()
            awaitSeen(token, ids["Anna"]!!, a[1])
            // The second item is reached with no input, and that must take at least 6 s after the
            // first was recorded.
            assertTrue(System.currentTimeMillis() - start >= 6_000)
            // Swipe left goes forward and swipe right goes back; a tap at 10% of the width goes
            // back and one at 60% goes forward, each step recorded in the seen map.
            viewer.performTouchInput { swipeLeft() }
            awaitSeen(token, ids["Anna"]!!, a[2])
            viewer.performTouchInput { swipeRight() }
            awaitSeen(token, ids["Anna"]!!, a[1])
            viewer.performTouchInput { click(Offset(width * 0.1f, height * 0.5f)) }
            awaitSeen(token, ids["Anna"]!!, a[0])
            viewer.performTouchInput { click(Offset(width * 0.6f, height * 0.5f)) }
            awaitSeen(token, ids["Anna"]!!, a[1])
            // A downward drag from 30% to 80% of the height dismisses the viewer.
            viewer.performTouchInput { swipeDown(height * 0.3f, height * 0.8f) }
            waitForTextGone("Close")

            tapRing("Bob")
            waitForText("Close")
            assertEquals(2, rule.onAllNodesWithText("Bob").fetchSemanticsNodes().size)
            awaitSeen(token, ids["Bob"]!!, b0)
            rule.onNodeWithText("Close").performClick()
            waitForTextGone("Close")
            // Bob's only story is now seen, so his ring turns grey; the wait covers the redraw.
            rule.waitUntil(WAIT) { !ringed(it, "Bob") }
            // Anna stopped at a[1], before her last item, so her ring stays coloured.
            assertTrue(ringed(it, "Anna"))
        }
        restartApp()
        launch("https://gallery.example/event?event=$token").use {
            waitForText("Anna")
            // The seen map is read back after the restart: Bob stays grey while Anna and Mia stay
            // coloured.
            assertTrue(!ringed(it, "Bob") && ringed(it, "Anna") && ringed(it, "Mia"))
            tapRing("Anna")
            // The viewer resumes one past the seen item, a[1], so it opens at a[2].
            awaitSeen(token, ids["Anna"]!!, a[2])
            // Tapping the centre of the last item closes the viewer, and Anna's bundle becomes
            // fully seen.
            viewer.performTouchInput { click(center) }
            waitForTextGone("Close")
            rule.waitUntil(WAIT) { !ringed(it, "Anna") }
        }
    }

    /** Narrower than AppTest's 411dp: a text field in a dialog wider than 320dp never idles (robolectric#8460). */
    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun addStory_nameGateThenPickedImageUploadedAsJpeg_refusedShowsError() {
        val token = newEvent()
        // Bob's story gives the row a ring to compare the new story's position against.
        Guest("Bob", token).postStory()
        // The picker result points at this file; its content is written only after the name step.
        val file = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "pick.png")
        launch("https://gallery.example/event?event=$token").use { scenario ->
            fun pick() {
                rule.onNodeWithText("Pick a photo").performClick()
                scenario.onActivity {
                    // Robolectric records the started picker intent; answering it with RESULT_OK
                    // and the file URI completes the pick without any UI.
                    val started = shadowOf(it).nextStartedActivityForResult
                    assertEquals("android.provider.action.PICK_IMAGES", started.intent.action)
                    shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                }
            }
            waitForText("Bob")
            rule.onNodeWithText("Your story").performClick()
            waitForText("Continue")
            // Continue stays disabled for one letter and enables at two: "A" plus "da" gives
            // "Ada".
            rule.onNodeWithText("Continue").assertIsNotEnabled()
            rule.onNode(hasSetTextAction()).performTextInput("A")
            rule.onNodeWithText("Continue").assertIsNotEnabled()
            rule.onNode(hasSetTextAction()).performTextInput("da")
            rule.onNodeWithText("Continue").assertIsEnabled().performClick()
            waitForText("Add to your story")

            // A PNG is picked, while the stored bytes are checked for the JPEG start marker 0xFF
            // 0xD8, so the upload must convert it.
            val bitmap = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            pick()
            waitForTextGone("Add to your story")
            waitForText("Ada")
            // The guest's own new story sits left of Bob's.
            assertTrue(label("Ada").left < label("Bob").left)
            val url = sessions(token)["Ada"]!!["items"]!!.jsonArray[0].jsonObject["url"]!!.jsonPrimitive.content
            val stored = http.newCall(Request.Builder().url(url).build()).execute().use { it.body.bytes() }
            assertEquals(listOf(0xFF, 0xD8), stored.take(2).map { it.toInt() and 0xFF })

            // Re-adds the event token with a window that ended 60 s ago, so the next upload is
            // refused.
            server.addEvent(StubEvent(token, "Party", Instant.now().minusSeconds(7200), Instant.now().minusSeconds(60)))
            rule.onNodeWithText("Your story").performClick()
            waitForText("Add to your story")
            pick()
            // Either error text is accepted.
            rule.waitUntil(WAIT) {
                listOf("The gallery is not open", "The story could not be uploaded")
                    .any { rule.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() }
            }
            // The add-story sheet stays open after the failure.
            rule.onNodeWithText("Add to your story").assertExists()
        }
    }

    private fun bundle(session: String, vararg times: String) =
        StoryBundleDto(session, session, times.map { StoryBundleItemDto("$session$it", "u", "t", it, "e") })

    @Test
    fun seenStore_unseenAndResumeRules() {
        val b = bundle("s", "1", "2", "3")
        // An empty bundle is never unseen, and a missing or unknown seen id counts as unseen.
        // Seeing s2 still leaves the bundle unseen; only s3, its last item, marks it seen.
        assertFalse(StorySeenStore.isUnseen(bundle("e"), emptyMap()))
        assertTrue(StorySeenStore.isUnseen(b, emptyMap()))
        assertTrue(StorySeenStore.isUnseen(b, mapOf("s" to "gone")))
        assertTrue(StorySeenStore.isUnseen(b, mapOf("s" to "s2")))
        assertFalse(StorySeenStore.isUnseen(b, mapOf("s" to "s3")))
        // The resume index is one past the seen item (s1 → 1, s2 → 2). It goes back to 0 when that
        // item is the last (s3), when the id is missing or unknown, and for an empty bundle.
        assertEquals(0, StorySeenStore.resumeSlideIndex(bundle("e"), mapOf("e" to "x")))
        assertEquals(0, StorySeenStore.resumeSlideIndex(b, emptyMap()))
        assertEquals(0, StorySeenStore.resumeSlideIndex(b, mapOf("s" to "gone")))
        assertEquals(1, StorySeenStore.resumeSlideIndex(b, mapOf("s" to "s1")))
        assertEquals(2, StorySeenStore.resumeSlideIndex(b, mapOf("s" to "s2")))
        assertEquals(0, StorySeenStore.resumeSlideIndex(b, mapOf("s" to "s3")))
    }

    @Test
    fun storyOrder_ownFirstAndQueueFromStart() {
        val (x, me, y) = listOf(bundle("x", "1"), bundle("me", "1"), bundle("y", "1"))
        val all = listOf(x, me, y)
        // The own session moves to the front; with no own session the order is unchanged.
        assertEquals(listOf(me, x, y), StoryOrder.orderedBundles(all, "me"))
        assertEquals(all, StoryOrder.orderedBundles(all, null))
        // The queue runs from the tapped bundle through the ordered list: from x it is x, y,
        // without the own bundle, which was ordered first; from the own bundle it is the full
        // list; an unknown start gives an empty queue.
        assertEquals(listOf(x, y), StoryOrder.buildQueue(all, "me", "x"))
        assertEquals(listOf(me, x, y), StoryOrder.buildQueue(all, "me", "me"))
        assertEquals(emptyList<StoryBundleDto>(), StoryOrder.buildQueue(all, "me", "nobody"))
    }
}
