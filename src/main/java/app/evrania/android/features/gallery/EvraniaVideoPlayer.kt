/*
 * Plays one media entry's video inline. It resolves a stream URL, builds an ExoPlayer for it,
 * shows that player in a PlayerView with controls, and releases it when the composable leaves. The
 * player is remembered per entry id and URL, so the view, the state log and the cleanup all follow
 * whichever player is current.
 */
package app.evrania.android.features.gallery

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.evrania.android.models.MediaEntry
import kotlinx.coroutines.delay

private const val TAG = "EvraniaVideo"

@Composable
fun EvraniaVideoPlayer(media: MediaEntry, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val url =
        remember(
            media.id,
            media.feedUrl,
            media.url
        ) {
            // Prefers the feed stream URL and falls back to the full media request URL; it is
            // recomputed only when id, feedUrl or url change.
            media.feedStreamURL() ?: media.fullMediaRequestURL()
        }

    // With no usable URL it draws a black box and returns before any player is built, so nothing
    // needs releasing.
    if (url.isNullOrBlank()) {
        Box(modifier = modifier.fillMaxSize().background(Color.Black))
        return
    }

    // This is only a log label: it reflects whether feedUrl is set, not which call produced url.
    val sourceMode = if (!media.feedUrl.isNullOrBlank()) "hls_feed" else "url_mp4_or_r2"
    Log.i(TAG, "start id=${media.id} source=$sourceMode url=$url")

    // A new id or URL builds a fresh player, and the DisposableEffect keyed on the player then
    // releases the old one.
    val exoPlayer = remember(media.id, url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }

    // Checks the state once, 1200 ms after the player appears, to log whether it reached ready; it
    // does not retry.
    LaunchedEffect(exoPlayer, media.id) {
        delay(1200)
        when (exoPlayer.playbackState) {
            Player.STATE_READY -> Log.i(TAG, "ready id=${media.id}")
            Player.STATE_BUFFERING -> Log.w(TAG, "buffering id=${media.id}")
            Player.STATE_IDLE -> Log.w(TAG, "still idle id=${media.id}")
            else -> Log.w(TAG, "state=${exoPlayer.playbackState} id=${media.id}")
        }
    }

    // Stops and releases the player when this item leaves composition or a new player replaces it.
    DisposableEffect(exoPlayer) {
        onDispose {
            exoPlayer.playWhenReady = false
            exoPlayer.stop()
            exoPlayer.release()
        }
    }

    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { ctx ->
            PlayerView(ctx).apply {
                useController = true
                player = exoPlayer
            }
        },
        update = { view ->
            if (view.player !== exoPlayer) {
                view.player = exoPlayer
            }
        }
    )
}
