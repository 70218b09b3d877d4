package app.evrania.android

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import app.evrania.android.core.ServiceLocator
import app.evrania.android.features.gallery.GalleryRootScreen
import app.evrania.android.ui.theme.EvraniaMotion
import app.evrania.android.ui.theme.EvraniaTheme

object ComposableSingletons {
    /**
     * Single route crossfade — [GalleryRootScreen] for the active event token, themed with the app locale.
     */
    object MainActivityKt {
        internal val lambda_1: @Composable (() -> Unit) = @Composable {
            val localeCode by ServiceLocator.appLocaleFlow().collectAsState(initial = "")
            val activeEvent by ServiceLocator.appRouter.eventToken.collectAsState(initial = null)

            EvraniaTheme(localeCode) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Crossfade(
                        targetState = activeEvent,
                        animationSpec = tween(durationMillis = EvraniaMotion.galleryRouteCrossfadeMs),
                        label = "root_crossfade",
                    ) { event ->
                        GalleryRootScreen(event, localeCode)
                    }
                }
            }
        }
    }
}
