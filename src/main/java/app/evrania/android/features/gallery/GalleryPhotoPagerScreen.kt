/*
 * Shows a full-screen viewer for a list of media entries: photos page horizontally and can be
 * zoomed by pinch or double tap, and videos play in `EvraniaVideoPlayer`. Each photo page reports
 * its zoom through `onScaleChange`, but only the current page's report is kept, in
 * `currentPageScale`. That value turns paging off while zoomed and, for photos, turns the
 * swipe-down dismiss gesture off. `dismissDragPx` is handed to the swipe-down detector and read
 * back to slide the content down and fade the black backdrop. The bottom social bar and the
 * comments sheet follow the current page, and the profile button opens a name dialog that sends
 * the name through the API client and stores the result in the view model.
 */
package app.evrania.android.features.gallery

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.evrania.android.R
import app.evrania.android.core.ServiceLocator
import app.evrania.android.core.EvraniaHapticEffect
import app.evrania.android.core.localizedString
import app.evrania.android.core.rememberEvraniaHaptics
import app.evrania.android.models.MediaEntry
import app.evrania.android.ui.theme.EvraniaMotion
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent
import coil3.request.ImageRequest
import coil3.request.crossfade
import kotlinx.coroutines.launch

// In-modal photo / video viewer.
// Horizontal pager, pinch-zoom on photos, and shared per-photo interaction bar.

