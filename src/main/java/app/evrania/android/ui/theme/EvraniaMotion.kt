package app.evrania.android.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Motion and layout tokens shared by gallery surfaces. */
object EvraniaMotion {
    val GalleryRouteCrossfadeMs: Int = 280
    val GridColumnAnimateMs: Int = 220
    val ChromeSpringResponse: Float = 0.22f
    val ChromeSpringDamping: Float = 0.78f
    val GridPickerSpringResponse: Float = 0.34f
    val GridPickerSpringDamping: Float = 0.82f
    /**
     * Density-independent; convert to pixels before comparing with raw drag offsets.
     */
    val PagerDismissThresholdDp: Dp = 120.dp
    val PagerDismissDamping: Float = 0.68f
    val ShimmerCycleSeconds: Float = 1.4f
    val GridSpacingDp: Dp = 3.dp
    /**
     * Width to height is 4:5, so a 100dp-wide tile is 125dp tall.
     */
    val TileAspectWidth: Float = 4f
    val TileAspectHeight: Float = 5f
}
