/*
 * Turns a per-bundle key function into an index-taking function by reading the bundle at each
 * index.
 */
package app.evrania.android.features.stories

import app.evrania.android.models.StoryBundleDto

internal class StoryRingRowKeyLambda(
    private val key: (StoryBundleDto) -> Any,
    private val items: List<StoryBundleDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
