/*
 * Renders the gallery screen body by picking exactly one state from the view model: a scheduled
 * countdown, a lapsed or absent window notice, loading, error, empty, or the populated masonry
 * grid. The window-phase checks run first, so a locked phase hides any media, spinner or error the
 * view model also holds. Every non-locked state puts the same StoryRingRow on top, wired to the
 * story callbacks passed in. Only retry and auto-reload call into the view model directly.
 * Choosing a photo, opening comments and asking to upload only write into MutableState holders the
 * caller passes in.
 */
package app.evrania.android.features.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.evrania.android.R
import app.evrania.android.core.localizedString
import app.evrania.android.features.stories.StoryRingRow
import app.evrania.android.models.MediaEntry
import app.evrania.android.models.StoryBundleDto

/**
 * Stateless apart from remembered lambdas. showUpload, viewerStart and commentMedia are written
 * here but never read, so whatever reacts to them lives with the caller. columnCount is read to
 * size both the grid and its outer padding.
 */
@Composable
internal fun GalleryScreenContent(
    padding: PaddingValues,
    vm: GalleryViewModel,
    localeCode: String,
    eventToken: String,
    requestStoryUpload: () -> Unit,
    openStoryViewer: (StoryBundleDto) -> Unit,
    showUpload: MutableState<Boolean>,
    columnCount: State<Int>,
    viewerStart: MutableState<MediaEntry?>,
    commentMedia: MutableState<MediaEntry?>,
) {
    // The scaffold padding is applied once here so every branch sits inside it, and the branches'
    // Modifier.align calls rely on this BoxScope.
    Box(
        Modifier
            .fillMaxSize()
            .padding(padding),
    ) {
        // Only show the scheduled-locked placeholder when we have a server timestamp
        // AND the server reports the phase as `"scheduled"`.
        if (vm.scheduledOpensAtEpochMs != null && vm.guestWindowPhase == "scheduled") {
            // The !! holds because the enclosing condition just saw a non-null value. The body
            // falls back to a generic localized opens-at text when the view model has no label.
            // onAutoReload is keyed on vm and localeCode, so the reload always loads with the
            // current locale.
            GalleryScheduledScreen(
                epochMs = vm.scheduledOpensAtEpochMs!!,
                title = localizedString(R.string.live_window_scheduled_title, localeCode),
                body =
                    localizedString(
                        R.string.live_window_scheduled_body,
                        localeCode,
                        vm.scheduledOpensAtLabel
                            ?: localizedString(R.string.live_window_opens_at_fallback, localeCode),
                    ),
                localeCode = localeCode,
                tokenForAutoReload = localeCode,
                onAutoReload = remember(vm, localeCode) { { vm.load(localeCode) } },
            )
        } else if (vm.guestWindowPhase == "lapsed") {
            // Reached for phase "lapsed" even when media is already loaded. For example, phase
            // "lapsed" with 20 entries still shows this locked screen, not the grid.
            GalleryWindowLockedScreen(
                title = localizedString(R.string.live_window_lapsed_title, localeCode),
                body = localizedString(R.string.live_window_lapsed_body, localeCode),
            )
        } else if (vm.guestWindowPhase == "none") {
            // Phase "none" gets the same locked layout with its own strings. Any other phase,
            // including null, falls through to the content states below.
            GalleryWindowLockedScreen(
                title = localizedString(R.string.live_window_none_title, localeCode),
                body = localizedString(R.string.live_window_none_body, localeCode),
            )
        } else if (vm.isLoading && vm.media.isEmpty()) {
            // The spinner shows only while nothing has loaded yet. A reload with media already
            // present skips this branch and keeps the grid on screen instead of replacing it.
            Column(
                modifier = Modifier.align(Alignment.Center),
            ) {
                // The callbacks are wrapped in remember so StoryRingRow gets the same lambda
                // instances across recompositions. They are rebuilt only when vm, or vm and
                // eventToken, change.
                StoryRingRow(
                    eventToken = eventToken,
                    storyBundles = vm.storyBundles,
                    pinnedSessionId = vm.storyViewerSessionId,
                    localeCode = localeCode,
                    onAddFromGallery =
                        remember(vm) {
                            { requestStoryUpload() }
                        },
                    onOpenStory =
                        remember(vm, eventToken) {
                            { b -> openStoryViewer(b) }
                        },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                )
                // Centered horizontally beneath the story row inside the centered column.
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
        } else if (vm.errorMessage != null && vm.media.isEmpty()) {
            // The error layout appears only when there is no media. If a refresh fails with photos
            // already loaded, errorMessage is set but the grid stays visible.
            Column(
                modifier =
                    Modifier
                        .align(Alignment.Center)
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                StoryRingRow(
                    eventToken = eventToken,
                    storyBundles = vm.storyBundles,
                    pinnedSessionId = vm.storyViewerSessionId,
                    localeCode = localeCode,
                    onAddFromGallery =
                        remember(vm) {
                            { requestStoryUpload() }
                        },
                    onOpenStory =
                        remember(vm, eventToken) {
                            { b -> openStoryViewer(b) }
                        },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                )
                Text(
                    localizedString(R.string.cant_load_gallery, localeCode),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The raw message is shown under the localized heading. It is read again through
                // let because the property is re-read on each access.
                vm.errorMessage?.let { Text(it) }
                // Retry reloads with the current locale. The lambda is keyed on vm and localeCode,
                // like the scheduled auto-reload.
                Button(onClick = remember(vm, localeCode) { { vm.load(localeCode) } }) {
                    GalleryRetryLabel(localeCode)
                }
            }
        } else if (vm.media.isEmpty()) {
            Column(
                // Scrollable, like the error branch, so pull to refresh also reaches an empty gallery.
                modifier =
                    Modifier.align(Alignment.Center).verticalScroll(rememberScrollState()).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                StoryRingRow(
                    eventToken = eventToken,
                    storyBundles = vm.storyBundles,
                    pinnedSessionId = vm.storyViewerSessionId,
                    localeCode = localeCode,
                    onAddFromGallery =
                        remember(vm) {
                            { requestStoryUpload() }
                        },
                    onOpenStory =
                        remember(vm, eventToken) {
                            { b -> openStoryViewer(b) }
                        },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                )
                Text(localizedString(R.string.no_photos_yet, localeCode))
                Text(localizedString(R.string.no_photos_footer, localeCode))
                // This remember has no keys, so the lambda keeps the showUpload holder from the
                // first composition. Setting it to true is the only effect.
                Button(onClick = remember { { showUpload.value = true } }) {
                    GalleryNoPhotosLabel(localeCode)
                }
            }
        } else {
            // With a single column the grid runs edge to edge with 0dp padding. With two or more
            // columns it gets 4dp on every side. For example, columnCount 1 gives 0dp and
            // columnCount 3 gives 4dp horizontally and vertically.
            Column(
                modifier =
                    Modifier.fillMaxSize().padding(
                        horizontal = if (columnCount.value == 1) 0.dp else 4.dp,
                    ).padding(
                        vertical = if (columnCount.value == 1) 0.dp else 4.dp,
                    ),
            ) {
                StoryRingRow(
                    eventToken = eventToken,
                    storyBundles = vm.storyBundles,
                    pinnedSessionId = vm.storyViewerSessionId,
                    localeCode = localeCode,
                    onAddFromGallery =
                        remember(vm) {
                            { requestStoryUpload() }
                        },
                    onOpenStory =
                        remember(vm, eventToken) {
                            { b -> openStoryViewer(b) }
                        },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                )
                // The banner appears only when socialBootstrapError is non-null, as the localized
                // heading, a newline, then the raw error. The padding before and after the
                // background gives a 12dp outer margin and 12dp of inner space inside the colored
                // area.
                vm.socialBootstrapError?.let { sb ->
                    Text(
                        text =
                            localizedString(R.string.gallery_social_bootstrap_failed, localeCode) +
                                "\n" +
                                sb,
                        modifier =
                            Modifier
                                .padding(12.dp)
                                .background(MaterialTheme.colorScheme.errorContainer)
                                .padding(12.dp),
                    )
                }
                // weight(1f) gives the grid all the height left below the story row and any
                // banner, so the grid scrolls on its own. The 96dp bottom content padding lets the
                // last row scroll 96dp above the bottom edge. The unkeyed onSelect and
                // onOpenComments lambdas only store the tapped entry in the caller's state.
                GalleryMasonryGrid(
                    photos = vm.media,
                    cols = columnCount.value,
                    localeCode = localeCode,
                    viewModel = vm,
                    onSelect = remember { { entry -> viewerStart.value = entry } },
                    onOpenComments = remember { { entry -> commentMedia.value = entry } },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = 96.dp),
                )
            }
        }
    }
}
