/*
 * Shows the welcome screen, where a user reaches an event either by scanning a QR code or by
 * typing an event token by hand. WelcomeScreen holds all UI state in remembered MutableState
 * holders and passes them, or plain values and callbacks, down to the composables that draw the
 * top bar, content and manual-entry panel. Boolean flags decide which overlay is composed: the
 * scanner dialog, the invalid-QR alert or the help alert. A scanned payload goes through
 * AppRouter.parseEventTokenFromScannedString, and only a non-null token is handed to the router.
 */
package app.evrania.android.features.welcome

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.evrania.android.R
import app.evrania.android.app.AppRouter
import app.evrania.android.core.AppConfig
import app.evrania.android.core.ServiceLocator
import app.evrania.android.core.localizedString

@Composable
fun WelcomeScreen(localeCode: String) {
    val context = LocalContext.current
    val router = ServiceLocator.appRouter
    // Computed once per context rather than on every recomposition; FEATURE_CAMERA_ANY is true
    // when any camera, front or back, is present.
    val hasCamera = remember(context) {
        context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY)
    }
    // These holders use remember, not rememberSaveable, so they survive recomposition but reset to
    // their defaults when the activity is recreated.
    val showScanner = remember { mutableStateOf(false) }
    val showLocalePicker = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val manualCode = remember { mutableStateOf("") }
    val manualExpanded = remember { mutableStateOf(false) }
    val showManualHelp = remember { mutableStateOf(false) }
    val invalidQr = remember { mutableStateOf(false) }
    // Goes from 0 to 180 degrees when the panel expands and back when it collapses. The ExpandLess
    // icon points up at 0, so it points down while the panel is open.
    val chevronRotation by animateFloatAsState(
        targetValue = if (manualExpanded.value) 180f else 0f,
        label = "chevron",
    )
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    WelcomeTitle(localeCode)
                },
                actions = {
                    LocaleMenu(
                        showLocalePicker,
                        scope,
                        localeCode
                    )
                }
            )
        }
    ) { _ ->
        WelcomeContent(
            localeCode = localeCode,
            hasCamera = hasCamera,
            router = router,
            showScanner = showScanner,
            manualExpanded = manualExpanded,
            chevronRotation = chevronRotation,
            manualCode = manualCode,
            showManualHelp = showManualHelp,
        )
    }

    // QR Scanner Dialog
    if (showScanner.value) {
        // With platform default width off, the scanner can use the full screen width. With
        // decorFitsSystemWindows off, it can draw behind the system bars.
        Dialog(
            onDismissRequest = { showScanner.value = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // Both branches close the scanner. On success, router.open runs before the dialog is
            // removed. On a null parse, invalidQr is set, so the alert below is composed in place
            // of the scanner on the next recomposition.
            EventQrScannerScreen(
                localeCode = localeCode,
                onCodeScanned = { payload ->
                    val code = AppRouter.parseEventTokenFromScannedString(payload)
                    if (code != null) {
                        router.open(code)
                        showScanner.value = false
                    } else {
                        showScanner.value = false
                        invalidQr.value = true
                    }
                },
                onDismiss = { showScanner.value = false }
            )
        }
    }

    // Alert for invalid QR code
    if (invalidQr.value) {
        // Tapping outside and pressing the confirm button both clear the same flag, so either way
        // hides the alert until another bad scan.
        AlertDialog(
            onDismissRequest = { invalidQr.value = false },
            title = { Text(localizedString(R.string.notice, localeCode)) },
            text = {
                Text(localizedString(R.string.welcome_invalid_qr, localeCode))
            },
            confirmButton = {
                TextButton(onClick = { invalidQr.value = false }) {
                    InvalidQrConfirmLabel(localeCode)
                }
            }
        )
    }

    // Help alert explaining where to find the event token
    if (showManualHelp.value) {
        // The message is a format string filled with the locale-specific sample link from
        // AppConfig, which shows the user what an event link looks like.
        AlertDialog(
            onDismissRequest = { showManualHelp.value = false },
            title = { Text(localizedString(R.string.manual_alert_title, localeCode)) },
            text = {
                Text(
                    localizedString(
                        R.string.manual_alert_message_format,
                        localeCode,
                        AppConfig.sampleEventLink(localeCode)
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = { showManualHelp.value = false }) {
                    HelpDismissLabel(localeCode)
                }
            }
        )
    }
}

/**
 * A stateless panel that only draws values it receives and reports taps and edits through its
 * callbacks. The caller owns the expanded flag, the typed code and the chevron angle, so this
 * panel's state lives with the caller.
 */
@Composable
internal fun ManualEntrySection(
    localeCode: String,
    manualExpanded: Boolean,
    onToggleExpanded: () -> Unit,
    chevronRotation: Float,
    manualCode: String,
    onManualCodeChange: (String) -> Unit,
    onOpenEvent: () -> Unit,
    onShowHelp: () -> Unit
) {
    val containerShape = MaterialTheme.shapes.large
    // Modifier order matters here. The 8dp top padding sits outside the tinted shape, the 4dp
    // vertical padding sits inside it, and animateContentSize animates the height change when the
    // fields appear or disappear.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f), containerShape)
            .padding(vertical = 4.dp)
            .animateContentSize()
    ) {
        TextButton(
            onClick = onToggleExpanded,
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Text(
                    text = localizedString(R.string.welcome_manual_toggle, localeCode),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold
                )
                // contentDescription is null because the text beside the icon already labels the
                // button.
                Icon(
                    imageVector = Icons.Default.ExpandLess,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .rotate(chevronRotation),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // The fields are composed only while the panel is expanded. Collapsing it removes them
        // from the tree, but the typed code survives because it is held by the caller.
        if (manualExpanded) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                OutlinedTextField(
                    value = manualCode,
                    onValueChange = onManualCodeChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(localizedString(R.string.manual_event_token, localeCode)) },
                    singleLine = true
                )
                // Enabled only when the token holds a non-blank character. For example, "   "
                // leaves the button disabled, while " abc " enables it. Only this check trims the
                // text; the value passed on through onOpenEvent is whatever the caller holds.
                Button(
                    onClick = onOpenEvent,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = manualCode.trim().isNotEmpty()
                ) {
                    Text(localizedString(R.string.manual_open_gallery, localeCode))
                }
                TextButton(
                    onClick = onShowHelp,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(localizedString(R.string.manual_where_find, localeCode))
                }
            }
        }
    }
}
