/*
 * Gives each haptic tier the Android View constant that performHapticFeedback takes.
 */
package app.evrania.android.core

import android.view.HapticFeedbackConstants

/** Subtle haptic tiers mapped to View performHapticFeedback constants. */
enum class EvraniaHapticEffect {
    Selection, Light, Success;

    /**
     * The when is exhaustive, so a new tier must be mapped here before it compiles.
     */
    internal val feedbackConstant: Int
        get() = when (this) {
            Selection -> HapticFeedbackConstants.CLOCK_TICK
            Light -> HapticFeedbackConstants.CONTEXT_CLICK
            Success -> HapticFeedbackConstants.CONFIRM
        }
}
