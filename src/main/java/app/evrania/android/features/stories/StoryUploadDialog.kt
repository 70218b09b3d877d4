/*
 * Shows a dialog whose confirm button opens the system picker for images only. The chosen URI is
 * read in full on the IO dispatcher and passed through ImagePreparation.prepareImageForUpload. The
 * first element of that result is then submitted through the GalleryViewModel for the given event
 * token. The coroutine writes the remembered busy and error state, and the dialog body and buttons
 * read it, so the spinner, error line and enabled flags follow each attempt. A non-null URL from
 * the view model dismisses the dialog; a null one or an exception leaves it open with a localized
 * message.
 */
package app.evrania.android.features.stories

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.evrania.android.R
import app.evrania.android.core.localizedString
import app.evrania.android.features.gallery.GalleryViewModel
import app.evrania.android.features.upload.ImagePreparation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog che apre il picker immagini di sistema (PickVisualMedia, no
 * permessi) e carica l'immagine scelta come storia per l'evento
 * identificato dal token. Gli errori vengono mostrati inline; il dialog
 * non si chiude mentre il caricamento è in corso.
 */
@Composable
fun StoryUploadDialog(
    eventToken: String,
    localeCode: String,
    viewModel: GalleryViewModel,
    onDismiss: () -> Unit,
    onDisplayNameRequired: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True from the start of an upload until its finally block; while it is set, both buttons are
    // disabled and outside taps are ignored.
    var busy by remember { mutableStateOf(false) }
    // Localized message shown under the description; null hides it, and each new upload clears it
    // before starting.
    var error by remember { mutableStateOf<String?>(null) }
    // Resolved in composition, since the picker's coroutine cannot call localizedString.
    val decodeFailedText = localizedString(R.string.story_upload_decode_failed, localeCode)
    val eventInactiveText = localizedString(R.string.story_upload_error_event_inactive, localeCode)
    val genericErrorText = localizedString(R.string.story_upload_error_generic, localeCode)

    // A null URI, as when the user backs out of the picker, returns at once without touching busy
    // or error.
    val pickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            uri ?: return@rememberLauncherForActivityResult
            scope.launch {
                busy = true
                error = null
                try {
                    // Reading and compressing run off the main thread; if openInputStream returns
                    // null, the !! throws and the catch shows the generic text.
                    val compressed = withContext(Dispatchers.IO) {
                        ImagePreparation.prepareImageForUpload(
                            context.contentResolver.openInputStream(uri)!!.use { it.readBytes() },
                        ).first
                    }
                    // Suspends until the view model reports the result; a null URL is treated as a
                    // failure without any exception.
                    val tokenizedUrl = viewModel.submitStoryToEventAndAwait(
                        eventToken = eventToken,
                        bytes = compressed,
                    )
                    if (tokenizedUrl != null) {
                        onDismiss()
                    } else {
                        error = decodeFailedText
                    }
                } catch (e: Throwable) {
                    // A missing message becomes empty, matches no branch and so yields the generic
                    // text.
                    val msg = (e.message ?: "").lowercase()
                    // Branches are tested in order, so a message containing both "401" and "event
                    // not active" takes the first. "Error 403 Forbidden" lowercases to contain
                    // "403" and shows the inactive-event text.
                    error = when {
                        "401" in msg || "unauthorized" in msg -> {
                            // The caller is asked for a display name while the dialog itself still
                            // shows the generic error.
                            onDisplayNameRequired()
                            genericErrorText
                        }
                        "403" in msg || "event not active" in msg ->
                            eventInactiveText
                        else -> genericErrorText
                    }
                } finally {
                    // Runs after success, failure and exception alike, re-enabling both buttons
                    // and the outside-tap dismissal.
                    busy = false
                }
            }
        },
    )

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = {
            Text(localizedString(R.string.story_upload_title, localeCode))
        },
        text = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    localizedString(R.string.story_upload_description, localeCode),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The spinner appears only during an upload and sits above any error text.
                if (busy) {
                    Spacer(Modifier.height(12.dp))
                    CircularProgressIndicator()
                }
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    pickLauncher.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly
                        )
                    )
                },
                enabled = !busy,
            ) {
                // The button stays disabled during an upload, so a second pick cannot start while
                // one is running.
                Text(localizedString(R.string.story_upload_pick, localeCode))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                // Calls onDismiss directly and is disabled while busy.
                Text(localizedString(R.string.story_upload_dismiss, localeCode))
            }
        },
    )
}
