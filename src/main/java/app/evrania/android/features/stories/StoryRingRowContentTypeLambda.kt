/*
 * Turns a per-bundle content-type function into an index-taking function by reading the bundle at
 * that index.
 */
package app.evrania.android.features.stories

import app.evrania.android.models.StoryBundleDto

internal class StoryRingRowContentTypeLambda(
    private val contentType: (StoryBundleDto) -> Any?,
    private val items: List<StoryBundleDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