@Composable
fun GalleryPhotoPagerScreen(
    eventToken: String,
    photos: List<MediaEntry>,
    initialPage: Int,
    localeCode: String,
    viewModel: GalleryViewModel,
    onDismiss: () -> Unit,
) {
    // Clamps the start page into 0..lastIndex; for an empty list `(-1).coerceAtLeast(0)` gives 0,
    // so the range is 0..0. The page count never drops below 1, so an empty list still has one
    // page, whose content returns early because `getOrNull` yields null. Example: `initialPage` 7
    // with 5 photos starts on page 4.
    val pagerState = rememberPagerState(
        initialPage = initialPage.coerceIn(0, (photos.size - 1).coerceAtLeast(0)),
        pageCount = { photos.size.coerceAtLeast(1) },
    )

    // Keyed on the list size, so it runs when entries are added or removed. If the pager sits past
    // the new last index it jumps back, e.g. from page 4 to page 2 when the list shrinks to 3. An
    // empty list is skipped because `lastIndex` would be -1.
    LaunchedEffect(photos.size) {
        if (photos.isEmpty()) return@LaunchedEffect
        val lastPage = photos.lastIndex
        if (pagerState.currentPage > lastPage) {
            pagerState.scrollToPage(lastPage)
        }
    }

    val haptics = rememberEvraniaHaptics()
    // Skips the haptic for the initial page.
    val skipNextPageHaptic = remember { mutableStateOf(true) }
    // The first run comes from the initial composition and only clears the flag. Each later page
    // change plays a Selection haptic, including a jump caused by `scrollToPage` in the size
    // effect above.
    LaunchedEffect(pagerState.currentPage) {
        if (skipNextPageHaptic.value) {
            skipNextPageHaptic.value = false
        } else if (photos.isNotEmpty()) {
            haptics(EvraniaHapticEffect.Selection)
        }
    }

    // The threshold is converted from dp to pixels with the current density, so it can be compared
    // directly with the pixel drag distance.
    val density = LocalDensity.current
    val dismissThresholdPx = with(density) {
        EvraniaMotion.pagerDismissThresholdDp.toPx()
    }
    // The vertical drag in pixels, shared by the gesture modifier, the backdrop alpha and the
    // column's translation.
    val dismissDragPx = remember { mutableFloatStateOf(0f) }
    // Zoom of the page on screen, where 1f means fit.
    val currentPageScale = remember { mutableFloatStateOf(1f) }

    // Resetting on page change leaves the pager and the dismiss gesture unlocked on the new page
    // until its image reports a scale of its own.
    LaunchedEffect(pagerState.currentPage) {
        currentPageScale.floatValue = 1f
    }

    val showInteractionSheet = remember { mutableStateOf(false) }
    val showProfile = remember { mutableStateOf(false) }
    val profileDraft = remember { mutableStateOf("") }
    val profileScope = rememberCoroutineScope()
    // Used only by the profile dialog below.
    val api = ServiceLocator.apiClient

    // Subtracts 0.45 times the dragged fraction of the threshold, with the fraction clamped to
    // 0..1. Example: half the threshold gives 1 - 0.5 * 0.45 = 0.775, and any drag at or past the
    // threshold gives 0.55. An upward (negative) drag clamps to 0 and keeps full opacity.
    val dragAlpha = (1f - (dismissDragPx.floatValue / dismissThresholdPx).coerceIn(0f, 1f) * 0.45f)
        .coerceIn(0.55f, 1f)

    // Clamped because `currentPage` can briefly exceed `lastIndex` before the size effect scrolls
    // back, and because an empty list still has one page.
    val currentIndex = if (photos.isEmpty()) {
        0
    } else {
        pagerState.currentPage.coerceIn(0, photos.lastIndex)
    }
    val currentMedia = photos.getOrNull(currentIndex)
    // Videos can always be dismissed. Photos can be dismissed only when their scale is within 1%
    // of fit, the same bound that gates paging.
    val dismissGestureEnabled = (currentMedia?.isVideo == true) || currentPageScale.floatValue <= 1.01f

    // The swipe-down modifier covers the whole screen. Its dismiss callback plays a Light haptic
    // before calling `onDismiss`, just like the top bar's close button.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = dragAlpha))
            .pagerSwipeDownDismiss(
                enabled = dismissGestureEnabled,
                dismissDragPx = dismissDragPx,
                dismissThresholdPx = dismissThresholdPx,
                onDismiss = {
                    haptics(EvraniaHapticEffect.Light)
                    onDismiss()
                },
            ),
    ) {
        // The translation is read inside the `graphicsLayer` block, so a drag moves the drawn
        // layer without changing the layout of the bar, pager or social bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { translationY = dismissDragPx.floatValue },
        ) {
            // The total is at least 1, so an empty list shows "1 / 1". Opening the profile dialog
            // first fills the draft with the stored guest name, or an empty string if there is
            // none.
            TopChrome(
                localeCode = localeCode,
                index = currentIndex,
                total = photos.size.coerceAtLeast(1),
                onDismiss = {
                    haptics(EvraniaHapticEffect.Light)
                    onDismiss()
                },
                onProfile = {
                    profileDraft.value = viewModel.guestProfile?.displayName.orEmpty()
                    showProfile.value = true
                },
            )

            // Takes the space left between the top bar and the bottom bar. While a photo is zoomed
            // past 1.01, horizontal drags do not change the page.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.weight(1f),
                userScrollEnabled = currentPageScale.floatValue <= 1.01f,
            ) { page ->
                val media = photos.getOrNull(page) ?: return@HorizontalPager
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Videos get no zoom handling, which is why the dismiss gesture treats them as
                    // always unzoomed.
                    if (media.isVideo) {
                        EvraniaVideoPlayer(media)
                    } else {
                        ZoomableAsyncImage(
                            media = media,
                            localeCode = localeCode,
                            onScaleChange = { scale ->
                                if (page == pagerState.currentPage) {
                                    // The pager can compose pages other than the current one.
                                    // Their reports are dropped, so an off-screen page cannot lock
                                    // paging or dismissal.
                                    currentPageScale.floatValue = scale
                                }
                            },
                        )
                    }
                }
            }

            // Padded so the social bar sits above the system navigation bar.
            Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
                // Hairline separator above the social bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .padding(horizontal = 12.dp)
                        .background(Color.White.copy(alpha = 0.18f)),
                )
                // The gradient is drawn first and pushed 30dp down, so the fade reaches below the
                // bar and the social bar sits on top of it.
                Box(modifier = Modifier.fillMaxWidth()) {
                    // Subtle dark fade behind the social bar.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .align(Alignment.BottomCenter)
                            .offset(y = 30.dp)
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color.Black.copy(alpha = 0.45f),
                                    ),
                                ),
                            ),
                    )

                    // With no photos there is no entry to show, so the bar is left out. The index
                    // is clamped again for the same reason as `currentIndex`.
                    if (photos.isNotEmpty()) {
                        val currentEntry = photos[pagerState.currentPage.coerceIn(0, photos.lastIndex)]
                        GalleryTileSocialBar(
                            media = currentEntry,
                            localeCode = localeCode,
                            viewModel = viewModel,
                            style = GallerySocialBarStyle.Dark,
                            onComments = {
                                showInteractionSheet.value = true
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp)
                                .padding(bottom = 10.dp),
                        )
                    }
                }
            }
        }
    }

    // The sheet takes `currentMedia` from each composition, so if the page changes while it is
    // open, it is recomposed with the new entry.
    if (showInteractionSheet.value && currentMedia != null) {
        PhotoInteractionSheet(
            eventToken = eventToken,
            media = currentMedia,
            localeCode = localeCode,
            viewModel = viewModel,
            onDismiss = { showInteractionSheet.value = false },
        )
    }

    // The draft lives outside the dialog, so Cancel only hides the dialog. The draft is filled
    // again the next time the profile button is pressed.
    if (showProfile.value) {
        AlertDialog(
            onDismissRequest = { showProfile.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        profileScope.launch {
                            // The name is trimmed, and a blank name skips the request.
                            // `runCatching` swallows a failed request, and only a successful
                            // response updates the local guest profile.
                            val name = profileDraft.value.trim()
                            if (name.isNotEmpty()) {
                                runCatching { api.updateProfile(eventToken, name) }
                                    .onSuccess { profile ->
                                        viewModel.updateLocalGuestProfile(profile)
                                    }
                            }
                            // The dialog closes after the request finishes, whether it succeeded
                            // or failed, so it stays visible while the call is in progress.
                            showProfile.value = false
                        }
                    },
                ) { doneLabel(localeCode)() }
            },
            dismissButton = {
                TextButton(onClick = { showProfile.value = false }) {
                    Text(localizedString(R.string.cancel, localeCode))
                }
            },
            title = { Text(localizedString(R.string.your_name, localeCode)) },
            text = {
                OutlinedTextField(
                    value = profileDraft.value,
                    onValueChange = { profileDraft.value = it },
                    label = { Text(localizedString(R.string.your_name, localeCode)) },
                )
            },
        )
    }
}

