/*
 * Shows a full-screen dialog that plays a queue of story bundles slide by slide, advances on a
 * timer, records each shown slide as seen, and turns touches into pause, navigation or dismissal.
 * Bundle and slide indexes are Compose state that two effects key on: one marks the slide seen,
 * the other drives the progress value and advances when it fills. The gesture layer pauses the
 * timer on touch-down, then on release calls next, prev, onDismiss or resumeTimer. The progress
 * segments read slideIdx and progress to draw the current bundle's bars.
 */
package app.evrania.android.features.stories

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.evrania.android.R
import app.evrania.android.core.ServiceLocator
import app.evrania.android.core.StorySeenStore
import app.evrania.android.core.localizedString
import app.evrania.android.models.StoryBundleDto
import app.evrania.android.models.StoryBundleItemDto
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Duration of one slide; for example, 3250 ms elapsed gives a progress of 0.5, and the slide
 * advances when progress reaches 1.
 */
private const val SLIDE_MS = 6500L

/** Minimum drag distances for a vertical dismiss and a horizontal navigation swipe. */
private const val SWIPE_V_MIN_DP = 72
private const val SWIPE_H_MIN_DP = 56

/** Movement below this on both axes counts as a tap. */
private const val TAP_SLOP_DP = 24

/**
 * Full-screen story viewer with per-bundle progress segments.
 * Swipe down to dismiss, swipe/tap left-right to navigate, pause while pressed.
 */
