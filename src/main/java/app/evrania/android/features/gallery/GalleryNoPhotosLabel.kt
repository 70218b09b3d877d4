package app.evrania.android.features.gallery

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.evrania.android.R
import app.evrania.android.core.localizedString

/** Label of the upload button shown while the gallery has no photos. */
@Composable
fun GalleryNoPhotosLabel(localeCode: String) {
    Text(localizedString(R.string.upload_photos, localeCode))
}
