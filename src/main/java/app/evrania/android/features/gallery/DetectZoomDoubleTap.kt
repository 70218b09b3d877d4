package app.evrania.android.features.gallery

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState

// Double tap toggles between fit (1x) and a 2.5x zoom.
internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.detectZoomDoubleTap(
  scale: MutableFloatState,
  onScaleChange: (Float) -> Unit,
) {
  // Any scale above 1x, including a pinched one, resets to fit; otherwise it jumps to 2.5x.
  detectTapGestures(
    onDoubleTap = {
      scale.floatValue = if (scale.floatValue > 1f) 1f else 2.5f
      onScaleChange(scale.floatValue)
    },
  )
}
