/*
 * Five small label composables for the upload screen's buttons: the banner's OK button and the
 * confirm and cancel choices of the discard and leave dialogs. Each shows a single Text whose
 * string is looked up with localizedString for the given locale code.
 */
package app.evrania.android.features.upload

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.evrania.android.R
import app.evrania.android.core.localizedString

@Composable
internal fun UploadGalleryBannerOkLabel(localeCode: String) {
    // The banner's OK button shows the general Done string.
    Text(localizedString(R.string.done, localeCode))
}

@Composable
internal fun UploadDiscardConfirmLabel(localeCode: String) {
    Text(localizedString(R.string.upload_discard_confirm, localeCode))
}

@Composable
internal fun UploadDiscardCancelLabel(localeCode: String) {
    Text(localizedString(R.string.upload_discard_keep, localeCode))
}

@Composable
internal fun UploadLeaveConfirmLabel(localeCode: String) {
    Text(localizedString(R.string.upload_leave_confirm, localeCode))
}

@Composable
internal fun UploadLeaveCancelLabel(localeCode: String) {
    Text(localizedString(R.string.upload_leave_stay, localeCode))
}
