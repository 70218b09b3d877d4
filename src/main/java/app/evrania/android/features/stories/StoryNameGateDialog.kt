/*
 * Shows a modal dialog that collects a guest display name before a story can be posted, prefilled
 * from the view model's guest profile. Typing updates a local draft. The confirm button trims the
 * draft, requires at least two characters, and launches a coroutine that sends the name through
 * the API client, stores the returned profile in the view model, then calls onSaved. The busy flag
 * is read by the text field, both buttons and the dismiss handler, and it locks the dialog while
 * that request runs. A failure shows the exception message under the field and leaves the dialog
 * open.
 */
package app.evrania.android.features.stories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import app.evrania.android.R
import app.evrania.android.core.ServiceLocator
import app.evrania.android.core.EvraniaApiClient
import app.evrania.android.core.localizedString
import app.evrania.android.features.gallery.GalleryViewModel
import kotlinx.coroutines.launch

/**
 * Gate modale: il guest deve avere un nome prima di postare una story.
 * Valore iniziale = `viewModel.guestProfile?.displayName`.
 * Su SALVA (nome di almeno 2 caratteri) salva il nome e chiama `onSaved`.
 */
@Composable
fun StoryNameGateDialog(
    eventToken: String,
    localeCode: String,
    viewModel: GalleryViewModel,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // The scope is tied to this composition, so a pending save is cancelled if the dialog leaves
    // the tree.
    val scope = rememberCoroutineScope()
    val apiClient: EvraniaApiClient = ServiceLocator.apiClient

    // Remembered once, so later changes to the view model's profile do not overwrite what the user
    // is typing; a missing profile or name starts with an empty field.
    var draft by remember { mutableStateOf(viewModel.guestProfile?.displayName ?: "") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // La chiusura e' ignorata mentre il salvataggio e' in corso
    val dismissUnlessBusy = remember(onDismiss) { { if (!busy) onDismiss() } }

    AlertDialog(
        onDismissRequest = dismissUnlessBusy,
        title = { Text(localizedString(R.string.story_name_gate_title, localeCode)) },
        text = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    localizedString(R.string.story_name_gate_description, localeCode),
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = draft,
                    onValueChange = {
                        draft = it
                    },
                    enabled = !busy,
                    singleLine = true,
                    label = { Text(localizedString(R.string.guest_name_prompt_label, localeCode)) },
                )
                // Set only after a failed save, and it stays shown until a later failure replaces
                // its message.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val clean = draft.trim()
                    if (clean.length < 2 || busy) return@Button
                    scope.launch {
                        // Set before the request so that the field, both buttons and outside-tap
                        // dismissal stay disabled while it runs.
                        busy = true
                        try {
                            // The trimmed value is what gets sent: "  Al " becomes "Al", length 2,
                            // and passes, while " A " trims to "A" and the click returns before
                            // launching.
                            val updated = apiClient.updateProfile(eventToken, displayName = clean)
                            // The view model receives the profile returned by the server, and only
                            // after the call succeeds.
                            viewModel.updateLocalGuestProfile(updated)
                            // onSaved runs before busy is reset, so the caller may remove the
                            // dialog while this coroutine is still finishing.
                            onSaved()
                        } catch (e: Exception) {
                            // Il dialog resta aperto con l'errore, cosi' l'utente puo' riprovare
                            error = e.message
                        }
                        // Reached after both a success and a caught failure, re-enabling the
                        // controls so the user can retry.
                        busy = false
                    }
                },
                enabled = !busy && draft.trim().length >= 2,
            ) {
                Text(localizedString(R.string.story_name_gate_save, localeCode))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                // Cancel calls onDismiss directly, so its enabled flag alone blocks it during a
                // save.
                Text(localizedString(R.string.cancel, localeCode))
            }
        },
    )
}
