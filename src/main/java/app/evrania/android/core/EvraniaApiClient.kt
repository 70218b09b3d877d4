/*
 * Turns each backend operation into one HTTP exchange under the base URL's "api" path: GETs go
 * through data, and JSON bodies go through jsonRequest via postJson, patchJson or deleteJson. Both
 * run on Dispatchers.IO, read the whole body into a string, close the response and hand back the
 * text with the closed Response, which is used only for its status code. Methods that check for a
 * closed guest window call throwIfGuestClosed before validate, because validate turns any non-2xx,
 * 403 included, into BadStatus. Only then is the text decoded with the shared Json. The only state
 * shared between calls is the injected client, the Json and the fixed base URL.
 */
package app.evrania.android.core

import app.evrania.android.models.BootstrapPhotoPayload
import app.evrania.android.models.BootstrapRequest
import app.evrania.android.models.BootstrapResponse
import app.evrania.android.models.CommentEventTokenBody
import app.evrania.android.models.CommentItem
import app.evrania.android.models.CommentLikeResponse
import app.evrania.android.models.CommentUpdateRequest
import app.evrania.android.models.CommentUpdateResponse
import app.evrania.android.models.CommentsPageResponse
import app.evrania.android.models.ConfirmStoryRequest
import app.evrania.android.models.ConfirmUploadResponse
import app.evrania.android.models.CreateStoryUploadRequest
import app.evrania.android.models.CreateStoryUploadResponse
import app.evrania.android.models.CreateUploadRequest
import app.evrania.android.models.CreateUploadResult
import app.evrania.android.models.GuestEventWindowResponse
import app.evrania.android.models.GuestProfile
import app.evrania.android.models.MediaEntry
import app.evrania.android.models.MediaListResponse
import app.evrania.android.models.PostCommentRequest
import app.evrania.android.models.PostCommentResponse
import app.evrania.android.models.ProfileUpdateRequest
import app.evrania.android.models.ProfileUpdateResponse
import app.evrania.android.models.PublishPhotosRequest
import app.evrania.android.models.PublishPhotosResponse
import app.evrania.android.models.ReactionKind
import app.evrania.android.models.ReactionRequest
import app.evrania.android.models.ReactionResponse
import app.evrania.android.models.StoriesListResponse
import app.evrania.android.models.decodeCreateUploadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.File

/**
 * Wraps the app's HTTP calls. Every method either returns a decoded body or throws a
 * EvraniaApiError: Transport for I/O failures, BadStatus for non-2xx, GuestWindowClosed or
 * Decoding.
 */
