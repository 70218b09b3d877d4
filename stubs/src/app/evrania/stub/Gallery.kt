/*
 * Keeps an event gallery server's state in memory and answers its HTTP calls. route sends paths
 * outside "api" to the upload and file handlers. It maps api paths to one handler each, with the
 * id after media, comments or stories replaced by "*". An upload must be created, its bytes sent
 * by presigned PUT or TUS, then confirmed (and, for media, published) before listMedia shows it.
 * Stories are listed once confirmed, for 24 hours. One seq counter numbers both publishes and
 * comments, so it orders the media list and is the comments' cursor. Each failed check ends the
 * call through fail with a status and an error code.
 */
package app.evrania.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.UUID

/** An upload (kind "image", "video" or "story") and, once they are all there, its bytes. */
internal class Item(
    val id: String,
    val event: String,
    val owner: String,
    val kind: String,
    val contentType: String,
    val declaredSize: Int?,
    val createdAt: Instant,
    val tus: Boolean,
) {
    val urlExpiresAt: Instant = createdAt + Duration.ofMinutes(15)
    var bytes: ByteArray? = null
    var tusLength = 0L
    val tusData = ByteArrayOutputStream()
    var confirmed = false
    /** Publish order; 0 while unpublished (unlisted). */
    var published = 0L
    /** For stories: the name the bundle shows. */
    var displayName = ""
    /** Reaction type -> guest sessions. */
    val reactions = mutableMapOf<String, MutableSet<String>>()
}

internal class Comment(val id: String, val seq: Long, val mediaId: String, val owner: String, var body: String, val createdAt: Instant) {
    val likes = mutableSetOf<String>()
}

/** The server's state and routes; GalleryServer calls route() under a lock on this object. */
internal class Gallery(private val base: String, private val pageSize: Int) {
    val events = mutableMapOf<String, StubEvent>()
    val sessions = mutableSetOf<String>()
    private val items = linkedMapOf<String, Item>()
    private val comments = mutableListOf<Comment>()
    /** "token session" -> display name ("" when created without one). */
    private val profiles = mutableMapOf<String, String>()
    private val secret = UUID.randomUUID().toString()
    private var seq = 0L

    fun route(c: Call): Reply {
        val p = c.path
        if (p.firstOrNull() != "api") return when {
            c.method == "PUT" && p.size == 2 && p[0] == "upload" -> putUpload(c, p[1])
            c.method == "POST" && p == listOf("tus") -> tusCreate(c)
            c.method == "PATCH" && p.size == 2 && p[0] == "tus" -> tusPatch(c, p[1])
            c.method == "GET" && p.size == 2 && p[0] == "files" -> file(c, p[1])
            else -> fail(404, "not_found", "No such route")
        }
        val a = p.drop(1)
        val id = a.getOrElse(1) { "" }
        val shape = a.mapIndexed { i, s -> if (i == 1 && a[0] in ID_ROUTES) "*" else s }.joinToString("/")
        return when ("${c.method} $shape") {
            "GET guest/event-window" -> window(c)
            "GET media" -> listMedia(c)
            "POST media" -> createMedia(c)
            "POST media/*/confirm" -> confirmMedia(c, id)
            "POST guest/publish-photos" -> publish(c)
            "POST social/bootstrap" -> bootstrap(c)
            "POST social/profile" -> profile(c)
            "POST media/*/reactions" -> react(c, id)
            "GET media/*/comments" -> listComments(c, id)
            "POST media/*/comments" -> postComment(c, id)
            "POST comments/*/like" -> likeComment(c, id)
            "PATCH comments/*" -> editComment(c, id)
            "DELETE comments/*" -> deleteComment(c, id)
            "GET stories" -> listStories(c)
            "POST stories" -> createStory(c)
            "POST stories/*/confirm" -> confirmStory(c, id)
            else -> fail(404, "not_found", "No such route")
        }
    }

    // -- Events and guests --

