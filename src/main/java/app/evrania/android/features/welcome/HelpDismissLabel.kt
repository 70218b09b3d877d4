package app.evrania.android.features.welcome

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.evrania.android.features.gallery.doneLabel

/** Dismisses the "where do I find it" help with the shared Done label. */
@Composable
internal fun RowScope.HelpDismissLabel(localeCode: String) {
    doneLabel(localeCode)()
}