internal class EvraniaApiClient(
    private val okHttpClient: OkHttpClient,
    private val json: Json,
    environment: EvraniaEnvironment = EvraniaEnvironment.current(),
    baseHttpUrlOverride: HttpUrl? = null
) {
    /**
     * An explicit override always wins over the environment's URL, so a different host can be
     * injected without changing EvraniaEnvironment.
     */
    private val baseHttpUrl: HttpUrl = baseHttpUrlOverride ?: environment.baseHttpUrl

    suspend fun fetchGuestEventWindow(eventToken: String): GuestEventWindowResponse {
        // The token is trimmed before it becomes a query parameter, so surrounding whitespace from
        // the caller is not sent.
        val url = apiPath("guest", "event-window")
            .addQueryParameter("eventToken", eventToken.trim())
            .build()
        val (raw, response) = data(url)
        // There is no guest-window check here, so a 403 from this endpoint surfaces as BadStatus
        // rather than GuestWindowClosed.
        validate(response, raw)
        return json.decodeFromString<GuestEventWindowResponse>(raw)
    }

    suspend fun fetchGalleryMedia(eventToken: String): Pair<List<MediaEntry>, String?> {
        val url = apiPath("media")
            .addQueryParameter("eventToken", eventToken.trim())
            .build()
        val (raw, response) = data(url)
        // This must run before validate, otherwise the 403 would already have been thrown as a
        // plain BadStatus.
        throwIfGuestClosed(raw, response)
        validate(response, raw)
        val decoded = json.decodeFromString<MediaListResponse>(raw)
        // The title comes back as null when the response carries none, while the media list is
        // returned as decoded.
        return decoded.media to decoded.eventTitle
    }

    suspend fun fetchStories(eventToken: String): StoriesListResponse {
        val url = apiPath("stories")
            .addQueryParameter("eventToken", eventToken.trim())
            .build()
        val (raw, response) = data(url)
        throwIfGuestClosed(raw, response)
        validate(response, raw)
        return json.decodeFromString<StoriesListResponse>(raw)
    }

    suspend fun createStoryUpload(body: CreateStoryUploadRequest): CreateStoryUploadResponse {
        val url = apiPath("stories").build()
        val (raw, response) = postJson(url, body)
        throwIfGuestClosed(raw, response)
        validate(response, raw)
        return json.decodeFromString<CreateStoryUploadResponse>(raw)
    }

    suspend fun confirmStory(storyId: String, eventToken: String, displayName: String?) {
        val body = ConfirmStoryRequest(eventToken = eventToken, displayName = displayName)
        // addPathSegment percent-encodes the id, so a slash inside storyId stays part of one
        // segment instead of adding a path level.
        val url = apiPath("stories", storyId, "confirm").build()
        val (raw, response) = postJson(url, body)
        throwIfGuestClosed(raw, response)
        // Only the status matters here; the body is read to build the error message but is never
        // decoded on success.
        validate(response, raw)
    }

    suspend fun bootstrap(eventToken: String, photoIds: List<String>): BootstrapResponse {
        val body = BootstrapRequest(eventToken = eventToken, photoIds = photoIds)
        val url = apiPath("social", "bootstrap").build()
        val (raw, response) = postJson(url, body)
        throwIfGuestClosed(raw, response)
        validate(response, raw)
        return json.decodeFromString<BootstrapResponse>(raw)
    }

    suspend fun bootstrapAllChunks(
        eventToken: String,
        photoIds: List<String>
    ): Triple<GuestProfile?, Map<String, BootstrapPhotoPayload>, Boolean> {
        val accumulated = mutableMapOf<String, BootstrapPhotoPayload>()
        var lastProfile: GuestProfile? = null
        var sawAnyHost = false
        // Photo ids are sent in batches of 120 per bootstrap request.
        val chunks = photoIds.chunked(120)
        for (chunk in chunks) {
            // Requests run one after another, and an exception from any chunk aborts the loop, so
            // the results of earlier chunks are lost to the caller.
            val response = bootstrap(eventToken, chunk)
            // A chunk without a profile keeps the earlier value, so the last non-null profile
            // wins.
            response.profile?.let { lastProfile = it }
            // A null isEventHost counts as false, and a single chunk reporting true is enough to
            // make the flag true.
            if (response.isEventHost == true) sawAnyHost = true
            // If two chunks return the same photo id, the later chunk's payload overwrites the
            // earlier one.
            response.photos?.let { accumulated.putAll(it) }
        }
        return Triple(lastProfile, accumulated, sawAnyHost)
    }

    suspend fun fetchComments(mediaId: String, eventToken: String, cursor: String? = null): CommentsPageResponse {
        val base = apiPath("media", mediaId, "comments")
            .addQueryParameter("eventToken", eventToken)
        // The builder is changed in place, so a null cursor simply leaves it off and requests the
        // first page.
        cursor?.let { base.addQueryParameter("cursor", it) }
        val url = base.build()
        val (raw, response) = data(url)
        throwIfGuestClosed(raw, response)
        validate(response, raw)
        return json.decodeFromString<CommentsPageResponse>(raw)
    }

    suspend fun postComment(mediaId: String, eventToken: String, body: String): CommentItem {
        val request = PostCommentRequest(eventToken = eventToken, body = body)
        val url = apiPath("media", mediaId, "comments").build()
        val (raw, response) = postJson(url, request)
        throwIfGuestClosed(raw, response)
        validate(response, raw)
        val decoded = json.decodeFromString<PostCommentResponse>(raw)
        // A 2xx body whose comment field is null is turned into a Decoding error rather than
        // returning null.
        return decoded.comment ?: throw EvraniaApiError.Decoding(IllegalStateException("Missing comment"))
    }

    suspend fun likeComment(commentId: String, eventToken: String): CommentLikeResponse {
        val body = CommentEventTokenBody(eventToken = eventToken)
        val url = apiPath("comments", commentId, "like").build()
        val (raw, response) = postJson(url, body)
        // There is no guest-window check on this call, so a 403 comes back as BadStatus.
        validate(response, raw)
        return json.decodeFromString<CommentLikeResponse>(raw)
    }

    suspend fun updateComment(commentId: String, eventToken: String, body: String): CommentItem {
        val request = CommentUpdateRequest(eventToken = eventToken, body = body)
        val url = apiPath("comments", commentId).build()
        val (raw, response) = patchJson(url, request)
        validate(response, raw)
        val decoded = json.decodeFromString<CommentUpdateResponse>(raw)
        return decoded.comment ?: throw EvraniaApiError.Decoding(IllegalStateException("Missing comment"))
    }

    /**
     * The token travels in a JSON body even on DELETE, because jsonRequest passes the body through
     * Request.Builder.method.
     */
    suspend fun deleteComment(commentId: String, eventToken: String) {
        val body = CommentEventTokenBody(eventToken = eventToken)
        val url = apiPath("comments", commentId).build()
        val (raw, response) = deleteJson(url, body)
        validate(response, raw)
    }

    suspend fun toggleReaction(mediaId: String, eventToken: String, kind: ReactionKind): ReactionResponse {
        // The enum's rawValue is what goes on the wire as reactionType.
        val request = ReactionRequest(eventToken = eventToken, reactionType = kind.rawValue)
        val url = apiPath("media", mediaId, "reactions").build()
        val (raw, response) = postJson(url, request)
        throwIfGuestClosed(raw, response)
        validate(response, raw)
        return json.decodeFromString<ReactionResponse>(raw)
    }

    suspend fun updateProfile(eventToken: String, displayName: String?): GuestProfile {
        val request = ProfileUpdateRequest(eventToken = eventToken, displayName = displayName)
        val url = apiPath("social", "profile").build()
        val (raw, response) = postJson(url, request)
        validate(response, raw)
        val decoded = json.decodeFromString<ProfileUpdateResponse>(raw)
        return decoded.profile ?: throw EvraniaApiError.Decoding(IllegalStateException("Missing profile"))
    }

    suspend fun createGuestUpload(body: CreateUploadRequest): CreateUploadResult {
        val url = apiPath("media").build()
        val (raw, response) = postJson(url, body)
        throwIfGuestClosed(raw, response)
        validate(response, raw)
        // decodeCreateUploadResult decides how the raw body maps to a CreateUploadResult, so this
        // method does not pick a response type itself.
        return decodeCreateUploadResult(json, raw)
    }

    /**
     * The target is an absolute URL given by the caller rather than one built from baseHttpUrl.
     * The bytes go out with no media type, so any Content-Type has to come from headers.
     */
    suspend fun putPresignedUpload(uploadURL: HttpUrl, headers: Map<String, String>, bytes: ByteArray): Unit = withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder()
            .url(uploadURL)
            .put(bytes.toRequestBody())
        headers.forEach { (name, value) -> requestBuilder.header(name, value) }
        // header() replaces an existing value, so a User-Agent in the caller's headers is
        // overwritten by USER_AGENT.
        requestBuilder.header("User-Agent", USER_AGENT)
        val request = requestBuilder.build()
        // use closes the response even when validate throws, and validate runs only after the body
        // has been read.
        execute(request).use { response ->
            val raw = response.body.string()
            validate(response, raw)
        }
    }

    /**
     * asRequestBody reads the file when the request is written, so the upload is streamed from
     * disk instead of being held in memory as in putPresignedUpload.
     */
    suspend fun putPresignedUploadFile(uploadURL: HttpUrl, headers: Map<String, String>, file: File): Unit = withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder()
            .url(uploadURL)
            .put(file.asRequestBody())
        headers.forEach { (name, value) -> requestBuilder.header(name, value) }
        requestBuilder.header("User-Agent", USER_AGENT)
        val request = requestBuilder.build()
        execute(request).use { response ->
            val raw = response.body.string()
            validate(response, raw)
        }
    }

    suspend fun confirmUpload(mediaId: String): MediaEntry {
        val url = apiPath("media", mediaId, "confirm").build()
        // The empty map is encoded as the JSON object {}, so the POST still carries a JSON body.
        val (raw, response) = postJson(url, emptyMap<String, String>())
        validate(response, raw)
        return json.decodeFromString<ConfirmUploadResponse>(raw).media
    }

    suspend fun publishGuestPhotos(body: PublishPhotosRequest) {
        val url = apiPath("guest", "publish-photos").build()
        val (raw, response) = postJson(url, body)
        throwIfGuestClosed(raw, response)
        validate(response, raw)
        // The decoded value is thrown away, but a 2xx body that does not parse as
        // PublishPhotosResponse still makes the call fail.
        json.decodeFromString<PublishPhotosResponse>(raw)
    }

    /**
     * For example, ("media", id, "comments") appends api/media/<id>/comments after whatever path
     * baseHttpUrl already has. Each segment is encoded separately.
     */
    private fun apiPath(vararg segments: String): HttpUrl.Builder {
        val builder = baseHttpUrl.newBuilder()
            .addPathSegment("api")
        segments.forEach { segment -> builder.addPathSegment(segment) }
        return builder
    }

    /**
     * The function is inline with a reified type so that encodeToString can look up T's serializer
     * at the call site. Content-Type is also set as an explicit header, and that header takes
     * precedence over the body's media type.
     */
    private suspend inline fun <reified T> jsonRequest(method: String, url: HttpUrl, body: T): Pair<String, Response> = withContext(Dispatchers.IO) {
        val bodyText = json.encodeToString(body)
        val requestBody = bodyText.toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(url)
            .method(method, requestBody)
            .header("Content-Type", "application/json")
            .header("User-Agent", USER_AGENT)
            .build()
        // The body is fully read before use closes the response, so the returned Response can
        // still give its code but not its body.
        execute(request).use { response ->
            response.body.string() to response
        }
    }

    /**
     * This is the GET counterpart of jsonRequest. It returns the same pair of body text and closed
     * Response, and adds only the User-Agent header.
     */
    private suspend fun data(url: HttpUrl): Pair<String, Response> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", USER_AGENT)
            .build()
        execute(request).use { response ->
            response.body.string() to response
        }
    }

    /**
     * The caller owns the returned Response and must close it. Any exception from the call becomes
     * EvraniaApiError.Transport.
     */
    internal suspend fun execute(request: Request): Response = withContext(Dispatchers.IO) {
        try {
            // The call blocks this IO thread until response headers arrive; the body is read by
            // the caller.
            okHttpClient.newCall(request).execute()
        } catch (throwable: Throwable) {
            // Every throwable from the call, not only IOException, is wrapped, so callers see a
            // single error type for transport failures.
            throw EvraniaApiError.Transport(throwable)
        }
    }

    private fun validate(response: Response, rawBody: String) {
        val statusCode = response.code
        // Any code from 200 through 299 counts as success, and the body is not inspected.
        if (statusCode in 200..299) return
        // When the error body is not a EvraniaErrorEnvelope, the message is null and the status
        // code is still reported.
        val message = runCatching {
            // Only the envelope's error field is kept as the message; its code field is not used
            // here.
            json.decodeFromString<EvraniaErrorEnvelope>(rawBody).error
        }.getOrNull()
        throw EvraniaApiError.BadStatus(statusCode, message)
    }

    private fun throwIfGuestClosed(rawBody: String, response: Response) {
        // Every other status returns here, so non-403 errors are left to validate.
        if (response.code != 403) return
        val decoded = runCatching {
            json.decodeFromString<EvraniaErrorEnvelope>(rawBody)
        }.getOrNull() ?: return
        // A 403 carrying any other code also falls through to validate as BadStatus.
        if (decoded.code == "guest_window_closed") {
            throw EvraniaApiError.GuestWindowClosed
        }
    }

    private suspend inline fun <reified T> postJson(url: HttpUrl, body: T): Pair<String, Response> = jsonRequest("POST", url, body)

    private suspend inline fun <reified T> patchJson(url: HttpUrl, body: T): Pair<String, Response> = jsonRequest("PATCH", url, body)

    private suspend inline fun <reified T> deleteJson(url: HttpUrl, body: T): Pair<String, Response> = jsonRequest("DELETE", url, body)

    private companion object {
        // USER_AGENT is sent on every request built in this class, including the presigned PUTs.
        private const val USER_AGENT = "Evrania-Android/1.0"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
