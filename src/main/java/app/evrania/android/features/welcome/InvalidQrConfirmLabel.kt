package app.evrania.android.features.welcome

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.evrania.android.R
import app.evrania.android.core.localizedString

/** Confirms the invalid-QR notice; the text follows the in-app language. */
@Composable
internal fun InvalidQrConfirmLabel(localeCode: String) {
    Text(localizedString(R.string.close, localeCode))
}
