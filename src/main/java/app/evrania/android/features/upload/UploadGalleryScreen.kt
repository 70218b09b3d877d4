/*
 * Shows a full-screen dialog where a guest names themselves, picks photos and videos into a grid,
 * and uploads them to an event. UploadGalleryScreen keeps its state in remembered holders and
 * passes the holders to uploadGalleryPending, which writes them back. The states map, keyed by
 * each item's random id, drives the grid overlays, the summary flags and the rules for closing the
 * dialog. uploadPendingItem takes one item through a temp-file copy, createGuestUpload, a storage
 * transfer, confirm and publish, then prepends the result to the gallery view model. Video
 * confirmations go through confirmUploadWithRetries, and the temp file is deleted on every exit
 * path.
 */
package app.evrania.android.features.upload

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.evrania.android.R
import app.evrania.android.core.ServiceLocator
import app.evrania.android.core.EvraniaApiClient
import app.evrania.android.core.EvraniaApiError
import app.evrania.android.core.localizedString
import app.evrania.android.features.gallery.GalleryViewModel
import app.evrania.android.models.CreateUploadRequest
import app.evrania.android.models.CreateUploadResult
import app.evrania.android.models.MediaEntry
import app.evrania.android.models.PublishPhotoEntry
import app.evrania.android.models.PublishPhotosRequest
import coil3.compose.AsyncImage
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Builds the upload dialog from remembered state and recomputes the summary flags on each
 * composition. Closing it is gated by requestDismiss, which either closes at once or opens the
 * discard or leave dialog. The upload button starts uploadGalleryPending in the screen's coroutine
 * scope and keeps its Job, so both confirm dialogs can cancel it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadGalleryScreen(
    eventToken: String,
    localeCode: String,
    viewModel: GalleryViewModel,
    onDismiss: () -> Unit,
) {
    // The context and api client are captured here and handed to uploadGalleryPending, which runs
    // outside composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = ServiceLocator.apiClient
    // The states uploadGalleryPending writes are held as objects and read here through delegates.
    // The name is seeded from the profile only on first composition. Later profile changes do not
    // overwrite what the user typed.
    val guestNameState = remember { mutableStateOf(viewModel.guestProfile?.displayName.orEmpty()) }
    var guestName by guestNameState
    val pendingState = remember { mutableStateOf(listOf<PendingItem>()) }
    var pending by pendingState
    // Queue state per PendingItem.id, paired with an optional string. A missing entry is read as
    // Idle everywhere below, so a removed or cleared id never breaks a lookup.
    val states = remember { mutableStateMapOf<String, Pair<QueueState, String?>>() }
    val uploadingState = remember { mutableStateOf(false) }
    var isUploading by uploadingState
    val statusNoteState = remember { mutableStateOf("") }
    var statusNote by statusNoteState
    val uploadJobState = remember { mutableStateOf<Job?>(null) }
    var uploadJob by uploadJobState
    val bannerState = remember { mutableStateOf<String?>(null) }
    var banner by bannerState
    // leaveDialog asks while an upload is running, and discardDialog asks while items wait
    // un-uploaded. Each confirm path resets different state.
    var leaveDialog by remember { mutableStateOf(false) }
    var discardDialog by remember { mutableStateOf(false) }

    // Both flags come from pending plus states. For example, three items in Success, Success and
    // Failed give failures true and allDone false.
    val failures = pending.any { (states[it.id]?.first ?: QueueState.Idle) == QueueState.Failed }
    // The non-empty check keeps an empty list from counting as done, since all() on an empty list
    // is true.
    val allDone =
        pending.isNotEmpty() &&
            pending.all { (states[it.id]?.first ?: QueueState.Idle) == QueueState.Success }
    // Once any item is queued, or while an upload runs, outside taps stop closing the dialog and
    // back presses go through requestDismiss.
    val blockDismiss = pending.isNotEmpty() || isUploading

    // maxItems limits a single pick to ten. Results are appended after the items already queued,
    // and an empty result (the picker was cancelled) changes nothing.
    val picker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia(maxItems = 10),
        ) { uris ->
            if (uris.isEmpty()) return@rememberLauncherForActivityResult
            // seen holds the URI strings already queued and grows while the batch is walked, so a
            // repeat within one pick is dropped too. If A is queued and the user picks A and B,
            // only B is added.
            val next = pending.toMutableList()
            val seen = next.map { it.uri.toString() }.toMutableSet()
            for (u in uris) {
                val key = u.toString()
                if (seen.add(key)) {
                    // Items are keyed by a fresh random id rather than by URI. That id is the grid
                    // key and the states key.
                    val id = UUID.randomUUID().toString()
                    next.add(PendingItem(id = id, uri = u))
                    // Seeding Idle makes the new cell show its remove button straight away.
                    states[id] = QueueState.Idle to null
                }
            }
            // A new list is assigned rather than the old one mutated, so the state holder sees a
            // changed value and the grid recomposes.
            pending = next
        }

    // The order of the checks matters: a running upload asks to leave before allDone is looked at.
    // With nothing queued, or every item in Success, the dialog closes directly. Anything else,
    // such as idle or failed items, asks to discard.
    fun requestDismiss() {
        when {
            pending.isEmpty() -> onDismiss()
            isUploading -> leaveDialog = true
            allDone -> onDismiss()
            else -> discardDialog = true
        }
    }

    // The handler is enabled only while dismissing is blocked. While the dialog has focus, its own
    // back press goes to onDismissRequest, which asks first in the same case.
    BackHandler(enabled = blockDismiss) { requestDismiss() }

    // Outside taps close the dialog only when nothing blocks dismissal. Otherwise the back press
    // reaches onDismissRequest and is routed through requestDismiss.
    Dialog(
        onDismissRequest = { if (blockDismiss) requestDismiss() else onDismiss() },
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
                dismissOnBackPress = true,
                dismissOnClickOutside = !blockDismiss,
            ),
    ) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopAppBar(
                    title = { Text(text = localizedString(R.string.upload_title, localeCode)) },
                    navigationIcon = {
                        Icon(
                            imageVector = Icons.Outlined.Close,
                            contentDescription = null,
                            modifier =
                                Modifier
                                    .padding(12.dp)
                                    .clickable {
                                        // The close icon applies the same rule as
                                        // onDismissRequest, so every close path shares one
                                        // decision.
                                        if (blockDismiss) {
                                            requestDismiss()
                                        } else {
                                            onDismiss()
                                        }
                                    },
                        )
                    },
                    actions = {
                        if (allDone) {
                            // When every item has succeeded, this action closes without asking.
                            TextButton(onClick = { onDismiss() }) {
                                UploadGalleryBannerOkLabel(localeCode = localeCode)
                            }
                        } else if (pending.isNotEmpty() && !isUploading) {
                            // Discard is offered only while items exist and no upload is running.
                            // During an upload, leaving goes through the leave dialog instead.
                            TextButton(onClick = { discardDialog = true }) {
                                UploadDiscardCancelLabel(localeCode = localeCode)
                            }
                        }
                    },
                )
            },
        ) { padding ->
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(paddingValues = padding)
                        .padding(horizontal = GalleryDesign.HorizontalPadding),
            ) {
                Spacer(modifier = Modifier.size(12.dp))
                OutlinedTextField(
                    value = guestName,
                    onValueChange = { guestName = it },
                    label = {
                        Text(text = localizedString(R.string.upload_display_name_placeholder, localeCode))
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors =
                        OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = GalleryDesign.Burgundy,
                            cursorColor = GalleryDesign.Burgundy,
                        ),
                )
                Spacer(modifier = Modifier.size(16.dp))
                // With nothing queued, the whole empty area is a tap target that opens the picker
                // for images and videos. The grid branch has no picker entry.
                if (pending.isEmpty()) {
                    Column(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .clickable {
                                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                                },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.PhotoLibrary,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(modifier = Modifier.size(12.dp))
                        Text(
                            text = localizedString(R.string.upload_gallery_pick, localeCode),
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        Spacer(modifier = Modifier.size(8.dp))
                        Text(
                            text = localizedString(R.string.upload_gallery_hint, localeCode),
                            style = MaterialTheme.typography.labelLarge,
                            color = GalleryDesign.Muted,
                        )
                    }
                } else {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        // Keying by id keeps each cell's state tied to its item when another item
                        // is removed and the cells shift.
                        items(pending, key = { it.id }) { item ->
                            val qs = states[item.id]?.first ?: QueueState.Idle
                            Column(modifier = Modifier.padding(4.dp)) {
                                Box(
                                    modifier = Modifier.aspectRatio(1f),
                                ) {
                                    AsyncImage(
                                        model = item.uri,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                    Box(
                                        modifier =
                                            Modifier
                                                .align(Alignment.BottomCenter)
                                                .fillMaxWidth()
                                                .background(Color.Black.copy(alpha = 0.45f))
                                                .padding(4.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // The overlay reflects the queue state. Only Idle offers
                                        // removal, so uploading, finished or failed items stay in
                                        // the list.
                                        when (qs) {
                                            QueueState.Uploading ->
                                                CircularProgressIndicator(
                                                    modifier = Modifier.size(16.dp),
                                                    strokeWidth = 2.dp,
                                                )
                                            QueueState.Success ->
                                                Icon(
                                                    imageVector = Icons.Outlined.CheckCircle,
                                                    contentDescription = null,
                                                    tint = GalleryDesign.Burgundy,
                                                    modifier = Modifier.size(18.dp),
                                                )
                                            QueueState.Failed ->
                                                Icon(
                                                    imageVector = Icons.Outlined.ErrorOutline,
                                                    contentDescription = null,
                                                    tint = MaterialTheme.colorScheme.error,
                                                    modifier = Modifier.size(18.dp),
                                                )
                                            QueueState.Idle ->
                                                TextButton(
                                                    onClick = {
                                                        val copy = pending.toMutableList()
                                                        copy.removeAll { it.id == item.id }
                                                        pending = copy
                                                        states.remove(item.id)
                                                    },
                                                    modifier = Modifier.padding(0.dp),
                                                ) {
                                                    Text(
                                                        text = localizedString(R.string.upload_remove, localeCode),
                                                        color = Color.White,
                                                        style = MaterialTheme.typography.labelSmall,
                                                    )
                                                }
                                        }
                                    }
                                }
                                PendingItemContent(item = item, states = states, localeCode = localeCode)
                            }
                        }
                    }
                }
                // The status text is written by uploadGalleryPending through statusNoteState and
                // cleared by both confirm dialogs.
                if (statusNote.isNotEmpty()) {
                    Text(
                        text = statusNote,
                        style = MaterialTheme.typography.labelMedium,
                        color = GalleryDesign.Muted,
                    )
                }
                if (failures) {
                    Text(
                        text = localizedString(R.string.upload_some_failed, localeCode),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                Spacer(modifier = Modifier.size(12.dp))
                HorizontalDivider(color = GalleryDesign.BorderLight)
                Spacer(modifier = Modifier.size(12.dp))
                // The guard repeats the enabled condition, so a second tap that arrives before
                // recomposition starts no second upload. State holders are passed instead of
                // values, so the coroutine reads and writes what the screen shows.
                Button(
                    onClick = {
                        if (isUploading || pending.isEmpty()) return@Button
                        uploadJob =
                            scope.launch {
                                uploadGalleryPending(
                                    viewModel = viewModel,
                                    context = context,
                                    localeCode = localeCode,
                                    displayName = guestNameState,
                                    api = api,
                                    eventToken = eventToken,
                                    banner = bannerState,
                                    uploading = uploadingState,
                                    pending = pendingState,
                                    states = states,
                                    failed = failures,
                                    statusLine = statusNoteState,
                                    uploadJob = uploadJobState,
                                )
                            }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = pending.isNotEmpty() && !isUploading,
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = GalleryDesign.Burgundy,
                            contentColor = GalleryDesign.OnBurgundy,
                        ),
                ) {
                    // The spinner sits beside the label only while isUploading is true.
                    if (isUploading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            strokeWidth = 3.dp,
                            color = GalleryDesign.OnBurgundy,
                        )
                        Spacer(modifier = Modifier.size(8.dp))
                    }
                    UploadButtonLabel(localeCode = localeCode, allOk = allDone, failed = failures, uploading = isUploading)
                }
            }
        }
    }

    // A non-null banner shows a notice. Both OK and dismiss set it back to null.
    if (banner != null) {
        AlertDialog(
            onDismissRequest = { banner = null },
            confirmButton = {
                TextButton(onClick = { banner = null }) {
                    UploadGalleryBannerOkLabel(localeCode = localeCode)
                }
            },
            title = { Text(text = localizedString(R.string.notice, localeCode)) },
            text = { Text(text = banner ?: "") },
        )
    }

    // Discard cancels any running job, clears the queue, its states and the status, and then
    // closes the screen.
    if (discardDialog) {
        AlertDialog(
            onDismissRequest = { discardDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        uploadJob?.cancel()
                        uploadJob = null
                        isUploading = false
                        statusNote = ""
                        pending = listOf()
                        states.clear()
                        discardDialog = false
                        onDismiss()
                    },
                ) {
                    UploadDiscardConfirmLabel(localeCode = localeCode)
                }
            },
            dismissButton = {
                TextButton(onClick = { discardDialog = false }) {
                    UploadDiscardCancelLabel(localeCode = localeCode)
                }
            },
            title = { Text(text = localizedString(R.string.upload_discard_title, localeCode)) },
            text = { Text(text = localizedString(R.string.upload_discard_message, localeCode)) },
        )
    }

    // Leaving cancels the job and resets the upload flags but keeps pending and states as they are
    // before closing.
    if (leaveDialog) {
        AlertDialog(
            onDismissRequest = { leaveDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        uploadJob?.cancel()
                        uploadJob = null
                        isUploading = false
                        statusNote = ""
                        leaveDialog = false
                        onDismiss()
                    },
                ) { UploadLeaveConfirmLabel(localeCode = localeCode) }
            },
            dismissButton = {
                TextButton(onClick = { leaveDialog = false }) {
                    UploadLeaveCancelLabel(localeCode = localeCode)
                }
            },
            title = { Text(text = localizedString(R.string.upload_leave_title, localeCode)) },
            text = { Text(text = localizedString(R.string.upload_leave_message, localeCode)) },
        )
    }
}

