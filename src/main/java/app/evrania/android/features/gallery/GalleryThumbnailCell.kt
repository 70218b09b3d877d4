/*
 * Renders one gallery grid tile for a MediaEntry as a fixed-aspect box that loads the entry's
 * thumbnail through Coil, or shows a placeholder when the entry has no thumbnail URL. While
 * loading, photos show a pulsing gradient shimmer and videos show a static film placeholder. If
 * loading fails, photos show a broken-image icon and videos keep the film placeholder. Video tiles
 * also get a play badge, which is composed after the image inside the same Box so it draws on top
 * of whatever image or placeholder is showing.
 */
package app.evrania.android.features.gallery

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.ImageNotSupported
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import app.evrania.android.models.MediaEntry
import app.evrania.android.ui.theme.EvraniaMotion

import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent
import coil3.request.ImageRequest
import coil3.request.crossfade

/**
 * Thumbnail cell with optional play badge for videos and shimmer
 * loading state. Videos get a 26x26dp play-circle badge in the
 * bottom-trailing corner.
 */
@Composable
fun GalleryThumbnailCell(
    entry: MediaEntry,
    modifier: Modifier = Modifier,
) {
    // We lock a constant aspect ratio so the grid rows tile predictably even
    // while the image fills the box.
    val aspect = EvraniaMotion.tileAspectWidth / EvraniaMotion.tileAspectHeight
    // The context is read here in composable scope because CompositionLocals can only be read
    // during composition, and the ImageRequest builder below needs it.
    val ctx = LocalContext.current
    Box(
        modifier = modifier
            .fillMaxSize()
            .aspectRatio(aspect)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null URL skips Coil entirely and draws exactly the placeholder the error slot would
        // show, so a tile without a URL looks the same as one whose load failed.
        val url = entry.thumbnailRequestURL()
        if (url == null) {
            FallbackThumb(entry)
        } else {
            // crossfade(true) fades the decoded image in over the loading placeholder instead of
            // swapping it in at once.
            val request = ImageRequest.Builder(ctx)
                .data(url)
                .crossfade(true)
                .build()
            SubcomposeAsyncImage(
                model = request,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                loading = {
                    if (entry.isVideo) VideoThumbPlaceholder() else ShimmerPlaceholder()
                },
                error = {
                    if (entry.isVideo) VideoThumbPlaceholder() else IconThumbPlaceholder()
                },
                success = {
                    SubcomposeAsyncImageContent()
                },
            )
        }
        // BottomEnd overrides the parent's TopStart alignment for this child only, so the badge
        // lands bottom-right in left-to-right layouts and bottom-left in right-to-left ones.
        if (entry.isVideo) {
            // Bottom-trailing play badge.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
            ) {
                // The 35% black disc sits behind the white arrow, so the arrow has a darker
                // backdrop even over light thumbnails.
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.35f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = null,
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

@Composable
private fun IconThumbPlaceholder() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Outlined.ImageNotSupported, null, tint = Color.Gray)
    }
}

@Composable
private fun VideoThumbPlaceholder() {
    // With no start or end given, linearGradient spans the box diagonally from top-left to
    // bottom-right, blending from the darker grey to the lighter one.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFFBDBDBD),
                        Color(0xFFE0E0E0),
                    ),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Outlined.Movie, null, tint = Color.Gray)
    }
}

/**
 * Gradient shimmer whose middle stop pulses in alpha via
 * `rememberInfiniteTransition`.
 */
@Composable
private fun ShimmerPlaceholder() {
    val transition = rememberInfiniteTransition(label = "shimmer")
    // The phase ramps linearly from 0 to 1 over shimmerCycleSeconds converted to whole
    // milliseconds, then restarts at 0. For example, a value of 1.25 gives a 1250 ms cycle.
    // Because of Restart, the pulse climbs steadily and then drops back at once rather than easing
    // back down.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = (EvraniaMotion.shimmerCycleSeconds * 1000).toInt(),
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "phase",
    )
    val lo = Color(0xFFE0E0E0)
    val mid = Color(0xFFBDBDBD)
    // At phase 0.5 the middle stop's alpha is 0.6 + 0.2 = 0.8.
    val alpha = 0.6f + phase * 0.4f // soft pulse from 0.6 → 1.0
    // Only the middle stop fades, so the box edges stay the light grey while the centre band
    // brightens and dims. At lower alpha the parent's surfaceVariant background partly shows
    // through that band.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        lo,
                        mid.copy(alpha = alpha),
                        lo,
                    ),
                ),
            ),
    )
}

@Composable
private fun FallbackThumb(entry: MediaEntry) {
    // This is only reached when the entry has no thumbnail URL. It picks the same placeholders as
    // the Coil error slot.
    if (entry.isVideo) VideoThumbPlaceholder() else IconThumbPlaceholder()
}
