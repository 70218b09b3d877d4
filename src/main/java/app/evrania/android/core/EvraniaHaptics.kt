/*
 * Returns a callback that plays a haptic tier on the current composition's View.
 */
package app.evrania.android.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
fun rememberEvraniaHaptics(): (EvraniaHapticEffect) -> Unit {
    val view = LocalView.current
    // Keyed on view, so recompositions reuse one lambda.
    return remember(view) { { effect -> view.performHapticFeedback(effect.feedbackConstant) } }
}
