package app.evrania.android.features.upload

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.evrania.android.ui.theme.GalleryBarHairlineLight
import app.evrania.android.ui.theme.GallerySegmentInsetDark
import app.evrania.android.ui.theme.PrimaryLight

/** The colours and padding the upload screen names, taken from the theme's colours. */
internal object GalleryDesign {
    val Burgundy: Color = PrimaryLight
    val OnBurgundy: Color = Color.White
    val Muted: Color = GallerySegmentInsetDark
    val BorderLight: Color = GalleryBarHairlineLight
    val HorizontalPadding: Dp = 16.dp
}
