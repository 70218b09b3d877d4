/*
 * Sends the data URI of each incoming intent to the app router, both when the activity is created
 * and when it gets a new intent later. The UI is built from two flows held by ServiceLocator: the
 * app locale code, which themes the screens, and the router's event token, which picks the gallery
 * root. A new token crossfades the old screen into the new one.
 */
package app.evrania.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import app.evrania.android.core.ServiceLocator
import app.evrania.android.features.gallery.GalleryRootScreen
import app.evrania.android.ui.theme.EvraniaMotion
import app.evrania.android.ui.theme.EvraniaTheme

/** Launcher activity: shows the root route and hands `?event=TOKEN` links to the router. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This handles the launch intent. Intents that arrive later come in through onNewIntent
        // below.
        openLink(intent)
        // Single route crossfade — [GalleryRootScreen] for the active event token, themed with the app locale.
        setContent {
            // These initial values only last until each flow first emits. Until the token flow
            // emits, the gallery root is shown with no event.
            val localeCode by ServiceLocator.appLocaleFlow().collectAsState(initial = "")
            val activeEvent by ServiceLocator.appRouter.eventToken.collectAsState(initial = null)

            EvraniaTheme(localeCode) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Every change of token, including to or from null, fades the old root screen
                    // into the new one over galleryRouteCrossfadeMs.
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

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the intent passed in is routed. The activity's own stored intent is not replaced
        // here.
        openLink(intent)
    }

    private fun openLink(intent: Intent?) {
        // An intent without a data URI, such as a plain launcher start, changes nothing.
        intent?.data?.let { ServiceLocator.appRouter.handleIncomingUrl(it) }
    }
}
