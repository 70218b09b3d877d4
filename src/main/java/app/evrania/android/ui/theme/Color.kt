/*
 * Defines the app's color tokens: paired light and dark values for gallery chrome, plus two
 * Material 3 schemes, one of which evraniaColorScheme returns based on a darkTheme flag that
 * defaults to the system setting. Only primary, onPrimary, background and surface are set, so
 * every other scheme role keeps the Material default.
 */
package app.evrania.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Internal so that both LightScheme and GalleryChromePalette.primaryAction can read the same blue.
 */
internal val PrimaryLight: Color = Color(0xFF007AFF)
internal val PrimaryDark: Color = Color(0xFF4FA3FF)

/** Tray / header backing. */
val GalleryTrayLight: Color = Color(0xFFEBEBEF)
val GalleryTrayDark: Color = Color(0xFF2B2B30)

/** Segment inset drawn on top of the tray fill. */
val GallerySegmentInsetLight: Color = Color.White
val GallerySegmentInsetDark: Color = Color(0xFF47474D)

/** Glyph circle chrome — ~5% black light, ~10% white dark. */
val GalleryTertiaryCircleLight: Color = Color(0x0D000000)
val GalleryTertiaryCircleDark: Color = Color(0x1AFFFFFF)

/**
 * Outer hairline on grid/viewer glass bars — ~0.08 ink light, ~0.40 white dark.
 */
val GalleryBarHairlineLight: Color = Color(0x14000000)
val GalleryBarHairlineDark: Color = Color(0x66FFFFFF)

private val LightScheme: ColorScheme =
    lightColorScheme(
        primary = PrimaryLight,
        onPrimary = Color.White,
        background = Color(0xFFF2F2F7),
        surface = Color.White,
    )

private val DarkScheme: ColorScheme =
    darkColorScheme(
        primary = PrimaryDark,
        onPrimary = Color.Black,
        background = Color(0xFF000000),
        surface = Color(0xFF1C1C1E),
    )

/**
 * Returns one of two schemes built once at top level, so recomposition never allocates a new
 * ColorScheme.
 */
@Composable
fun evraniaColorScheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
): ColorScheme = if (darkTheme) DarkScheme else LightScheme
