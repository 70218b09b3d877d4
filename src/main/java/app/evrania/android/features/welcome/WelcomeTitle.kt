/*
 * Draws the top bar's title row: a 28dp logo, with its image chosen from the system's dark-mode
 * setting, beside the app name localized for localeCode.
 */
package app.evrania.android.features.welcome

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.evrania.android.R
import app.evrania.android.core.localizedString

/** The logo drawn for the current theme (logo_dark on a dark theme), beside the app name. */
@Composable
internal fun WelcomeTitle(localeCode: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // isSystemInDarkTheme reads the device setting, not any theme the app may apply. The image
        // has no description because the app name text sits right next to it.
        Image(
            painter = painterResource(if (isSystemInDarkTheme()) R.drawable.logo_dark else R.drawable.logo_light),
            contentDescription = null,
            modifier = Modifier.size(28.dp)
        )
        // The name comes from the same localized lookup as the rest of the welcome screen, so it
        // follows a language switch.
        Text(localizedString(R.string.app_name, localeCode), fontWeight = FontWeight.SemiBold)
    }
}