    /** The call's event (eventToken from the query or the body); 403 guest_window_closed unless live. */
    private fun event(c: Call, token: String? = c.query["eventToken"] ?: c.json.text("eventToken"), live: Boolean = true): StubEvent {
        val t = token?.trim()?.ifEmpty { null } ?: fail(400, "missing_field", "eventToken is required")
        val e = events[t] ?: fail(404, "event_not_found", "Event not found")
        if (live && e.phase() != "live") fail(403, "guest_window_closed", "The event's gallery is not open")
        return e
    }

    private fun window(c: Call): Reply {
        val e = event(c, live = false)
        return jsonReply(
            "phase" to e.phase(), "opensAt" to e.opensAt?.let(::iso), "closesAt" to e.closesAt?.let(::iso),
            "eventTitle" to e.title, "timezone" to "Europe/Athens",
        )
    }

    private fun nameOf(e: StubEvent, sid: String): String? = profiles["${e.token} $sid"]

    private fun profileOf(e: StubEvent, sid: String) = nameOf(e, sid)?.let { obj("displayName" to it) }

    private fun requireName(e: StubEvent, sid: String): String =
        nameOf(e, sid)?.ifBlank { null } ?: fail(401, "display_name_required", "Set your display name first")

    /** A displayName sets the name (2+ characters); without one, a missing profile is created unnamed. */
    private fun profile(c: Call): Reply {
        val e = event(c)
        val key = "${e.token} ${c.sid}"
        if (c.json["displayName"].let { it == null || it is JsonNull }) profiles.getOrPut(key) { "" }
        else profiles[key] = c.json.text("displayName")?.trim()?.takeIf { it.length >= 2 }
            ?: fail(400, "invalid_display_name", "The display name needs at least 2 characters")
        return jsonReply("ok" to true, "profile" to profileOf(e, c.sid))
    }

    // -- Media: create, upload (PUT or TUS), confirm, publish, list, serve --

    private fun newItem(c: Call, e: StubEvent, kind: String, contentType: String, tus: Boolean = false): Item {
        val size = c.json["sizeBytes"]?.jsonPrimitive?.intOrNull
        if (size != null && size <= 0) fail(400, "invalid_size", "sizeBytes must be positive")
        return Item(UUID.randomUUID().toString(), e.token, c.sid, kind, contentType, size, Instant.now(), tus)
            .also { items[it.id] = it }
    }

    private fun media(e: StubEvent, id: String): Item =
        items[id]?.takeIf { it.event == e.token && it.kind != "story" } ?: fail(404, "media_not_found", "Media not found")

    private fun entry(m: Item) = obj(
        "id" to m.id, "url" to "$base/files/${m.id}", "thumbUrl" to "$base/files/${m.id}".takeIf { m.kind == "image" },
        "kind" to m.kind, "contentType" to m.contentType, "sizeBytes" to m.bytes?.size, "createdAt" to iso(m.createdAt),
        "name" to "${m.id}.${m.contentType.substringAfter('/')}",
    )

    private fun listMedia(c: Call): Reply {
        val e = event(c)
        val listed = items.values.filter { it.event == e.token && it.published > 0 }.sortedByDescending { it.published }
        return jsonReply("media" to listed.map(::entry), "eventTitle" to e.title)
    }

    private fun createMedia(c: Call): Reply {
        val e = event(c)
        val kind = c.json.need("kind").takeIf { it == "image" || it == "video" } ?: fail(400, "invalid_kind", "kind must be image or video")
        val type = c.json.need("contentType")
        if (!type.startsWith("$kind/")) fail(400, "invalid_content_type", "contentType must be $kind/*")
        if (kind == "video" && e.videoUpload == "bunny") {
            val m = newItem(c, e, kind, type, tus = true)
            val expire = Instant.now().epochSecond + 3600
            return jsonReply(
                "mediaId" to m.id, "provider" to "bunny", "tusEndpoint" to "$base/tus",
                "tus" to obj("videoId" to m.id, "libraryId" to LIBRARY, "expirationTime" to expire, "signature" to sign(m.id, expire)),
            )
        }
        val m = newItem(c, e, kind, type)
        return jsonReply(
            "mediaId" to m.id, "provider" to "r2", "uploadUrl" to "$base/upload/${m.id}",
            "headers" to mapOf("Content-Type" to type), "expiresAt" to iso(m.urlExpiresAt),
        )
    }

