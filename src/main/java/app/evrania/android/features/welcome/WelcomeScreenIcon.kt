/*
 * Draws the outlined language icon for the welcome screen; its null content description leaves it
 * unannounced by accessibility services.
 */
package app.evrania.android.features.welcome

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun WelcomeScreenIcon() {
    Icon(imageVector = Icons.Outlined.Language, contentDescription = null)
}
