package app.evrania.android.features.upload

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.evrania.android.R
import app.evrania.android.core.EvraniaApiClient
import app.evrania.android.core.withAppLocale
import app.evrania.android.features.gallery.GalleryViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun CoroutineScope.uploadGalleryPending(
    viewModel: GalleryViewModel,
    context: Context,
    localeCode: String,
    displayName: MutableState<String>,
    api: EvraniaApiClient,
    eventToken: String,
    banner: MutableState<String?>,
    uploading: MutableState<Boolean>,
    pending: MutableState<List<PendingItem>>,
    states: SnapshotStateMap<String, Pair<QueueState, String?>>,
    failed: Boolean,
    statusLine: MutableState<String>,
    uploadJob: MutableState<Job?>,
) {
    val typedName = displayName.value.trim()
    var updateError: String? = null
    if (typedName.length < 2) {
        // A name under two characters is not sent; a null update is made only to create a missing
        // profile.
        if (viewModel.guestProfile == null) {
            runCatching { api.updateProfile(eventToken, null).also(viewModel::updateLocalGuestProfile) }
        }
    } else {
        runCatching { api.updateProfile(eventToken, typedName).also(viewModel::updateLocalGuestProfile) }
            .onFailure { updateError = it.message }
    }
    // The stored profile name is used, not the typed text, so an update that failed above falls
    // back to the existing name; with none, the banner shows why that update failed.
    val displayNameForUpload = viewModel.guestProfile?.displayName?.trim().orEmpty()
    if (displayNameForUpload.isEmpty()) {
        banner.value = updateError ?: context.withAppLocale(localeCode).getString(R.string.upload_name_required)
        return
    }
    uploading.value = true
    try {
        // A retry only resends items that failed, never started or were interrupted.
        val items = pending.value.filter { item ->
            val st = states[item.id]?.first ?: QueueState.Idle
            if (failed) st == QueueState.Failed || st == QueueState.Idle || st == QueueState.Uploading
            else st != QueueState.Success
        }
        val total = items.size
        for ((index, item) in items.withIndex()) {
            if (!isActive) break
            states[item.id] = QueueState.Uploading to null
            statusLine.value = context.withAppLocale(localeCode).getString(R.string.upload_progress_format, index + 1, total)
            try {
                // Only the upload runs on the IO dispatcher; the state updates below run on the
                // scope's own dispatcher after it returns.
                withContext(Dispatchers.IO) { uploadPendingItem(context, eventToken, api, viewModel, item, displayNameForUpload) }
                // Checked again after the upload so that a cancelled run leaves the item as
                // Uploading, which a retry resends.
                if (!isActive) break
                states[item.id] = QueueState.Success to null
                viewModel.refreshBootstrap()
            } catch (e: CancellationException) {
                break
            } catch (e: Throwable) {
                // An error raised because the scope was cancelled is not recorded as a failure.
                if (!isActive) break
                states[item.id] = QueueState.Failed to (e.message ?: "Failed")
            }
        }
    } finally {
        // When cancelled, the uploading flag and status line are left as they are, but the job
        // slot is always cleared.
        if (isActive) {
            uploading.value = false
            statusLine.value = ""
        }
        uploadJob.value = null
    }
}
