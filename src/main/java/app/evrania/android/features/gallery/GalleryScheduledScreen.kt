package app.evrania.android.features.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.evrania.android.R
import app.evrania.android.core.countdownParts
import app.evrania.android.core.localizedString

import kotlinx.coroutines.delay

/**
 * Locked screen for a window that has not opened yet: title, body and, below them, a countdown to
 * [epochMs] that ticks every second. Once the time is reached it calls [onAutoReload] once.
 */
@Composable
fun GalleryScheduledScreen(
    epochMs: Long,
    title: String,
    body: String,
    localeCode: String,
    tokenForAutoReload: String,
    onAutoReload: () -> Unit,
) {
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Waits a second before each check, so a server that still answers "scheduled" after the
    // reload is asked again at most once a second.
    LaunchedEffect(epochMs, tokenForAutoReload) {
        do {
            delay(1_000)
            nowMs = System.currentTimeMillis()
        } while (nowMs < epochMs)
        onAutoReload()
    }
    val parts = countdownParts(epochMs - nowMs)
    GalleryWindowLockedScreen(title, body) {
        Text(
            localizedString(R.string.live_window_countdown_label, localeCode),
            modifier = Modifier.padding(top = 24.dp),
            style = MaterialTheme.typography.labelLarge
        )
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            listOf(
                parts.days to R.string.live_window_countdown_days,
                parts.hours to R.string.live_window_countdown_hours,
                parts.minutes to R.string.live_window_countdown_minutes,
                parts.seconds to R.string.live_window_countdown_seconds,
            ).forEach { (value, label) ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(value.toString(), style = MaterialTheme.typography.headlineMedium)
                    Text(
                        localizedString(label, localeCode),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
