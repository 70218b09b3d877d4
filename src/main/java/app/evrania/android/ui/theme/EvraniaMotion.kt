/*
 * Holds fixed animation timings, spring response and damping pairs, and spacing tokens as
 * read-only values on one object.
 */
package app.evrania.android.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Motion and layout tokens shared by gallery surfaces. */
object EvraniaMotion {
    val galleryRouteCrossfadeMs: Int = 280
    val gridColumnAnimateMs: Int = 220
    val chromeSpringResponse: Float = 0.22f
    val chromeSpringDamping: Float = 0.78f
    val gridPickerSpringResponse: Float = 0.34f
    val gridPickerSpringDamping: Float = 0.82f
    val pagerDismissThresholdDp: Dp = 120.dp
    val pagerDismissDamping: Float = 0.68f
    val shimmerCycleSeconds: Float = 1.4f
    val gridSpacingDp: Dp = 3.dp
    /**
     * Together with tileAspectHeight this gives a 4:5 ratio, so a tile 80 dp wide is 100 dp tall.
     */
    val tileAspectWidth: Float = 4f
    val tileAspectHeight: Float = 5f
}
