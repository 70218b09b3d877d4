/*
 * A stand-in replacement of the Evrania gallery server, for local runs and tests.
 *
 * The real server can't be had here, so this one is written from the app's own calls
 * (EvraniaApiClient, BunnyTusUploader, the upload and story flows, the models): the same
 * routes under <base>/api, the bodies the models decode, errors as {error, code}. Events come
 * from a data file (stubs/events.json) or from tests; everything guests send (profiles,
 * reactions, comments, stories, uploads and their bytes) is kept in memory while it runs.
 * Guests are told apart by the `guest_session` cookie it sets.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=app.evrania.stub.GalleryServerKt -Dexec.args="8080 stubs/events.json"
 * In-process: GalleryServer(events).start(), then point the app at baseUrl; stop() at the end.
 */
package app.evrania.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * One event. Its phase follows from the times and the clock: none without times, scheduled
 * before opensAt, lapsed from closesAt on, live otherwise. videoUpload is "r2" (videos go by a
 * presigned PUT) or "bunny" (videos go by TUS).
 */
data class StubEvent(
    val token: String,
    val title: String,
    val opensAt: Instant? = null,
    val closesAt: Instant? = null,
    val videoUpload: String = "r2",
) {
    fun phase(now: Instant = Instant.now()): String = when {
        opensAt == null && closesAt == null -> "none"
        opensAt != null && now < opensAt -> "scheduled"
        closesAt != null && now >= closesAt -> "lapsed"
        else -> "live"
    }
}

/** Reads a JSON array of {token, title, opensAt?, closesAt?, videoUpload?} (times in ISO-8601 or null). */
fun loadEvents(path: String): List<StubEvent> =
    Json.parseToJsonElement(File(path).readText()).jsonArray.map { element ->
        val o = element.jsonObject
        StubEvent(
            token = o.need("token"),
            title = o.text("title").orEmpty(),
            opensAt = o.text("opensAt")?.let(Instant::parse),
            closesAt = o.text("closesAt")?.let(Instant::parse),
            videoUpload = o.text("videoUpload") ?: "r2",
        )
    }

/** args: [port (8080)] [data file (stubs/events.json)]; binds 127.0.0.1 and runs until killed. */
fun main(args: Array<String>) {
    val events = loadEvents(args.getOrElse(1) { "stubs/events.json" })
    val server = GalleryServer(events, port = args.getOrNull(0)?.toInt() ?: 8080).start()
    println("Gallery stand-in serving ${events.size} events at ${server.baseUrl}")
    CountDownLatch(1).await()
}

/** The server: binds at construction (port 0 picks a free one), serves after start(). */
class GalleryServer(
    events: List<StubEvent> = emptyList(),
    port: Int = 0,
    host: String = "127.0.0.1",
    commentPageSize: Int = 20,
) {
    private val http = HttpServer.create(InetSocketAddress(host, port), 0)
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "gallery-stub").apply { isDaemon = true } }
    val baseUrl: String = "http://$host:${http.address.port}"
    private val gallery = Gallery(baseUrl, commentPageSize).apply { events.forEach { this.events[it.token] = it } }

    /** Adds an event, or replaces the one with the same token. */
    fun addEvent(event: StubEvent) {
        synchronized(gallery) { gallery.events[event.token] = event }
    }

    fun start(): GalleryServer {
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readAllBytes()
            val cookie = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
                .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
            val reply = synchronized(gallery) {
                val sid = cookie?.takeIf { it in gallery.sessions } ?: UUID.randomUUID().toString().also {
                    gallery.sessions += it
                    ex.responseHeaders.add("Set-Cookie", "$COOKIE=$it; Path=/; Max-Age=31536000; HttpOnly")
                }
                val call = Call(ex, body, sid)
                try {
                    gallery.route(call)
                } catch (e: ApiError) {
                    jsonReply("error" to e.message, "code" to e.code, status = e.status)
                } catch (e: Exception) {
                    jsonReply("error" to (e.message ?: e.toString()), "code" to "bad_request", status = 400)
                }
            }
            reply.type?.let { ex.responseHeaders.set("Content-Type", it) }
            reply.headers.forEach { (name, value) -> ex.responseHeaders.set(name, value) }
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.write(reply.body)
        } finally {
            ex.close()
        }
    }

    private companion object {
        const val COOKIE = "guest_session"
    }
}

/** One request as the routes see it; sid is the guest's session id from the cookie. */
internal class Call(private val ex: HttpExchange, val body: ByteArray, val sid: String) {
    val method: String = ex.requestMethod
    val path: List<String> = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map(::decode)
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
    val json: JsonObject by lazy {
        if (body.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject }
            .getOrElse { fail(400, "invalid_json", "The body is not a JSON object") }
    }

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
}

internal class ApiError(val status: Int, val code: String, message: String) : Exception(message)

internal fun fail(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)

internal class Reply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val type: String? = null,
    val headers: Map<String, String> = emptyMap(),
)

internal fun jsonReply(vararg fields: Pair<String, Any?>, status: Int = 200) =
    Reply(status, obj(*fields).toString().toByteArray(), "application/json; charset=utf-8")

/** A JSON object of the given fields; null values are left out (pass JsonNull for an explicit null). */
internal fun obj(vararg fields: Pair<String, Any?>): JsonObject =
    JsonObject(fields.filter { it.second != null }.associate { it.first to toJson(it.second) })

private fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map(::toJson))
    else -> error("Not JSON: $v")
}

/** A string field, or null when absent, null or not a string. */
internal fun JsonObject.text(name: String): String? = (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/** A non-blank string field, trimmed; 400 otherwise. */
internal fun JsonObject.need(name: String): String =
    text(name)?.trim()?.ifEmpty { null } ?: fail(400, "missing_field", "$name is required")

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC)

/** Fixed-width UTC ISO-8601 with milliseconds, so the strings also sort in time order. */
internal fun iso(t: Instant): String = ISO.format(t)
