/*
 * Composable row content for a load-earlier control: while readLoading reports true for the shared
 * loadingState it shows a small progress spinner, otherwise the load_earlier_comments string
 * resolved through localizedString for localeCode.
 */
package app.evrania.android.features.gallery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.evrania.android.R
import app.evrania.android.core.localizedString

internal class LoadEarlierContent(
    private val localeCode: String,
    private val loadingState: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: RowScope) {
        if (readLoading(loadingState)) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                localizedString(R.string.load_earlier_comments, localeCode),
            )
        }
    }
}
