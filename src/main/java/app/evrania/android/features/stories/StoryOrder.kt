/*
 * Puts bundles from the viewer's own session first, then cuts that order so a viewing queue begins
 * at a chosen bundle.
 */
package app.evrania.android.features.stories

import app.evrania.android.models.StoryBundleDto

/** Orders story bundles with the viewer's own session first. */
object StoryOrder {
    fun orderedBundles(
        bundles: List<StoryBundleDto>,
        viewerSessionId: String?,
    ): List<StoryBundleDto> {
        val current = viewerSessionId ?: return bundles
        // Both filters keep input order, so [A(x), B(v), C(x)] with viewer session v becomes [B,
        // A, C].
        return bundles.filter { it.sessionId == current } + bundles.filter { it.sessionId != current }
    }

    fun buildQueue(
        bundles: List<StoryBundleDto>,
        viewerSessionId: String?,
        startBundleSessionId: String,
    ): List<StoryBundleDto> {
        val ordered = orderedBundles(bundles, viewerSessionId)
        val idx = ordered.indexOfFirst { it.sessionId == startBundleSessionId }
        // An unknown start session gives an empty queue, not the full list.
        if (idx < 0) return emptyList()
        return ordered.drop(idx)
    }
}
