package app.evrania.android.features.gallery

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.evrania.android.features.welcome.WelcomeScreen

@Composable
fun GalleryRootScreen(
    eventToken: String?,
    localeCode: String,
) {
    Box(Modifier.fillMaxSize()) {
        // A null eventToken means no gallery is chosen, so the welcome screen shows instead. Both
        // screens get the same localeCode.
        if (eventToken == null) {
            WelcomeScreen(localeCode)
        } else {
            GalleryScreen(eventToken, localeCode)
        }
    }
}