    /** The presigned PUT of media and stories: honours the Content-Type and size it was created with. */
    private fun putUpload(c: Call, id: String): Reply {
        val m = items[id]?.takeIf { !it.tus } ?: fail(404, "upload_not_found", "No such upload")
        if (Instant.now() > m.urlExpiresAt) fail(403, "upload_expired", "The upload URL has expired")
        if (c.header("Content-Type")?.substringBefore(';')?.trim() != m.contentType) {
            fail(403, "content_type_mismatch", "Content-Type must be ${m.contentType}")
        }
        if (c.body.isEmpty() || (m.declaredSize != null && m.declaredSize != c.body.size)) {
            fail(400, "size_mismatch", "Expected ${m.declaredSize ?: "some"} bytes, got ${c.body.size}")
        }
        m.bytes = c.body
        return Reply(200)
    }

    /** A TUS upload, checked against the fields createMedia handed out (as BunnyTusUploader sends them). */
    private fun tusItem(c: Call, id: String?): Item {
        val m = items[id ?: c.header("VideoId")]?.takeIf { it.tus } ?: fail(404, "video_not_found", "No such video")
        val expire = c.header("AuthorizationExpire")?.toLongOrNull() ?: 0
        if (c.header("VideoId") != m.id || c.header("LibraryId") != LIBRARY || c.header("AuthorizationSignature") != sign(m.id, expire)) {
            fail(401, "tus_unauthorized", "Bad TUS authorization")
        }
        if (expire < Instant.now().epochSecond) fail(401, "tus_expired", "The TUS authorization has expired")
        if (c.header("Tus-Resumable") != "1.0.0") fail(412, "tus_version", "Tus-Resumable 1.0.0 is required")
        return m
    }

    private fun tusCreate(c: Call): Reply {
        val m = tusItem(c, null)
        val length = c.header("Upload-Length")?.toLongOrNull()?.takeIf { it > 0 }
            ?: fail(400, "upload_length", "Upload-Length must be positive")
        if (m.declaredSize != null && m.declaredSize.toLong() != length) fail(400, "size_mismatch", "Expected ${m.declaredSize} bytes")
        m.tusLength = length
        m.tusData.reset()
        m.bytes = null
        return Reply(201, headers = mapOf("Location" to "$base/tus/${m.id}", "Tus-Resumable" to "1.0.0"))
    }

    private fun tusPatch(c: Call, id: String): Reply {
        val m = tusItem(c, id)
        if (m.tusLength == 0L) fail(404, "upload_not_found", "Create the upload first")
        if (c.header("Content-Type") != "application/offset+octet-stream") {
            fail(415, "content_type", "Content-Type must be application/offset+octet-stream")
        }
        val have = m.tusData.size().toLong()
        if (c.header("Upload-Offset")?.toLongOrNull() != have) fail(409, "offset_mismatch", "Upload-Offset must be $have")
        if (have + c.body.size > m.tusLength) fail(400, "too_long", "The chunk goes past Upload-Length")
        m.tusData.write(c.body)
        if (m.tusData.size().toLong() == m.tusLength) m.bytes = m.tusData.toByteArray()
        return Reply(204, headers = mapOf("Upload-Offset" to m.tusData.size().toString(), "Tus-Resumable" to "1.0.0"))
    }

    /** Stored bytes with their content type; a single "bytes=a-b" / "bytes=a-" range is honoured. */
    private fun file(c: Call, id: String): Reply {
        val m = items[id]
        val bytes = m?.bytes ?: fail(404, "file_not_found", "No such file")
        // Only a single "bytes=a-" or "bytes=a-b" range matches. A suffix range such as
        // "bytes=-100", a list of ranges, or a start at or past the end all get the whole file
        // with 200. The HTTP range rules differ: they serve the last bytes for a suffix range and
        // answer 416 when no range overlaps the file.
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(c.header("Range").orEmpty())
        val start = range?.groupValues?.get(1)?.toIntOrNull()
        if (range == null || start == null || start >= bytes.size) return Reply(200, bytes, m.contentType, mapOf("Accept-Ranges" to "bytes"))
        val end = minOf(range.groupValues[2].toIntOrNull() ?: bytes.lastIndex, bytes.lastIndex)
        return Reply(206, bytes.copyOfRange(start, end + 1), m.contentType, mapOf("Content-Range" to "bytes $start-$end/${bytes.size}"))
    }

