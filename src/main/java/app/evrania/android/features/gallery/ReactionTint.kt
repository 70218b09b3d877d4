package app.evrania.android.features.gallery

import androidx.compose.ui.graphics.Color
import app.evrania.android.models.ReactionKind

/**
 * Shared reaction tint helpers. When active, the reaction icon and the capsule tint use the
 * reaction’s assigned color with a translucent fill; inactive icons use the supplied `inactive`
 * color and inactive capsules use a translucent dark fill.
 */
object ReactionTint {
    fun iconColor(kind: ReactionKind, active: Boolean, inactive: Color): Color =
        if (!active) {
            inactive
        } else {
            // Exhaustive when: a new ReactionKind does not compile until it is given a color.
            when (kind) {
                ReactionKind.Heart -> Color(0xFFE53935)
                ReactionKind.Fire -> Color(0xFFFF7A1A)
                ReactionKind.Clap -> Color(0xFFFAC81F)
            }
        }

    fun capsuleBackground(kind: ReactionKind, active: Boolean): Color {
        val dark = Color(0x14000000)
        if (!active) {
            return dark
        }
        // With active true, the inactive color is never used.
        val c = iconColor(kind, active = true, inactive = Color.Black)
        // Same hue at 22% alpha, a light tint behind the full-color icon.
        return c.copy(alpha = 0.22f)
    }
}
