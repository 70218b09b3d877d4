package app.evrania.android.models

import kotlinx.serialization.Serializable

@Serializable
data class BootstrapPhotoPayload(
    val reactionCounts: Map<String, Int>? = null,
    val reactionTotal: Int? = null,
    val commentCount: Int? = null,
    val myReactions: List<String>? = null,
    val uploadedByMe: Boolean? = null,
) {
    /**
     * Absent fields read as empty or zero, so callers never handle null.
     */
    val countsMap: Map<String, Int> get() = reactionCounts ?: emptyMap()
    val totalReactions: Int get() = reactionTotal ?: 0
    val commentsN: Int get() = commentCount ?: 0
    val mine: List<String> get() = myReactions ?: emptyList()

    /**
     * Returns a copy with [kind] toggled: if the local user already reacted with that kind,
     * the count is decremented and the raw value removed from [myReactions]; otherwise the
     * count is incremented and the raw value is appended to [myReactions].
     *
     * @param kind The reaction kind to toggle.
     */
    fun togglingReaction(kind: ReactionKind): BootstrapPhotoPayload {
        val raw = kind.rawValue
        val counts = countsMap.toMutableMap()
        val mine = mine.toMutableList()
        var n = totalReactions

        if (raw in mine) {
            // Only the first occurrence is removed if the value is duplicated.
            mine.remove(raw)
            // A missing count is treated as 1, so it drops to 0 and the key is removed; counts
            // never go negative or keep zero entries.
            val c = (counts[raw] ?: 1) - 1
            if (c <= 0) counts.remove(raw) else counts[raw] = c
            // Clamped so a total already out of step cannot go below zero.
            n = maxOf(0, n - 1)
        } else {
            mine.add(raw)
            counts[raw] = (counts[raw] ?: 0) + 1
            n += 1
        }
        return copy(reactionCounts = counts, reactionTotal = n, myReactions = mine)
    }

    companion object {
        val empty = BootstrapPhotoPayload(
            reactionCounts = emptyMap(),
            reactionTotal = 0,
            commentCount = 0,
            myReactions = emptyList(),
            uploadedByMe = false,
        )
    }
}
