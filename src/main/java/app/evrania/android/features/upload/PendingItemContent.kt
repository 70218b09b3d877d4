/*
 * Renders one pending upload as a name line and a localized status line, reading the item's state
 * and error from the shared map keyed by item id.
 */
package app.evrania.android.features.upload

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.font.FontWeight
import app.evrania.android.R
import app.evrania.android.core.localizedString

@Composable
internal fun PendingItemContent(
    item: PendingItem,
    states: SnapshotStateMap<String, Pair<QueueState, String?>>,
    localeCode: String,
) {
    // Items with no map entry count as idle with no error message.
    val state = states[item.id]?.first ?: QueueState.Idle
    val errorMessage = states[item.id]?.second
    Column {
        val fileName = item.uri.lastPathSegment
        // Falls back to the item id when the URI has no last path segment.
        Text(fileName ?: item.id, fontWeight = FontWeight.Medium)
        val statusText =
            when (state) {
                QueueState.Uploading -> localizedString(R.string.uploading, localeCode)
                QueueState.Success -> localizedString(R.string.upload_status_uploaded, localeCode)
                QueueState.Failed -> {
                    val failedLabel = localizedString(R.string.upload_status_failed, localeCode)
                    // The error is appended after a spaced dash only when present; otherwise the
                    // failed label stands alone.
                    val suffix = if (errorMessage != null) " — " + errorMessage else ""
                    failedLabel + suffix
                }
                // Idle shows an empty status line.
                QueueState.Idle -> ""
            }
        Text(statusText, style = MaterialTheme.typography.bodySmall)
    }
}
