package app.evrania.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import app.evrania.android.core.ServiceLocator

/** Launcher activity: shows the root route and hands `?event=TOKEN` links to the router. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openLink(intent)
        setContent(content = ComposableSingletons.MainActivityKt.lambda_1)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openLink(intent)
    }

    private fun openLink(intent: Intent?) {
        intent?.data?.let { ServiceLocator.appRouter.handleIncomingUrl(it) }
    }
}
