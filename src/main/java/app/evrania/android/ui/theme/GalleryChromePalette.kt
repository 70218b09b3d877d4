package app.evrania.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each getter reads the system theme, not the darkTheme passed to evraniaColorScheme, so a forced
 * scheme can disagree with this chrome.
 */
object GalleryChromePalette {
    val primaryAction: Color
        @Composable get() =
            if (isSystemInDarkTheme()) PrimaryDark else PrimaryLight

    /** Tray / header backing. */
    val trayFill: Color
        @Composable get() =
            if (isSystemInDarkTheme()) GalleryTrayDark else GalleryTrayLight

    /** Grid toolbar segment inset. */
    val segmentInsetFill: Color
        @Composable get() =
            if (isSystemInDarkTheme()) GallerySegmentInsetDark else GallerySegmentInsetLight

    val tertiaryIconChrome: Color
        @Composable get() =
            if (isSystemInDarkTheme()) GalleryTertiaryCircleDark else GalleryTertiaryCircleLight

    /**
     * Outer hairline on glass bars.
     * Light: 8% ink. Dark: ~40% white so the rim stays visible on dark backgrounds.
     */
    val barHairline: Color
        @Composable get() =
            if (isSystemInDarkTheme()) GalleryBarHairlineDark else GalleryBarHairlineLight

    /** Top specular highlight stroke for circle glass (0.22 opacity). */
    val circleHighlightStroke: Color = Color.White.copy(alpha = 0.22f)
}
