/*
 * Shows one event's media gallery with a scaffold, pull-to-refresh, a floating control bar and a
 * stack of overlays: story viewer, story upload, name gate, photo pager, upload screen, comment
 * sheet and leave confirmation. Remembered flags and holders decide which overlays are drawn, and
 * the content composable gets some holders directly so it can open overlays by writing to them.
 * The view model loads again whenever the event token or locale changes. The grid's column count
 * is persisted per event in DataStore and read back as a flow.
 */
package app.evrania.android.features.gallery

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.evrania.android.R
import app.evrania.android.core.GalleryLayoutStore
import app.evrania.android.core.ServiceLocator
import app.evrania.android.core.StorySeenStore
import app.evrania.android.core.localizedString
import app.evrania.android.features.stories.StoryNameGateDialog
import app.evrania.android.features.stories.StoryOrder
import app.evrania.android.features.stories.StoryUploadDialog
import app.evrania.android.features.stories.StoryViewerDialog
import app.evrania.android.features.upload.UploadGalleryScreen
import app.evrania.android.models.MediaEntry
import app.evrania.android.models.StoryBundleDto

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GalleryScreen(
    eventToken: String,
    localeCode: String,
) {
    // The router is used only by the leave dialog's confirm button, which clears the current
    // event.
    val appRouter = ServiceLocator.appRouter
    val coroutineScope = rememberCoroutineScope()
    // Keying by eventToken gives each event its own view model instance, and the factory lambda
    // runs only when no instance exists yet for that key.
    val viewModel: GalleryViewModel = viewModel(key = eventToken) { GalleryViewModel(eventToken) }
    // Until the DataStore flow emits, the grid lays out with one column, and the column picker
    // marks this initial value.
    val columnCount = GalleryLayoutStore.columnCountFlow(ServiceLocator.dataStore, eventToken)
        .collectAsState(initial = 1)

    // A change to either key cancels the running effect and starts a new load, so switching locale
    // fetches localized data again.
    LaunchedEffect(eventToken, localeCode) {
        viewModel.load(localeCode = localeCode)
    }

    // A non-null session shows the story viewer, with the queue and the starting slide fixed at
    // the moment the viewer opens.
    var storyViewerSession by remember { mutableStateOf<StoryViewerSession?>(null) }
    var showStoryUploadDialog by remember { mutableStateOf(false) }
    // These three holders stay as MutableState objects instead of delegated vars because the
    // holders themselves go to GalleryScreenContent, which sets them to open the pager, the upload
    // screen or the comment sheet.
    val mediaForPager = remember { mutableStateOf<MediaEntry?>(null) }
    var showStoryNameGate by remember { mutableStateOf(false) }
    val commentMedia = remember { mutableStateOf<MediaEntry?>(null) }
    val showUploadGallery = remember { mutableStateOf(false) }
    // Opens the story upload dialog once the name gate has saved a name.
    var pendingStoryUploadAfterName by remember { mutableStateOf(false) }
    var showLeaveDialog by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }

    // A display name counts as missing when it is null or shorter than 2 characters after
    // trimming, so " A " is rejected. In that case the name gate opens first, and the pending flag
    // makes the upload dialog follow once a name is saved.
    fun requestStoryUpload() {
        // A null profile or a null name becomes an empty string, which has length 0 and so also
        // sends the user to the name gate.
        val n = viewModel.guestProfile?.displayName?.trim().orEmpty()
        if (n.length < 2) {
            pendingStoryUploadAfterName = true
            showStoryNameGate = true
        } else {
            showStoryUploadDialog = true
        }
    }

    fun openStoryViewer(bundle: StoryBundleDto) {
        // This runs in a coroutine because reading the seen map from DataStore suspends.
        coroutineScope.launch {
            val queue = StoryOrder.buildQueue(
                bundles = viewModel.storyBundles,
                viewerSessionId = viewModel.storyViewerSessionId,
                startBundleSessionId = bundle.sessionId,
            )
            // If the queue comes back empty, no session is created and nothing opens.
            if (queue.isEmpty()) return@launch
            val seenMap = StorySeenStore.readMap(ServiceLocator.dataStore, eventToken)
            // Only the first bundle in the queue gets a resume position from the seen map; the
            // viewer handles the slides of later bundles.
            val startIndex = StorySeenStore.resumeSlideIndex(queue.first(), seenMap)
            storyViewerSession = StoryViewerSession(queue, startIndex)
        }
    }

    // A name made only of spaces trims to "", so the localized default title is used instead.
    val eventDisplayName = viewModel.eventDisplayName?.trim()
    val title = if (eventDisplayName.isNullOrEmpty()) {
        localizedString(R.string.gallery_title, localeCode = localeCode)
    } else {
        eventDisplayName
    }

    // Children of the Box are drawn in order, so the chrome and every overlay below sit on top of
    // the scaffold.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(title) },
                )
            },
        ) { innerPadding ->
            PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = {
                    coroutineScope.launch {
                        // The flag is raised before the call, and refresh suspends until loading
                        // ends, so the indicator stays visible for the whole reload.
                        isRefreshing = true
                        viewModel.refresh(localeCode = localeCode)
                        isRefreshing = false
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
            ) {
                // The padding is empty because the PullToRefreshBox modifier already applies the
                // scaffold's innerPadding.
                GalleryScreenContent(
                    padding = PaddingValues(),
                    vm = viewModel,
                    localeCode = localeCode,
                    eventToken = eventToken,
                    requestStoryUpload = ::requestStoryUpload,
                    openStoryViewer = ::openStoryViewer,
                    showUpload = showUploadGallery,
                    columnCount = columnCount,
                    viewerStart = mediaForPager,
                    commentMedia = commentMedia,
                )
            }
        }

        // The stored locale comes back through appLocaleFlow, so onLocaleChange has nothing to do.
        GalleryFloatingChrome(
            selectedColumnCount = columnCount.value,
            onColumnCountChange = { count ->
                coroutineScope.launch {
                    // After the save, the column count flow emits the new value, and both the grid
                    // and the picker recompose with it.
                    GalleryLayoutStore.saveColumnCount(ServiceLocator.dataStore, eventToken, count)
                }
            },
            localeCode = localeCode,
            onLocaleChange = {},
            isUploading = showUploadGallery.value,
            onLeave = { showLeaveDialog = true },
            onUpload = { showUploadGallery.value = true },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        )

        storyViewerSession?.let { session ->
            StoryViewerDialog(
                eventToken = eventToken,
                queue = session.queue,
                localeCode = localeCode,
                initialSlideIndex = session.initialSlideIndex,
                onDismiss = { storyViewerSession = null },
            )
        }

        if (showStoryUploadDialog) {
            // onDisplayNameRequired follows the same path as requestStoryUpload: it marks the
            // upload as pending and opens the name gate.
            StoryUploadDialog(
                eventToken = eventToken,
                localeCode = localeCode,
                viewModel = viewModel,
                onDismiss = { showStoryUploadDialog = false },
                onDisplayNameRequired = {
                    pendingStoryUploadAfterName = true
                    showStoryNameGate = true
                },
            )
        }

        // Dismissing the gate clears the pending flag, so a later name save from another path does
        // not open the upload dialog.
        if (showStoryNameGate) {
            StoryNameGateDialog(
                eventToken = eventToken,
                localeCode = localeCode,
                viewModel = viewModel,
                onDismiss = {
                    showStoryNameGate = false
                    pendingStoryUploadAfterName = false
                },
                onSaved = {
                    showStoryNameGate = false
                    if (pendingStoryUploadAfterName) {
                        // The flag is cleared before the dialog opens, so a later save through the
                        // gate does not open the upload dialog again.
                        pendingStoryUploadAfterName = false
                        showStoryUploadDialog = true
                    }
                },
            )
        }

        // If the clicked item is no longer in the list, for example after a refresh, indexOfFirst
        // returns -1, and coerceAtLeast turns that into page 0.
        mediaForPager.value?.let { clicked ->
            val pagerIndex = viewModel.media.indexOfFirst { it.id == clicked.id }.coerceAtLeast(0)
            GalleryPhotoPagerScreen(
                eventToken = eventToken,
                photos = viewModel.media,
                initialPage = pagerIndex,
                localeCode = localeCode,
                viewModel = viewModel,
                onDismiss = { mediaForPager.value = null },
            )
        }

        // The same flag feeds isUploading on the floating chrome, so the chrome reflects the open
        // upload screen.
        if (showUploadGallery.value) {
            UploadGalleryScreen(
                eventToken = eventToken,
                localeCode = localeCode,
                viewModel = viewModel,
                onDismiss = { showUploadGallery.value = false },
            )
        }

        // The comment sheet stays open until its dismiss callback sets the holder back to null.
        commentMedia.value?.let { media ->
            PhotoInteractionSheet(
                eventToken = eventToken,
                media = media,
                localeCode = localeCode,
                viewModel = viewModel,
                onDismiss = { commentMedia.value = null },
            )
        }
    }

    // This dialog sits outside the Box, so it is composed after all the gallery overlays.
    if (showLeaveDialog) {
        AlertDialog(
            onDismissRequest = { showLeaveDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    appRouter.clearEvent()
                    showLeaveDialog = false
                }) { Text(localizedString(R.string.leave_gallery_confirm, localeCode = localeCode)) }
            },
            dismissButton = {
                TextButton(onClick = { showLeaveDialog = false }) {
                    Text(localizedString(R.string.leave_gallery_dismiss, localeCode = localeCode))
                }
            },
            title = { Text(localizedString(R.string.leave_gallery_title, localeCode = localeCode)) },
            text = { Text(localizedString(R.string.leave_gallery_message, localeCode = localeCode)) },
        )
    }
}

/** Reloads through [GalleryViewModel.load] and suspends until that load has finished. */
private suspend fun GalleryViewModel.refresh(localeCode: String) {
    // load is expected to set isLoading to true before it returns, so the wait below covers the
    // whole reload.
    load(localeCode = localeCode)
    // snapshotFlow emits the current value first, so if isLoading is already false at this point,
    // first returns at once.
    snapshotFlow { isLoading }.first { !it }
}
