/*
 * Holds the Compose-observable state for one event's guest gallery and runs its loading sequence.
 * load first fetches the guest access window and stops unless the phase is "live"; it then fetches
 * media, seeds empty social payloads, fills them from a chunked bootstrap, and finally fetches the
 * story tray. A generation counter shared by load, loadStories and loadStoriesNow discards results
 * from superseded loads. Reaction toggles update the UI at once, and per-media request counters
 * keep an older, slower response from overwriting a newer one. On failure, reaction toggles fall
 * back to a full bootstrap refresh.
 */
package app.evrania.android.features.gallery

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.evrania.android.core.ServiceLocator
import app.evrania.android.core.EvraniaApiError
import app.evrania.android.models.BootstrapPhotoPayload
import app.evrania.android.models.GuestProfile
import app.evrania.android.models.MediaEntry
import app.evrania.android.models.ReactionKind
import app.evrania.android.models.StoryBundleDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.launch

/**
 * eventToken is passed to every API call this view model makes.
 */
class GalleryViewModel(
    val eventToken: String,
) : ViewModel() {

    private val api = ServiceLocator.apiClient
    var media by mutableStateOf<List<MediaEntry>>(emptyList())
        private set
    var eventDisplayName by mutableStateOf<String?>(null)
        private set
    /**
     * Keyed by media id. Every write assigns a new map instead of mutating the current one,
     * because the state only notifies observers on reassignment.
     */
    var social by mutableStateOf<Map<String, BootstrapPhotoPayload>>(emptyMap())
        private set
    var guestProfile by mutableStateOf<GuestProfile?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var socialBootstrapError by mutableStateOf<String?>(null)
        private set
    var storyBundles by mutableStateOf<List<StoryBundleDto>>(emptyList())
        private set
    var storyViewerSessionId by mutableStateOf<String?>(null)
        private set
    /**
     * Holds "scheduled", "lapsed" or "none" when the gallery is closed. It stays null while
     * loading and when the window is live.
     */
    var guestWindowPhase by mutableStateOf<String?>(null)
        private set
    var scheduledOpensAtEpochMs by mutableStateOf<Long?>(null)
        private set
    var scheduledOpensAtLabel by mutableStateOf<String?>(null)
        private set

    /** Bumps on every [load] call; results from an older generation are dropped. */
    private val loadGeneration = AtomicInteger(0)

    /** Per-media counter of reaction requests sent. */
    private val reactionRequestGeneration = mutableMapOf<String, AtomicInteger>()

    /** Per-media request generation whose response was last applied; older responses are ignored. */
    private val lastMergedReactionGeneration = mutableMapOf<String, Int>()

    fun load(localeCode: String = "en") {
        // The generation is bumped before launching, so any coroutine still running from an
        // earlier call is already stale by the time it checks.
        val gen = loadGeneration.incrementAndGet()
        viewModelScope.launch {
            // Window-related state is cleared first, so a previous scheduled or lapsed result
            // never lingers into this load.
            isLoading = true
            errorMessage = null
            socialBootstrapError = null
            guestWindowPhase = null
            scheduledOpensAtEpochMs = null
            scheduledOpensAtLabel = null
            val window = runCatching { api.fetchGuestEventWindow(eventToken) }.getOrElse { e ->
                if (e is CancellationException) throw e
                // A stale load returns without touching any state, leaving it to the newer load.
                if (gen != loadGeneration.get()) return@launch
                // Cancellations and network-unreachable errors only clear the spinner and set no
                // error message.
                if (e.isConnectivityCancellation()) {
                    isLoading = false
                    return@launch
                }
                errorMessage = e.message
                isLoading = false
                return@launch
            }
            if (gen != loadGeneration.get()) return@launch
            // The title overwrites the name only when it is non-blank, so an earlier name survives
            // a missing title.
            window.eventTitle?.trim()?.takeIf { it.isNotEmpty() }?.let { eventDisplayName = it }
            when (window.phase) {
                "scheduled" -> {
                    val opens = window.opensAt?.trim().orEmpty()
                    // An empty or unparseable opensAt yields null, and the screen then falls back
                    // to the "none" phase instead of showing a countdown.
                    val epochMs = runCatching { Instant.parse(opens).toEpochMilli() }.getOrNull()
                    if (epochMs == null) {
                        guestWindowPhase = "none"
                        isLoading = false
                        return@launch
                    }
                    guestWindowPhase = "scheduled"
                    scheduledOpensAtEpochMs = epochMs
                    val label = formatOpensAtLabel(opens, localeCode)
                    // formatOpensAtLabel returns "" on failure, which is stored as null so the UI
                    // can hide the label.
                    scheduledOpensAtLabel = label.ifEmpty { null }
                    isLoading = false
                    return@launch
                }
                "lapsed", "none" -> {
                    guestWindowPhase = window.phase
                    isLoading = false
                    return@launch
                }
                "live" -> Unit
                else -> {
                    // Any phase string not handled above is treated as "none".
                    guestWindowPhase = "none"
                    isLoading = false
                    return@launch
                }
            }
            val galleryResult = runCatching { api.fetchGalleryMedia(eventToken) }.getOrElse { e ->
                if (e is CancellationException) throw e
                if (gen != loadGeneration.get()) return@launch
                if (e.isConnectivityCancellation()) {
                    isLoading = false
                    // Stories are still loaded when the gallery fetch fails, so the tray can
                    // appear without media.
                    loadStoriesNow(gen)
                    return@launch
                }
                errorMessage = e.message
                isLoading = false
                loadStoriesNow(gen)
                return@launch
            }
            if (gen != loadGeneration.get()) return@launch
            galleryResult.second?.trim()?.takeIf { it.isNotEmpty() }?.let { eventDisplayName = it }
            val list = galleryResult.first
            media = list
            isLoading = false
            if (list.isEmpty()) {
                social = emptyMap()
                loadStoriesNow(gen)
                return@launch
            }
            val mediaIds = list.map { it.id }
            // Placeholder empty payloads give each media id an entry before the bootstrap returns.
            social = mediaIds.associateWith { BootstrapPhotoPayload.empty }
            try {
                val (profile, map) = api.bootstrapAllChunks(eventToken, mediaIds)
                if (gen != loadGeneration.get()) return@launch
                guestProfile = profile
                social = map
                socialBootstrapError = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (gen != loadGeneration.get()) return@launch
                // Connectivity failures skip socialBootstrapError but still fall through to
                // loading stories.
                if (e.isConnectivityCancellation()) {
                    loadStoriesNow(gen)
                    return@launch
                }
                socialBootstrapError = e.message
            }
            loadStoriesNow(gen)
        }
    }

    /**
     * Re-fetches the story tray without reloading the gallery.
     */
    fun loadStories() {
        // Reads the current generation without bumping it, so the gallery is not reloaded, but a
        // later load() will still make this result stale.
        val gen = loadGeneration.get()
        viewModelScope.launch { loadStoriesNow(gen) }
    }

    private suspend fun loadStoriesNow(gen: Int) {
        // Failures are dropped silently, and the previous bundles and session id are kept.
        runCatching { api.fetchStories(eventToken) }
            .onSuccess {
                if (gen != loadGeneration.get()) return
                storyBundles = it.bundles
                storyViewerSessionId = it.viewerSessionId
            }
    }

    /**
     * Decides whether an error is a cancellation or a connectivity issue. For example, a Transport
     * error wrapping UnknownHostException returns true, while a Transport error with no cause
     * returns false. A Transport error's own message is never inspected.
     */
    private fun Throwable.isConnectivityCancellation(): Boolean {
        if (this is CancellationException) return true
        if (this is EvraniaApiError.Transport) {
            return cause?.isConnectivityCancellation() ?: false
        }
        val msg = message.orEmpty()
        when (this) {
            is UnknownHostException, is SocketTimeoutException -> return true
            else -> Unit
        }
        // Any other throwable qualifies only if its message contains "Canceled", ignoring case.
        return msg.contains("Canceled", ignoreCase = true)
    }

    /**
     * Renders weekday, day, abbreviated month and year in a fixed zone. Greek is used for "el" and
     * UK English for any other code. Returns "" if the string is not an ISO instant.
     */
    private fun formatOpensAtLabel(iso: String, localeCode: String): String = runCatching {
        val instant = Instant.parse(iso)
        val zone = ZoneId.of("Europe/Athens")
        val locale = if (localeCode == "el") Locale("el", "GR") else Locale.UK
        val formatter = DateTimeFormatter.ofPattern("EEE d MMM yyyy", locale)
        formatter.withZone(zone).format(instant)
    }.getOrDefault("")

    /**
     * Replaces the entry for mediaId, or adds one if it is missing.
     */
    fun applySocialPatch(mediaId: String, patch: BootstrapPhotoPayload) {
        social = social.toMutableMap().apply { put(mediaId, patch) }
    }

    /**
     * Applies the reaction optimistically, then merges the server response unless a newer
     * request for the same media has already been merged.
     */
    fun toggleReaction(mediaId: String, kind: ReactionKind) {
        viewModelScope.launch {
            // Each media id has its own counter. For example, if requests 1 and 2 are sent and
            // response 2 arrives first, it is merged and recorded. Response 1 then fails the check
            // below because 1 is not greater than 2.
            val requestGen = reactionRequestGeneration
                .getOrPut(mediaId) { AtomicInteger(0) }
                .incrementAndGet()
            // The optimistic toggle starts from an empty payload when the media has no entry yet.
            val existing = social[mediaId] ?: BootstrapPhotoPayload.empty
            social = social.toMutableMap().apply {
                put(mediaId, existing.togglingReaction(kind))
            }

            try {
                val state = api.toggleReaction(mediaId, eventToken, kind)
                // Responses no newer than the last merged one are discarded, so the UI does not
                // flip back to an older state.
                if (requestGen <= (lastMergedReactionGeneration[mediaId] ?: 0)) return@launch
                lastMergedReactionGeneration[mediaId] = requestGen
                val photo = state.photo
                if (photo != null) {
                    social = social.toMutableMap().apply { put(mediaId, photo) }
                } else {
                    // When the response carries no photo payload, the full map is re-fetched
                    // instead.
                    refreshBootstrap()
                }
                state.profile?.let { guestProfile = it }
            } catch (e: Throwable) {
                // On any failure, a bootstrap refresh is requested so the optimistic change can be
                // replaced by server state.
                refreshBootstrap()
            }
        }
    }

    fun refreshBootstrap() {
        viewModelScope.launch {
            // The ids are snapshotted when the refresh starts; media prepended later is not
            // included in this request.
            val ids = media.map { it.id }
            runCatching { api.bootstrapAllChunks(eventToken, ids) }
                .onSuccess { (guest, map) ->
                    guestProfile = guest ?: guestProfile
                    // The whole map is replaced, and no load generation is checked here.
                    social = map
                }
        }
    }

    /**
     * Updates only the local state; nothing is sent to the server.
     */
    fun updateLocalGuestProfile(profile: GuestProfile) {
        guestProfile = profile
    }

    /**
     * Unknown ids read as an empty payload rather than null.
     */
    fun socialSnapshot(id: String): BootstrapPhotoPayload =
        social[id] ?: BootstrapPhotoPayload.empty

    /** Places a newly uploaded entry at the top unless it is already listed. */
    fun prependUploaded(entry: MediaEntry) {
        // Duplicate uploads are ignored, keeping each id at most once in the list.
        if (media.any { it.id == entry.id }) return
        media = listOf(entry) + media
        // The new entry gets an empty social payload until a bootstrap fills it.
        social = social.toMutableMap().apply {
            put(entry.id, BootstrapPhotoPayload.empty)
        }
    }
}
