/*
 * Reaction kinds, each pairing a raw string with a display label.
 */
package app.evrania.android.models

enum class ReactionKind(val rawValue: String, val label: String) {
    Heart("heart", "Heart"),
    Fire("fire", "Fire"),
    Clap("clap", "Clap");

    companion object {
        /**
         * Lists all three cases in declaration order.
         */
        val all: List<ReactionKind> = listOf(Heart, Fire, Clap)
    }
}
