/*
 * Builds a Row-scoped content lambda that shows the done string, looked up with localizedString
 * for the given locale code.
 */
package app.evrania.android.features.gallery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.evrania.android.R
import app.evrania.android.core.localizedString

@Composable
fun doneLabel(localeCode: String): @Composable RowScope.() -> Unit = {
    Text(localizedString(R.string.done, localeCode))
}
