/*
 * Shows a language icon button that opens a dropdown with a heading and one button per language,
 * all labelled for the given localeCode. Whether the menu is open is held in showLocalePicker,
 * which the caller owns: the icon sets it to true and a dismiss sets it to false. Picking a
 * language runs switchToEnglish or switchToGreek in a coroutine on the caller's scope, and hands
 * it the same picker state.
 */
package app.evrania.android.features.welcome

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.evrania.android.R
import app.evrania.android.core.localizedString
import app.evrania.android.features.gallery.englishLabel
import app.evrania.android.features.gallery.greekLabel
import app.evrania.android.features.gallery.switchToEnglish
import app.evrania.android.features.gallery.switchToGreek
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The language button of the top bar and its menu. The choice is stored through
 * ServiceLocator.setAppLocale, whose flow hands the new code back to every screen.
 */
@Composable
internal fun LocaleMenu(
    showLocalePicker: MutableState<Boolean>,
    scope: CoroutineScope,
    localeCode: String
) {
    // One localized string serves as both the icon's accessibility description and the menu
    // heading, so what a screen reader says matches the visible header.
    val language = localizedString(R.string.language, localeCode)
    Box {
        IconButton(
            onClick = { showLocalePicker.value = true },
            modifier = Modifier.semantics { contentDescription = language }
        ) {
            WelcomeScreenIcon()
        }
        // The menu is drawn straight from showLocalePicker, so it opens or closes whenever any
        // holder of that state changes it.
        DropdownMenu(
            expanded = showLocalePicker.value,
            onDismissRequest = { showLocalePicker.value = false }
        ) {
            Text(
                language,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
            // The switch runs in a coroutine launched on the caller's scope, so the click handler
            // returns at once. An empty lambda is passed as its first argument.
            TextButton(
                onClick = { scope.launch { switchToEnglish({}, showLocalePicker) } },
                content = englishLabel(localeCode)
            )
            // Same as the English entry, but calls switchToGreek.
            TextButton(
                onClick = { scope.launch { switchToGreek({}, showLocalePicker) } },
                content = greekLabel(localeCode)
            )
        }
    }
}
