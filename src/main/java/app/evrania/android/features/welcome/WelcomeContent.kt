/*
 * Lays out the welcome screen as one centred, scrollable column: tagline, subtitle, then either a
 * scan button or a notice that scanning is unavailable, then the manual entry section and, while
 * it is open, a footer with a sample link. Every text is looked up for localeCode. The screen's
 * state comes in as MutableState holders that the caller owns; this function only writes to them
 * from click and edit callbacks (showScanner, manualExpanded, manualCode, showManualHelp) or hands
 * them on to router.open. ManualEntrySection gets plain values plus callbacks, so all writes back
 * to state happen here.
 */
package app.evrania.android.features.welcome

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.evrania.android.R
import app.evrania.android.app.AppRouter
import app.evrania.android.core.AppConfig
import app.evrania.android.core.localizedString

/**
 * The welcome body: tagline, the scan button (or the scanner-unavailable notice on a device
 * without a camera) and the manual token entry. The scaffold's padding is not handed down, so the
 * column keeps clear of the system bars and the top app bar itself.
 */
@Composable
internal fun WelcomeContent(
    localeCode: String,
    hasCamera: Boolean,
    router: AppRouter,
    showScanner: MutableState<Boolean>,
    manualExpanded: MutableState<Boolean>,
    chevronRotation: Float,
    manualCode: MutableState<String>,
    showManualHelp: MutableState<Boolean>,
) {
    // Order matters: the insets and the top-bar offset come before verticalScroll, so they stay
    // fixed around the scrolling area. The 24dp padding comes after it, so it sits inside the
    // scrolled content and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(top = TopAppBarDefaults.TopAppBarExpandedHeight)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            localizedString(R.string.welcome_tagline, localeCode),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center
        )
        Text(
            localizedString(R.string.welcome_subtitle, localeCode),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        // With no camera there is no scan button at all, only the title and body of the
        // unavailable notice; manual entry below stays the only way in.
        if (hasCamera) {
            Button(onClick = { showScanner.value = true }, modifier = Modifier.fillMaxWidth()) {
                // The icon has no description because the text beside it already names the action.
                Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(localizedString(R.string.welcome_scan_button, localeCode))
            }
        } else {
            Text(
                localizedString(R.string.scanner_unavailable_title, localeCode),
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                localizedString(R.string.scanner_unavailable_body, localeCode),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
        }
        // Opening reads manualCode.value when the button is clicked, not at composition, so
        // router.open gets whatever was typed last.
        ManualEntrySection(
            localeCode = localeCode,
            manualExpanded = manualExpanded.value,
            onToggleExpanded = { manualExpanded.value = !manualExpanded.value },
            chevronRotation = chevronRotation,
            manualCode = manualCode.value,
            onManualCodeChange = { manualCode.value = it },
            onOpenEvent = { router.open(manualCode.value) },
            onShowHelp = { showManualHelp.value = true }
        )
        // The footer appears only while the manual section is open. It fills manual_footer_format
        // with the sample event link for the current locale.
        if (manualExpanded.value) {
            Text(
                localizedString(R.string.manual_footer_format, localeCode, AppConfig.sampleEventLink(localeCode)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }
}
