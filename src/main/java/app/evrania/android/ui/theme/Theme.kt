/*
 * Wraps content in a Material 3 theme whose colors follow the dark-mode flag, and passes a locale
 * code down to all descendants.
 */
package app.evrania.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Composables with no provider above them read "en". Being static, a new value recomposes the
 * whole provided subtree.
 */
val LocalLocaleCode = staticCompositionLocalOf { "en" }

/** Material 3 default type scale. */
private val typography = Typography()

/**
 * The locale defaults to the enclosing value, so nested calls keep the outer locale unless one is
 * passed.
 */
@Composable
fun EvraniaTheme(
    localeCode: String = LocalLocaleCode.current,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = evraniaColorScheme(darkTheme)

    CompositionLocalProvider(LocalLocaleCode provides localeCode) {
        MaterialTheme(
            colorScheme = colors,
            typography = typography,
            content = content,
        )
    }
}
