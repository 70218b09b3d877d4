package app.evrania.android.features.gallery

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.evrania.android.R
import app.evrania.android.core.localizedString

/** Label of the Retry button shown when the gallery could not be loaded. */
@Composable
fun GalleryRetryLabel(localeCode: String) {
    Text(localizedString(R.string.upload_retry, localeCode))
}
