/*
 * Tests the guest upload flow: picking several files through the system photo picker, the name
 * check, per-item progress and retry, the close confirmations, the plain-PUT and chunked tus
 * transfer paths, and image downscaling. Picked files come from a Robolectric content provider and
 * from shadow input-stream suppliers that read the shared files map. The hold latch can stall
 * those reads to keep an upload in flight. Results are checked against the test server's media
 * list and stored bytes, and against the GalleryViewModel the activity keeps for the event token.
 */
package app.evrania.android

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import app.evrania.android.core.ServiceLocator
import app.evrania.android.features.gallery.GalleryViewModel
import app.evrania.android.features.upload.BunnyTusUploader
import app.evrania.android.features.upload.ImagePreparation
import app.evrania.android.models.CreateUploadRequest
import app.evrania.android.models.CreateUploadResult
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class UploadTest : AppTest() {
    /** The files the picker hands back: content://picked/<name>, typed by their extension; their bytes come from [files]. */
    class Picked : ContentProvider() {
        override fun onCreate() = true
        /**
         * Maps the name's extension through TYPES; an unknown extension gives null.
         */
        override fun getType(uri: Uri) = TYPES[uri.lastPathSegment!!.substringAfter('.')]
        /**
         * Returns only DISPLAY_NAME, filled with the last path segment, whatever projection is
         * asked for.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Writes are not supported: insert returns null, and update and delete change nothing and
         * return 0.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    companion object {
        val TYPES = mapOf("jpg" to "image/jpeg", "png" to "image/png", "mp4" to "video/mp4")
        /**
         * Shared by the provider, the stream suppliers and the tests; it is cleared and refilled
         * before each test, so replacements made by one test do not carry over.
         */
        val files = mutableMapOf<String, ByteArray>()
        /**
         * Volatile because stream suppliers read it on upload threads while the test thread swaps
         * it and counts it down; a count of 0 lets reads pass at once.
         */
        @Volatile var hold = CountDownLatch(0)
        /**
         * The fixed seed keeps these 2500 bytes the same on every run, so they can be compared
         * byte for byte after upload.
         */
        val video = Random(7).nextBytes(2500)
        val http = OkHttpClient()

        /**
         * A blank PNG of the given size; Bitmap.compress ignores the quality value for PNG.
         */
        fun png(width: Int, height: Int): ByteArray = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            .let { b -> ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray() }

        /**
         * Downloads with a cookie-less client and returns the whole body.
         */
        fun bytesAt(url: String): ByteArray = http.newCall(Request.Builder().url(url).build()).execute().use { it.body.bytes() }
    }

    @Before
    fun files() {
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        hold = CountDownLatch(0)
        files.clear()
        // a.png is 40x30, b.jpg is the output of jpeg(Color.BLUE), and clip.mp4 is the random
        // video bytes.
        files += mapOf("a.png" to png(40, 30), "b.jpg" to jpeg(Color.BLUE), "clip.mp4" to video)
    }

    private fun openUpload(token: String): ActivityScenario<MainActivity> =
        launch("https://gallery.example/event?event=$token").also {
            waitForText("Upload photos")
            rule.onNodeWithText("Upload photos").performClick()
            waitForText("Pick photos and videos")
        }

    /** Opens the system picker from the empty queue and answers it with [names]. */
    private fun ActivityScenario<MainActivity>.pick(vararg names: String) {
        rule.onNodeWithText("Pick photos and videos").performClick()
        rule.waitForIdle()
        onActivity { activity ->
            val sent = shadowOf(activity).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_PICK_IMAGES, sent.intent.action)
            val uris = names.map { Uri.parse("content://picked/$it") }
            // Each supplier first waits up to 10 s on hold, then reads the current files entry, so
            // a test can change the bytes between the pick and an upload or retry.
            uris.forEach { u -> shadowOf(activity.contentResolver).registerInputStreamSupplier(u) { hold.await(10, TimeUnit.SECONDS); files.getValue(u.lastPathSegment!!).inputStream() } }
            // Several picks come back as ClipData: the first URI creates the clip and the rest are
            // added as items.
            val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
        // The last name appearing means the whole list reached the queue.
        waitForText(names.last())
    }

    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())

    /**
     * onNode requires a single match: the dialog's one clickable node with neither text nor
     * editable text.
     */
    private fun closeIcon() = rule.onNode(hasClickAction() and hasAnyAncestor(isDialog()) and SemanticsMatcher("no text") {
        SemanticsProperties.Text !in it.config && SemanticsProperties.EditableText !in it.config
    })

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** The event's gallery on the server, newest first: (id, kind, contentType). */
    private fun served(token: String) = Guest(null, token).call("GET", "media?eventToken=$token")["media"]!!.jsonArray
        .map { it.jsonObject }.map { o -> listOf("id", "kind", "contentType").map { o[it]!!.jsonPrimitive.content } }

    private fun appMedia(scenario: ActivityScenario<MainActivity>, token: String): List<String> {
        var ids = listOf<String>()
        // Fetches the GalleryViewModel the activity already holds under the event token, so the
        // ids match what the screen lists.
        scenario.onActivity { ids = ViewModelProvider(it)[token, GalleryViewModel::class.java].media.map { m -> m.id } }
        return ids
    }

    @Test
    fun picksPhotosAndVideo_uploadsEachByPut_newestOnTop() {
        val token = newEvent()
        openUpload(token).use { scenario ->
            scenario.pick("a.png", "b.jpg", "clip.mp4")
            rule.onNodeWithText("Your name").performTextInput("Maria")
            button("Upload").performClick()
            // Done appearing marks the end of the whole batch.
            rule.waitUntil(WAIT) { count("Uploaded") == 3 && count("Done") > 0 }
            val media = served(token)
            // The video, picked last, is on top; both images come back as image/jpeg, so the PNG
            // was converted.
            assertEquals(listOf("video" to "video/mp4", "image" to "image/jpeg", "image" to "image/jpeg"), media.map { it[1] to it[2] })
            // Each image file starts with the JPEG marker 0xFF 0xD8.
            media.drop(1).forEach { val b = bytesAt("${server.baseUrl}/files/${it[0]}"); assertTrue(b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()) }
            // The video is stored byte for byte unchanged.
            assertArrayEquals(video, bytesAt("${server.baseUrl}/files/${media[0][0]}"))
            // The app's gallery list holds the new items in the server's order, with no refresh
            // done by the test.
            assertEquals(media.map { it[0] }, appMedia(scenario, token))
        }
    }

    @Test
    fun nameRequired_thenFailedVideoByTusRetriesAlone() {
        // This event sends videos through the tus path.
        val token = newEvent(videoUpload = "bunny")
        // An empty clip makes only the video fail, with the sizeBytes message checked below, while
        // the image still uploads.
        files["clip.mp4"] = ByteArray(0)
        openUpload(token).use { scenario ->
            scenario.pick("b.jpg", "clip.mp4")
            // A one-letter name is refused with the two-character message, and nothing is
            // uploaded.
            rule.onNodeWithText("Your name").performTextInput("M")
            button("Upload").performClick()
            waitForText("Enter your name (at least 2 characters) before uploading.")
            button("Done").performClick()
            rule.onNodeWithText("Your name").performTextReplacement("Maria")
            button("Upload").performClick()
            waitForText("Failed — sizeBytes must be positive")
            rule.onNodeWithText("Some items failed to upload.").assertExists()
            // Only the image got through in the second pass.
            assertEquals(1, count("Uploaded"))
            // The supplier reads files when the stream is opened, so restoring the bytes before
            // Retry makes the retry send the real video.
            files["clip.mp4"] = video
            button("Retry").performClick()
            // A count of 2 rather than 3 shows that only the failed item was sent again.
            rule.waitUntil(WAIT) { count("Uploaded") == 2 && count("Done") > 0 }
            val media = served(token)
            assertEquals(listOf("video", "image"), media.map { it[1] })
            assertArrayEquals(video, bytesAt("${server.baseUrl}/files/${media[0][0]}"))
            assertEquals(media.map { it[0] }, appMedia(scenario, token))
        }
    }

    @Test
    fun closingAsksToDiscardQueueAndToLeaveUpload_bothDeclinable() {
        openUpload(newEvent()).use { scenario ->
            scenario.pick("b.jpg")
            closeIcon().performClick()
            waitForText("Discard selection?")
            // Picks Keep from the pair of buttons, so the queue survives.
            rule.onNode(hasText("Keep") and hasAnySibling(hasText("Discard"))).performClick()
            waitForTextGone("Discard selection?")
            rule.onNodeWithText("Your name").performTextInput("Maria")
            // A closed latch blocks the stream supplier, keeping the upload at "Uploading 1 of 1…"
            // while closing is tried.
            hold = CountDownLatch(1)
            button("Upload").performClick()
            waitForText("Uploading 1 of 1…")
            closeIcon().performClick()
            waitForText("Leave while uploading?")
            button("Stay").performClick()
            waitForTextGone("Leave while uploading?")
            // Releasing the latch lets the upload finish, showing that Stay did not cancel it.
            hold.countDown()
            rule.waitUntil(WAIT) { count("Uploaded") == 1 && count("Done") > 0 }
        }
    }

    @Test
    fun tusSendsChunksAtServerOffsets_andLargeImagesAreScaledDown() {
        val token = newEvent(videoUpload = "bunny")
        // The cast to CreateUploadResult.Bunny expects this event's tus setting; any other result
        // type throws ClassCastException.
        val init = runBlocking {
            ServiceLocator.apiClient.createGuestUpload(CreateUploadRequest(token, "video/mp4", video.size, "video"))
        } as CreateUploadResult.Bunny
        val file = File.createTempFile("clip", ".mp4").apply { writeBytes(video) }
        // A chunkSize of 1000 splits the 2500 bytes into 1000, 1000 and 500; the progress callback
        // does nothing, and the stored file must equal the original.
        runBlocking { BunnyTusUploader().upload(file, "video/mp4", init.tusEndpoint, init.tus, chunkSize = 1000) {} }
        assertArrayEquals(video, bytesAt("${server.baseUrl}/files/${init.mediaId}"))

        // 4096x1024 comes back as 2048x512: both sides are halved, keeping the 4:1 ratio.
        val (jpeg, _) = ImagePreparation.prepareImageForUpload(png(4096, 1024))
        val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(listOf(2048, 512), listOf(decoded.width, decoded.height))
        // Video bytes do not decode as an image, so preparation throws with this message.
        assertEquals("Could not read this image.", runCatching { ImagePreparation.prepareImageForUpload(video) }.exceptionOrNull()?.message)
    }
}