/**
 * Uploads one picked item and publishes it under displayName. It returns only after the entry has
 * been prepended to the view model, and any failure from a call below propagates to the caller.
 */
internal suspend fun uploadPendingItem(
    context: Context,
    eventToken: String,
    api: EvraniaApiClient,
    viewModel: GalleryViewModel,
    item: PendingItem,
    displayName: String,
) {
    // copyToTempFile yields the local copy and its content type. The finally deletes the copy on
    // success, on failure and on coroutine cancellation alike.
    val (temp, contentType) = item.uri.copyToTempFile(context = context)
    try {
        // Only content types starting with image/ take this path. Everything else, including
        // unknown types, is treated as video.
        if (contentType.startsWith("image/")) {
            val original = temp.readBytes()
            // The second value from prepareImageForUpload is ignored. The request always declares
            // image/jpeg and the size of the prepared bytes, not of the original file.
            val (bytes, _) = ImagePreparation.prepareImageForUpload(original)
            val init =
                api.createGuestUpload(
                    CreateUploadRequest(
                        eventToken = eventToken,
                        contentType = "image/jpeg",
                        sizeBytes = bytes.size,
                        kind = "image",
                    ),
                )
            // Images accept only the R2 result. A Bunny result throws a 400 BadStatus, so the item
            // fails before anything is sent.
            when (init) {
                is CreateUploadResult.R2 ->
                    api.putPresignedUpload(
                        uploadURL = init.uploadUrl,
                        headers = init.headers,
                        bytes = bytes,
                    )
                is CreateUploadResult.Bunny -> throw EvraniaApiError.BadStatus(400, "Unexpected Bunny provider for image upload")
            }
            // Image confirmation is a single call without the retries videos get.
            val entry = api.confirmUpload(mediaId = init.mediaId)
            api.publishGuestPhotos(
                PublishPhotosRequest(
                    eventToken = eventToken,
                    entries =
                        listOf(
                            PublishPhotoEntry(
                                manifestPhotoId = entry.id,
                                uploaderDisplayName = displayName,
                                fileSizeBytes = bytes.size,
                            ),
                        ),
                ),
            )
            viewModel.prependUploaded(entry)
        } else {
            // A video/ content type is kept as is. Otherwise the extension picks the type:
            // "clip.MOV" lowercases to ".mov" and becomes video/quicktime, while "clip.avi" falls
            // back to video/mp4.
            val mime =
                if (contentType.startsWith("video/")) {
                    contentType
                } else {
                    val name = temp.name.lowercase()
                    if (name.endsWith(".mov")) "video/quicktime" else "video/mp4"
                }
            // The declared size is the temp file's length, converted to Int for the request.
            val size = temp.length().toInt()
            val init =
                api.createGuestUpload(
                    CreateUploadRequest(
                        eventToken = eventToken,
                        contentType = mime,
                        sizeBytes = size,
                        kind = "video",
                    ),
                )
            // The when is an expression: both branches end with the confirmed MediaEntry, which
            // the let below publishes.
            when (init) {
                is CreateUploadResult.R2 -> {
                    // The R2 branch sends the file itself rather than reading it into a byte array
                    // as the image path does.
                    api.putPresignedUploadFile(
                        uploadURL = init.uploadUrl,
                        headers = init.headers,
                        file = temp,
                    )
                    confirmUploadWithRetries(api, init.mediaId)
                }
                is CreateUploadResult.Bunny -> {
                    // Bunny results go through a tus upload, and the progress callback discards
                    // its updates.
                    val tusClient = BunnyTusUploader()
                    tusClient.upload(
                        file = temp,
                        contentType = mime,
                        tusEndpoint = init.tusEndpoint,
                        tus = init.tus,
                        onProgress = { _ -> },
                    )
                    confirmUploadWithRetries(api, init.mediaId)
                }
            }.let { entry ->
                api.publishGuestPhotos(
                    PublishPhotosRequest(
                        eventToken = eventToken,
                        entries =
                            listOf(
                                PublishPhotoEntry(
                                    manifestPhotoId = entry.id,
                                    uploaderDisplayName = displayName,
                                    fileSizeBytes = maxOf(size, entry.sizeBytes ?: 0),
                                ),
                            ),
                    ),
                )
                viewModel.prependUploaded(entry)
            }
        }
    } finally {
        temp.delete()
    }
}

/**
 * Calls confirmUpload up to three times and returns the first entry obtained. It waits 400 ms
 * after the first failure and 900 ms after the second, and rethrows the last error if all three
 * fail.
 */
private suspend fun confirmUploadWithRetries(
    api: EvraniaApiClient,
    mediaId: String,
): MediaEntry {
    val waitsMillis = listOf(400L, 900L)
    var lastError: Throwable? = null
    // repeat is inline, so this return leaves the whole function on the first success.
    repeat(waitsMillis.size + 1) { index ->
        try {
            return api.confirmUpload(mediaId)
        } catch (e: Throwable) {
            lastError = e
            // No delay follows the last attempt, so the worst case waits 1,300 ms in total before
            // throwing.
            if (index < waitsMillis.size) {
                delay(waitsMillis[index])
            }
        }
    }
    // Getting here means every attempt set lastError, so the IllegalStateException fallback only
    // satisfies the nullable type.
    throw lastError ?: IllegalStateException("Confirm failed")
}