/**
 * The pointer block is keyed on `enabled` and the threshold, so changing either one restarts it
 * and cancels any gesture in progress. This happens, for example, when a pinch takes a photo past
 * 1.01.
 */
private fun Modifier.pagerSwipeDownDismiss(
    enabled: Boolean,
    dismissDragPx: androidx.compose.runtime.MutableFloatState,
    dismissThresholdPx: Float,
    onDismiss: () -> Unit,
): Modifier = pointerInput(enabled, dismissThresholdPx) {
    // When disabled, the block returns at once, so no swipe handling is installed.
    if (!enabled) return@pointerInput
    // The platform touch slop is read once per restart and passed to the detector.
    val touchSlop = viewConfiguration.touchSlop
    // `awaitEachGesture` runs the detector again for each new gesture after all pointers lift.
    awaitEachGesture {
        detectSwipeDownDismiss(
            touchSlop = touchSlop,
            dismissDragPx = dismissDragPx,
            dismissThresholdPx = dismissThresholdPx,
            onDismiss = onDismiss,
        )
    }
}

/**
 * Top bar with a close button, the page counter and a profile button, laid over a gradient that
 * darkens the status bar area.
 */
@Composable
private fun TopChrome(
    localeCode: String,
    index: Int,
    total: Int,
    onDismiss: () -> Unit,
    onProfile: () -> Unit,
) {
    // The gradient is pulled up by 50dp, so its darkest part sits under the status bar rather than
    // over the row.
    Box(modifier = Modifier.fillMaxWidth()) {
        // Soft dark gradient just behind the status bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .offset(y = (-50).dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = 0.55f),
                            Color.Transparent,
                        ),
                    ),
                ),
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 14.dp)
                .padding(top = 6.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PagerChromeCircleButton(onClick = onDismiss) {
                Icon(
                    imageVector = Icons.Default.ExpandMore,
                    contentDescription = localizedString(R.string.done, localeCode),
                    modifier = Modifier.size(22.dp),
                    tint = Color.White,
                )
            }

            // The two equal-weight spacers center the counter between the two 44dp buttons.
            Spacer(Modifier.weight(1f))

            // Centered "N / M" pill.
            Surface(
                shape = RoundedCornerShape(50),
                color = Color.White.copy(alpha = 0.22f),
            ) {
                // The index is zero-based and shown one-based: index 2 of 5 reads "3 / 5".
                Text(
                    text = "${index + 1} / $total",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    color = Color.White,
                )
            }

            Spacer(Modifier.weight(1f))

            PagerChromeCircleButton(onClick = onProfile) {
                Icon(
                    imageVector = Icons.Outlined.AccountCircle,
                    contentDescription = localizedString(R.string.your_name, localeCode),
                    modifier = Modifier.size(36.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Gives a 44dp touch target with a 36dp translucent white circle drawn behind the icon.
 */
@Composable
private fun PagerChromeCircleButton(
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(44.dp),
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) { content() }
    }
}

/**
 * Loads the full-size image with Coil at `ContentScale.Fit`. Zoom state is remembered per media id
 * and applied as a layer scale.
 */
@Composable
private fun ZoomableAsyncImage(
    media: MediaEntry,
    localeCode: String,
    onScaleChange: (Float) -> Unit,
) {
    val context: Context = LocalContext.current
    val url = media.fullMediaRequestURL()
    // Keyed on `media.id`, so a different entry at this spot starts unzoomed instead of keeping
    // the old scale.
    val scale = remember(media.id) { mutableFloatStateOf(1f) }
    // Also tells the parent the scale is 1 whenever this media is first composed or changes.
    LaunchedEffect(media.id) {
        scale.floatValue = 1f
        onScaleChange(1f)
    }
    // With no usable URL, no request is made and the failure text is shown in its place.
    if (url.isNullOrBlank()) {
        Text(
            localizedString(R.string.image_failed, localeCode),
            modifier = Modifier.padding(24.dp),
            color = Color.White,
        )
        return
    }
    // The loading and error slots are shown in place of the image, so the zoom gestures are
    // attached only in the success slot.
    SubcomposeAsyncImage(
        model = ImageRequest.Builder(context)
            .data(url)
            .crossfade(true)
            .build(),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
        loading = {
            CircularProgressIndicator(color = Color.White)
        },
        success = {
            SubcomposeAsyncImageContent(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(media.id) {
                        detectZoomDoubleTap(
                            scale = scale,
                            onScaleChange = onScaleChange,
                        )
                    }
                    .pointerInput(media.id) {
                        // Keyed only on the media id as well: a restart on each scale change would
                        // cut a pinch off after its first step. The detector reads the scale state.
                        detectPinchZoom(scale = scale, onScaleChange = onScaleChange)
                    }
                    .graphicsLayer {
                        // Only scale is set, with no translation, so zoom grows around the layer's
                        // default center origin.
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                    },
            )
        },
        error = {
            Text(
                localizedString(R.string.image_failed, localeCode),
                modifier = Modifier.padding(24.dp),
                color = Color.White,
            )
        },
    )
}

// Two or more pointers scale the photo between fit (1x) and 5x; a single pointer is left to the
// pager, the double tap and the swipe down.
private suspend fun androidx.compose.ui.input.pointer.PointerInputScope.detectPinchZoom(
    scale: androidx.compose.runtime.MutableFloatState,
    onScaleChange: (Float) -> Unit,
) = awaitEachGesture {
    // `requireUnconsumed = false` lets a pinch begin even when another handler, such as the
    // double-tap detector, has already consumed the first down.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        // `calculateZoom` gives the change in pointer spread since the last event, so multiplying
        // by it each step builds up the total zoom.
        val zoom = event.calculateZoom()
        if (event.changes.count { it.pressed } > 1 && zoom != 1f) {
            // Example: scale 4.5 times zoom 1.2 gives 5.4, clamped to 5; scale 1 times zoom 0.8
            // gives 0.8, clamped to 1.
            scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
            onScaleChange(scale.floatValue)
            // Consuming the changes keeps the pager and the swipe-down detector from also treating
            // the pinch as a drag.
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
