/*
 * Compose tests of the photo viewer: paging, double-tap zoom that blocks paging, video playback in
 * a Media3 PlayerView, close by swipe-down, and the "Your name" dialog opened from the viewer.
 * ViewerAppTest opens an event and taps its first grid tile. ViewerTest seeds media through Guest
 * calls, then checks the page counter, the PlayerView's current item and the name the server
 * returns.
 */
package app.evrania.android

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import app.evrania.android.core.ServiceLocator
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** Base of the viewer and comments tests: opens an event and a photo of its grid. */
// Robolectric freezes a dialog window holding a text field on screens wider than 320dp (robolectric#8460).
@Config(qualifiers = "w320dp-h891dp")
abstract class ViewerAppTest : AppTest() {
    fun open(token: String) = launch("https://gallery.example/event?event=$token")

    /** Opens the event and its first grid tile (tiles have no text) in the viewer. */
    fun openViewer(token: String): ActivityScenario<MainActivity> {
        // Grid tiles are found as clickable nodes with neither text nor a content description.
        val tile = hasClickAction() and SemanticsMatcher("unlabelled") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }
        return open(token).also {
            // Waits until the grid has loaded at least one tile before tapping the first.
            rule.waitUntil(WAIT) { rule.onAllNodes(tile).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodes(tile)[0].performClick()
        }
    }
}

/** Jobs 9 and 10: the photo viewer, and "Your name" from its profile button. */
class ViewerTest : ViewerAppTest() {
    /**
     * The horizontally scrollable node taller than 300 px, which tells the pager apart from
     * shorter horizontal scrollers.
     */
    private val pager get() = rule.onNode(SemanticsMatcher("viewer pager") {
        SemanticsProperties.HorizontalScrollAxisRange in it.config && it.size.height > 300
    })

    /**
     * A photo counts as loaded once no indeterminate progress indicator remains anywhere.
     */
    private fun awaitPhoto() = rule.waitUntil(WAIT) {
        rule.onAllNodes(SemanticsMatcher("spinner") {
            it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate
        }).fetchSemanticsNodes().isEmpty()
    }

    private fun Guest.postVideo(token: String): String {
        // Posts a 64-byte video through the raw API: create returns the upload URL, the bytes are
        // sent by PUT, then the upload is confirmed and published under the uploader name "x".
        val created = call("POST", "media", """{"eventToken":"$token","contentType":"video/mp4","sizeBytes":64,"kind":"video"}""")
        val id = created["mediaId"]!!.jsonPrimitive.content
        val put = Request.Builder().url(created["uploadUrl"]!!.jsonPrimitive.content)
            .put(ByteArray(64).toRequestBody("video/mp4".toMediaType())).build()
        OkHttpClient().newCall(put).execute().close()
        call("POST", "media/$id/confirm", "{}")
        call("POST", "guest/publish-photos", """{"eventToken":"$token","entries":[{"manifestPhotoId":"$id","uploaderDisplayName":"x","fileSizeBytes":64}]}""")
        return id
    }

    private fun playerUri(scenario: ActivityScenario<MainActivity>): String? {
        // Depth-first search of the view tree for the first PlayerView.
        fun find(v: View): PlayerView? =
            v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var uri: String? = null
        // The URI of the player's current item, or null while there is no PlayerView, player or
        // item.
        scenario.onActivity { uri = find(it.window.decorView)?.player?.currentMediaItem?.localConfiguration?.uri?.toString() }
        return uri
    }

    @Test
    fun viewerPagesZoomsPlaysVideoAndClosesBySwipeDown() {
        val token = newEvent()
        val ann = Guest("Ann", token)
        val video = ann.postVideo(token)
        // The video is posted before the photos and ends up as the third page.
        repeat(2) { ann.postPhoto() }
        openViewer(token).use { scenario ->
            waitForText("1 / 3")
            pager.performTouchInput { swipeLeft() }
            waitForText("2 / 3")
            awaitPhoto() // zoom needs the loaded photo
            // A double tap zooms, and while zoomed a swipe left keeps the page; a second double
            // tap unzooms, so the next swipe pages again.
            pager.performTouchInput { doubleClick() }
            pager.performTouchInput { swipeLeft() }
            rule.onNodeWithText("2 / 3").assertExists() // zoomed: no paging
            pager.performTouchInput { doubleClick() }
            pager.performTouchInput { swipeLeft() }
            waitForText("3 / 3")
            rule.waitUntil(WAIT) { playerUri(scenario) != null }
            // The player loads the file straight from the server's files URL for the video id.
            assertEquals("${server.baseUrl}/files/$video", playerUri(scenario))
            // 100 px of drag stays under the threshold (~176 dp); the whole height goes past it.
            pager.performTouchInput { swipeDown(startY = centerY, endY = centerY + 100f) }
            rule.onNodeWithText("3 / 3").assertExists()
            pager.performTouchInput { swipeDown() }
            waitForTextGone("3 / 3")
        }
    }

    private fun serverName(token: String) =
        runBlocking { ServiceLocator.apiClient.bootstrapAllChunks(token, listOf("none")) }.first?.displayName

    @Test
    fun yourNameIsSentAndShownWhenReopened_blankKeepsIt() {
        val token = newEvent()
        Guest("Ann", token).postPhoto()
        openViewer(token).use {
            waitForText("1 / 1")
            rule.onNodeWithContentDescription("Your name").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("Maria")
            rule.onNodeWithText("Done").performClick()
            waitForTextGone("Done") // the dialog closes once the app has the server's answer
            assertEquals("Maria", serverName(token))
            rule.onNodeWithContentDescription("Your name").performClick()
            // The field must come back filled with the saved name, which is then replaced with
            // spaces only.
            rule.onNode(hasSetTextAction()).assert(hasText("Maria")).performTextReplacement("  ")
            rule.onNodeWithText("Done").performClick()
            rule.onNodeWithContentDescription("Your name").performClick()
            // After a blank entry both the dialog and the server still hold the old name, so blank
            // input is ignored.
            rule.onNode(hasSetTextAction()).assert(hasText("Maria"))
            assertEquals("Maria", serverName(token))
        }
    }
}