    /** Answers 409 until all bytes are there, so the app's confirm retries can wait for them. */
    private fun confirmMedia(c: Call, id: String): Reply {
        val m = items[id]?.takeIf { it.kind != "story" } ?: fail(404, "media_not_found", "Media not found")
        event(c, m.event)
        if (m.owner != c.sid) fail(403, "not_owner", "This upload is not yours")
        if (m.bytes == null) fail(409, "upload_incomplete", "The upload has not finished yet")
        m.confirmed = true
        return jsonReply("media" to entry(m))
    }

    /** Lists confirmed uploads (photos and videos alike): newest published first. */
    private fun publish(c: Call): Reply {
        val e = event(c)
        val entries = (c.json["entries"] as? JsonArray)?.takeIf { it.isNotEmpty() } ?: fail(400, "missing_field", "entries is required")
        val picked = entries.map { element ->
            val o = element as? JsonObject ?: fail(400, "invalid_entry", "Each entry must be an object")
            o.need("uploaderDisplayName")
            media(e, o.need("manifestPhotoId")).also {
                if (it.owner != c.sid) fail(403, "not_owner", "This upload is not yours")
                if (!it.confirmed) fail(409, "not_confirmed", "Confirm the upload before publishing it")
            }
        }
        picked.filter { it.published == 0L }.forEach { it.published = ++seq }
        return jsonReply("ok" to true)
    }

    // -- Social: bootstrap, reactions, comments --

    private fun photo(m: Item, sid: String): JsonObject {
        val counts = REACTIONS.associateWith { m.reactions[it]?.size ?: 0 }.filterValues { it > 0 }
        return obj(
            "reactionCounts" to counts, "reactionTotal" to counts.values.sum(),
            "commentCount" to comments.count { it.mediaId == m.id },
            "myReactions" to REACTIONS.filter { sid in m.reactions[it].orEmpty() }, "uploadedByMe" to (m.owner == sid),
        )
    }

