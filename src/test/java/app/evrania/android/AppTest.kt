package app.evrania.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.Preferences
import app.evrania.android.core.ServiceLocator
import app.evrania.stub.GalleryServer
import app.evrania.stub.StubEvent
import app.evrania.stub.loadEvents
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** How long a test waits for the app: long, as the first sheet or player in a JVM can take seconds on a busy machine. */
const val WAIT = 30_000L

/** The stand-in server, one per test JVM, that AppConfig.apiBaseURL points at. */
object TestServer {
    val server: GalleryServer by lazy {
        GalleryServer(loadEvents("stubs/events.json")).start()
            .also { System.setProperty("evrania.apiBaseUrl", it.baseUrl) }
    }
}

/** Base of the job tests: starts the app as Android does, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()

    val server: GalleryServer get() = TestServer.server

    fun launch(link: String? = null): ActivityScenario<MainActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (link != null) {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(link)
        }
        return ActivityScenario.launch(intent)
    }

    fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(WAIT) {
            rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }

    fun waitForTextGone(text: String) =
        rule.waitUntil(WAIT) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Starts the app again as a new process would: the old DataStore first lets go of its file. */
    fun restartApp() {
        @Suppress("UNCHECKED_CAST")
        (Class.forName("androidx.datastore.core.FileStorage")
            .getMethod("access\$getActiveFiles\$cp").invoke(null) as MutableSet<String>).clear()
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
    }

    /** Waits until the app's DataStore holds what [stored] looks for (its writes are not awaited). */
    fun awaitStored(stored: (Preferences) -> Boolean) =
        rule.waitUntil(WAIT) { runBlocking { stored(ServiceLocator.dataStore.data.first()) } }

    /** A new event open now (or at [opensAt]), under a token of its own. */
    fun newEvent(
        title: String = "Party",
        opensAt: Instant? = Instant.now().minus(Duration.ofHours(1)),
        closesAt: Instant? = Instant.now().plus(Duration.ofDays(1)),
        videoUpload: String = "r2",
    ): String {
        val token = "t" + UUID.randomUUID().toString().take(8)
        server.addEvent(StubEvent(token, title, opensAt, closesAt, videoUpload))
        return token
    }

    /** Another guest, with a cookie jar of its own, talking to the server directly. */
    inner class Guest(name: String?, private val token: String) {
        private val cookies = mutableListOf<Cookie>()
        private val http = OkHttpClient.Builder().cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { this@Guest.cookies += cookies }
            override fun loadForRequest(url: HttpUrl) = cookies.toList()
        }).build()

        init {
            if (name != null) call("POST", "social/profile", """{"eventToken":"$token","displayName":"$name"}""")
        }

        fun call(method: String, path: String, body: String? = null): JsonObject {
            val request = Request.Builder().url("${server.baseUrl}/api/$path")
                .method(method, body?.toRequestBody("application/json".toMediaType())).build()
            http.newCall(request).execute().use { return Json.parseToJsonElement(it.body.string()).jsonObject }
        }

        /** Uploads a photo as the app does (create, PUT, confirm, publish); returns its media id. */
        fun postPhoto(color: Int = Color.RED): String {
            val bytes = jpeg(color)
            val created = call("POST", "media", """{"eventToken":"$token","contentType":"image/jpeg","sizeBytes":${bytes.size},"kind":"image"}""")
            val id = created["mediaId"]!!.jsonPrimitive.content
            val put = Request.Builder().url(created["uploadUrl"]!!.jsonPrimitive.content)
                .put(bytes.toRequestBody("image/jpeg".toMediaType())).build()
            http.newCall(put).execute().close()
            call("POST", "media/$id/confirm", "{}")
            call("POST", "guest/publish-photos", """{"eventToken":"$token","entries":[{"manifestPhotoId":"$id","uploaderDisplayName":"x","fileSizeBytes":${bytes.size}}]}""")
            return id
        }

        /** Posts a story under the guest's name as the app does (create, PUT with its headers, confirm). */
        fun postStory(): String {
            val bytes = jpeg(Color.GREEN)
            val created = call("POST", "stories", """{"eventToken":"$token","contentType":"image/jpeg","sizeBytes":${bytes.size}}""")
            val put = Request.Builder().url(created["uploadUrl"]!!.jsonPrimitive.content).put(bytes.toRequestBody())
            created["headers"]!!.jsonObject.forEach { (k, v) -> put.header(k, v.jsonPrimitive.content) }
            http.newCall(put.build()).execute().close()
            val id = created["storyId"]!!.jsonPrimitive.content
            call("POST", "stories/$id/confirm", """{"eventToken":"$token"}""")
            return id
        }
    }

    /**
     * Native graphics sets up its JNI constants on first use, racily: two threads at once (Coil decoding
     * thumbnails in parallel) abort the JVM ("Class not found: java/nio/FloatBuffer"). Using them once
     * here, on the test thread, sets them up before any such race.
     */
    @Before
    fun setUpNativeGraphics() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.server
        }

        fun jpeg(color: Int, width: Int = 40, height: Int = 30): ByteArray {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).drawColor(color)
            return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        }
    }
}
