/*
 * Picks the upload button's localized label from the upload flags and shows it as text.
 */
package app.evrania.android.features.upload

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.evrania.android.R
import app.evrania.android.core.localizedString

@Composable
internal fun UploadButtonLabel(
    localeCode: String,
    allOk: Boolean,
    failed: Boolean,
    uploading: Boolean,
) {
    val label =
        when {
            uploading -> localizedString(R.string.uploading, localeCode)
            allOk -> localizedString(R.string.done, localeCode)
            failed -> localizedString(R.string.upload_retry, localeCode)
            else -> localizedString(R.string.upload, localeCode)
        }
    Text(label)
}
