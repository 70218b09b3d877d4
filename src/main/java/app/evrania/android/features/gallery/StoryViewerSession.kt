/*
 * Pairs a list of story bundles with the slide index a viewer starts on.
 */
package app.evrania.android.features.gallery

import app.evrania.android.models.StoryBundleDto

internal data class StoryViewerSession(
    val queue: List<StoryBundleDto>,
    val initialSlideIndex: Int,
)
