package app.evrania.android.features.gallery

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.positionChange
import app.evrania.android.ui.theme.EvraniaMotion
import kotlin.math.abs

// Tracks a single pointer; once it moves mostly downward past the touch slop, the drag is
// consumed and accumulated into dismissDragPx. On release, dismisses if past the threshold.
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.detectSwipeDownDismiss(
  touchSlop: Float,
  dismissDragPx: MutableFloatState,
  dismissThresholdPx: Float,
  onDismiss: () -> Unit,
) {
  // Unconsumed not required, so tracking still starts when another handler took the down.
  val down = awaitFirstDown(requireUnconsumed = false)
  var total = Offset.Zero
  var dragging = false
  while (true) {
    val event = awaitPointerEvent()
    val change = event.changes.firstOrNull { it.id == down.id } ?: break
    if (!change.pressed) break
    val delta = change.positionChange()
    if (!change.isConsumed) {
      total += delta
      if (!dragging && total.y > touchSlop && total.y > abs(total.x)) {
        dragging = true
      }
      // Moving back up shrinks the offset, floored at 0; above the starting point nothing is
      // consumed.
      if (dragging && total.y > 0) {
        change.consume()
        dismissDragPx.floatValue =
          (dismissDragPx.floatValue + delta.y * EvraniaMotion.pagerDismissDamping).coerceAtLeast(0f)
      }
    }
  }
  if (dismissDragPx.floatValue > dismissThresholdPx) {
    onDismiss()
  }
  // Reset runs whether or not dismissed, so each gesture starts from 0.
  dismissDragPx.floatValue = 0f
}