    private fun bootstrap(c: Call): Reply {
        val e = event(c)
        val ids = (c.json["photoIds"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: fail(400, "missing_field", "photoIds is required")
        val photos = ids.mapNotNull { id -> items[id]?.takeIf { it.event == e.token && it.kind != "story" } }.associate { it.id to photo(it, c.sid) }
        return jsonReply("ok" to true, "profile" to profileOf(e, c.sid), "photos" to photos, "isEventHost" to false)
    }

    private fun react(c: Call, id: String): Reply {
        val e = event(c)
        val m = media(e, id)
        val type = c.json.need("reactionType").takeIf { it in REACTIONS } ?: fail(400, "invalid_reaction", "reactionType must be one of $REACTIONS")
        val guests = m.reactions.getOrPut(type) { mutableSetOf() }
        val active = c.sid !in guests
        if (active) guests += c.sid else guests -= c.sid
        return jsonReply("ok" to true, "active" to active, "profile" to profileOf(e, c.sid), "photo" to photo(m, c.sid))
    }

    private fun commentJson(k: Comment, e: StubEvent, sid: String) = obj(
        "id" to k.id, "body" to k.body, "createdAt" to iso(k.createdAt), "displayName" to nameOf(e, k.owner).orEmpty(),
        "likeCount" to k.likes.size, "likedByMe" to (sid in k.likes), "isMine" to (k.owner == sid),
    )

    private fun comment(e: StubEvent, id: String, own: String? = null): Comment {
        val k = comments.firstOrNull { it.id == id && items[it.mediaId]?.event == e.token } ?: fail(404, "comment_not_found", "Comment not found")
        if (own != null && k.owner != own) fail(403, "not_comment_owner", "Only the author can change this comment")
        return k
    }

    /**
     * The first page holds the newest comments; nextCursor leads to the page before it, null at the
     * start. Each page is in posting order (oldest first), so earlier pages go above the list.
     */
    private fun listComments(c: Call, id: String): Reply {
        val e = event(c)
        val m = media(e, id)
        val before = c.query["cursor"]?.let { it.toLongOrNull() ?: fail(400, "invalid_cursor", "Bad cursor") }
        val older = comments.filter { it.mediaId == m.id && (before == null || it.seq < before) }
        val page = older.takeLast(pageSize)
        val next = if (older.size > page.size) JsonPrimitive(page.first().seq.toString()) else JsonNull
        return jsonReply("ok" to true, "comments" to page.map { commentJson(it, e, c.sid) }, "nextCursor" to next)
    }

    private fun postComment(c: Call, id: String): Reply {
        val e = event(c)
        val m = media(e, id)
        val body = c.json.need("body")
        requireName(e, c.sid)
        val k = Comment(UUID.randomUUID().toString(), ++seq, m.id, c.sid, body, Instant.now()).also(comments::add)
        return jsonReply("ok" to true, "comment" to commentJson(k, e, c.sid))
    }

    private fun likeComment(c: Call, id: String): Reply {
        val e = event(c)
        val k = comment(e, id)
        if (!k.likes.add(c.sid)) k.likes -= c.sid
        return jsonReply("ok" to true, "likeCount" to k.likes.size, "likedByMe" to (c.sid in k.likes))
    }

    private fun editComment(c: Call, id: String): Reply {
        val e = event(c)
        val k = comment(e, id, own = c.sid)
        k.body = c.json.need("body")
        return jsonReply("ok" to true, "comment" to commentJson(k, e, c.sid))
    }

    private fun deleteComment(c: Call, id: String): Reply {
        comments -= comment(event(c), id, own = c.sid)
        return jsonReply("ok" to true)
    }

    // -- Stories --

    /** Confirmed, unexpired stories grouped by guest session; latest bundle first, items oldest first. */
    private fun listStories(c: Call): Reply {
        val e = event(c)
        val now = Instant.now()
        val live = items.values.filter { it.event == e.token && it.kind == "story" && it.confirmed && now < it.createdAt + STORY_LIFE }
            .sortedBy { it.createdAt }
        val bundles = live.groupBy { it.owner }.values.sortedByDescending { it.last().createdAt }.map { list ->
            obj("sessionId" to list[0].owner, "displayName" to list.last().displayName, "items" to list.map {
                val url = "$base/files/${it.id}"
                obj("id" to it.id, "url" to url, "thumbUrl" to url, "createdAt" to iso(it.createdAt), "expiresAt" to iso(it.createdAt + STORY_LIFE))
            })
        }
        return jsonReply("bundles" to bundles, "viewerSessionId" to c.sid)
    }

    private fun createStory(c: Call): Reply {
        val e = event(c)
        val type = c.json.need("contentType").takeIf { it.startsWith("image/") || it.startsWith("video/") }
            ?: fail(400, "invalid_content_type", "contentType must be an image or video type")
        val s = newItem(c, e, "story", type)
        return jsonReply("storyId" to s.id, "uploadUrl" to "$base/upload/${s.id}", "headers" to mapOf("Content-Type" to type))
    }

    /** Needs the bytes and a name: the confirm's displayName, else the guest's profile name (401 without either). */
    private fun confirmStory(c: Call, id: String): Reply {
        val e = event(c)
        val s = items[id]?.takeIf { it.event == e.token && it.kind == "story" } ?: fail(404, "story_not_found", "Story not found")
        if (s.owner != c.sid) fail(403, "not_owner", "This story is not yours")
        if (s.bytes == null) fail(409, "upload_incomplete", "The story has not been uploaded yet")
        s.displayName = c.json.text("displayName")?.trim()?.ifEmpty { null } ?: requireName(e, c.sid)
        s.confirmed = true
        return jsonReply("ok" to true)
    }

    private fun sign(videoId: String, expire: Long): String =
        MessageDigest.getInstance("SHA-256").digest("$LIBRARY$secret$expire$videoId".toByteArray())
            .joinToString("") { "%02x".format(it) }

    private companion object {
        val ID_ROUTES = setOf("media", "comments", "stories")
        val REACTIONS = listOf("heart", "fire", "clap")
        val STORY_LIFE: Duration = Duration.ofHours(24)
        const val LIBRARY = "1001"
    }
}