@Composable
fun StoryViewerDialog(
    eventToken: String,
    queue: List<StoryBundleDto>,
    localeCode: String,
    initialBundleIndex: Int = 0,
    initialSlideIndex: Int = 0,
    onDismiss: () -> Unit,
) {
    // Dropping bundles with no items means every index into bundles has at least one slide; a
    // queue with only empty bundles renders nothing.
    val bundles = remember(queue) { queue.filter { it.items.isNotEmpty() } }
    if (bundles.isEmpty()) return

    // Index state is rebuilt when the queue or the initial indexes change. The start bundle is
    // clamped, so an initial index of 5 with 3 bundles becomes 2.
    var bundleIdx by remember(queue, initialBundleIndex, initialSlideIndex) {
        mutableIntStateOf(initialBundleIndex.coerceIn(0, bundles.lastIndex))
    }
    // The slide index is clamped against the items of the already-clamped bundle, so the start
    // position is always a valid slide.
    var slideIdx by remember(queue, initialBundleIndex, initialSlideIndex) {
        mutableIntStateOf(
            initialSlideIndex.coerceIn(0, bundles[initialBundleIndex.coerceIn(0, bundles.lastIndex)].items.lastIndex),
        )
    }
    var progress by remember { mutableFloatStateOf(0f) }
    // Its only job is to change a key of the timer effect, which restarts it with progress reset
    // to zero even when the indexes stay the same.
    var timerReset by remember { mutableIntStateOf(0) }
    // While this is true the timer effect returns at once, so progress stays frozen at its last
    // value.
    var timerPaused by remember { mutableStateOf(false) }
    val density = LocalDensity.current

    val currentBundle = bundles[bundleIdx]
    val slides = currentBundle.items

    // Runs again whenever the shown slide changes and persists that slide as seen through
    // StorySeenStore.
    LaunchedEffect(bundleIdx, slideIdx, eventToken, currentBundle) {
        val slide = slides.getOrNull(slideIdx) ?: return@LaunchedEffect
        StorySeenStore.markSeen(ServiceLocator.dataStore, eventToken, currentBundle, slide.id)
    }

    // Any key change cancels the running loop at its delay and starts a new one: a new slide, a
    // reset request or a pause toggle.
    LaunchedEffect(bundleIdx, slideIdx, timerReset, timerPaused) {
        if (slides.isEmpty() || timerPaused) return@LaunchedEffect
        progress = 0f
        val start = System.currentTimeMillis()
        // Polls wall-clock time about every 32 ms, clamping progress to the range 0 to 1.
        while (true) {
            val elapsed = System.currentTimeMillis() - start
            progress = (elapsed.toFloat() / SLIDE_MS).coerceIn(0f, 1f)
            if (progress >= 1f) break
            delay(32)
        }
        // Uses the same advance rule as next(): go to the next slide, else to the first slide of
        // the next bundle, else dismiss.
        val b = bundles[bundleIdx]
        if (slideIdx < b.items.lastIndex) {
            slideIdx++
        } else if (bundleIdx < bundles.lastIndex) {
            bundleIdx++
            slideIdx = 0
        } else {
            onDismiss()
        }
    }

    val url = slides.getOrNull(slideIdx)?.url
    val title = currentBundle.displayName.trim().ifEmpty {
        localizedString(R.string.story_alt, localeCode)
    }
    // If the current slide gives no url, no dialog is built.
    if (url == null) return

    fun pauseTimer() { timerPaused = true }
    // Bumping timerReset restarts the slide from zero rather than continuing from the point where
    // the press paused it.
    fun resumeTimer() { timerPaused = false; timerReset++ }

    // Goes back one slide, or to the last slide of the previous bundle; on the very first slide it
    // only restarts the timer. Clearing the pause flag matters because gestures call this after
    // pauseTimer.
    fun prev() {
        timerPaused = false
        if (slideIdx > 0) {
            slideIdx--
        } else if (bundleIdx > 0) {
            bundleIdx--
            slideIdx = bundles[bundleIdx].items.lastIndex
        } else {
            timerReset++
        }
    }

    // Clears the pause flag that the gesture's down event set; after the last slide of the last
    // bundle it dismisses.
    fun next() {
        timerPaused = false
        val b = bundles[bundleIdx]
        if (slideIdx < b.items.lastIndex) {
            slideIdx++
        } else if (bundleIdx < bundles.lastIndex) {
            bundleIdx++
            slideIdx = 0
        } else {
            onDismiss()
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Draws one segment per slide of the current bundle: earlier slides are full,
                    // the current one shows progress, later ones are empty.
                    slides.forEachIndexed { index, _ ->
                        val frac = when {
                            index < slideIdx -> 1f
                            index == slideIdx -> progress
                            else -> 0f
                        }
                        LinearProgressIndicator(
                            progress = { frac },
                            modifier = Modifier.weight(1f).padding(horizontal = 2.dp).height(3.dp),
                            color = Color.White,
                            trackColor = Color.White.copy(alpha = 0.25f),
                        )
                    }
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, modifier = Modifier.weight(1f), color = Color.White)
                    TextButton(onClick = onDismiss) {
                        Text(localizedString(R.string.close, localeCode), color = Color.White)
                    }
                }
            }

            // Gesture layer below the header rows (72 dp top inset).
            Box(
                Modifier.fillMaxSize().padding(top = 72.dp).pointerInput(Unit) {
                    // Thresholds are converted from dp to pixels with the density read during
                    // composition.
                    val swipeHMinPx = with(density) { SWIPE_H_MIN_DP.dp.toPx() }
                    val swipeVMinPx = with(density) { SWIPE_V_MIN_DP.dp.toPx() }
                    val tapSlopPx = with(density) { TAP_SLOP_DP.dp.toPx() }
                    val touchSlopPx = viewConfiguration.touchSlop
                    // Used to classify taps: a tap in the left third goes back, and anywhere else
                    // goes forward.
                    val width = size.width.toFloat()

                    awaitEachGesture {
                        // requireUnconsumed = false makes the press count even if another handler
                        // consumed it, so every touch pauses the timer.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val start = down.position
                        pauseTimer()

                        var totalX = 0f
                        var totalY = 0f
                        // The axis locks once total movement passes the system touch slop and then
                        // never changes for this gesture.
                        var axis: String? = null // "h" or "v"

                        while (true) {
                            val event = awaitPointerEvent()
                            val change = event.changes.firstOrNull { it.id == down.id }
                            // A release or a lost pointer ends the gesture and picks the action
                            // from the accumulated movement.
                            if (change == null || !change.pressed) {
                                val dx = abs(totalX)
                                val dy = abs(totalY)
                                if (axis == "v") {
                                    // Downward drag past the minimum dismisses
                                    if (dy >= swipeVMinPx && totalY > 0f) onDismiss() else resumeTimer()
                                } else if (axis == "h") {
                                    // A left drag (negative X) advances and a right drag goes
                                    // back. For example, with 56 dp at density 2 the minimum is
                                    // 112 px, so -150 px calls next().
                                    if (totalX <= -swipeHMinPx) next()
                                    else if (totalX >= swipeHMinPx) prev()
                                    else resumeTimer()
                                } else {
                                    // No decisive axis: tap vs ambiguous slide
                                    if (dx < tapSlopPx && dy < tapSlopPx && width > 0f) {
                                        // For example, with a width of 1080 px the boundary is
                                        // 356.4 px, so a tap at x=300 goes back and one at x=500
                                        // goes forward.
                                        if (start.x < width * 0.33f) prev() else next()
                                    } else if (dx >= dy) {
                                        if (totalX <= -swipeHMinPx) next()
                                        else if (totalX >= swipeHMinPx) prev()
                                        else resumeTimer()
                                    } else {
                                        if (dy >= swipeVMinPx && totalY > 0f) onDismiss() else resumeTimer()
                                    }
                                }
                                break
                            }
                            // positionChange is the movement since the previous event, so summing
                            // these deltas gives the total displacement from the down position.
                            val pos = change.positionChange()
                            totalX += pos.x
                            totalY += pos.y
                            if (axis == null && hypot(totalX, totalY) >= touchSlopPx) {
                                // Ties go to horizontal; for example, totals of 30 px on X and 20
                                // px on Y lock the axis to "h".
                                axis = if (abs(totalX) >= abs(totalY)) "h" else "v"
                            }
                        }
                    }
                },
            )
        }
    }
}
