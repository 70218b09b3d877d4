/*
 * Orders the story bundles with StoryOrder and remembers the result for the given list and pinned
 * session. It also keeps the per-event seen map in state and refreshes it from the app DataStore
 * while the tray is shown. StoryRingRowItemContent gets the ordered bundles, the seen map and the
 * open callback and renders each ring by index. The key and content-type lambdas are built over
 * the same ordered list.
 */
package app.evrania.android.features.stories

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.evrania.android.R
import app.evrania.android.core.ServiceLocator
import app.evrania.android.core.StorySeenStore
import app.evrania.android.core.localizedString
import app.evrania.android.models.StoryBundleDto

/**
 * Horizontal story tray: an add-story entry, then one ring per bundle with the viewer's own
 * session first. Bundles with slides not yet seen for this event get the gradient ring.
 */
@Composable
fun StoryRingRow(
    eventToken: String,
    storyBundles: List<StoryBundleDto>,
    pinnedSessionId: String?,
    localeCode: String,
    onAddFromGallery: () -> Unit,
    onOpenStory: (StoryBundleDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The order is only computed again when the bundle list or the pinned session id changes.
    val bundles = remember(storyBundles, pinnedSessionId) { StoryOrder.orderedBundles(storyBundles, pinnedSessionId) }
    // Keyed on the event, so another event starts with an empty map until its first read finishes
    // instead of showing the previous event's map.
    val seenMap = remember(eventToken) { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Read again on every DataStore change, so slides the viewer marks seen drop their ring.
    LaunchedEffect(eventToken) {
        // Every DataStore emission triggers a full readMap, even one for unrelated keys. The
        // collection is cancelled when the event token changes or the tray leaves composition.
        ServiceLocator.dataStore.data.collect {
            seenMap.value = StorySeenStore.readMap(ServiceLocator.dataStore, eventToken)
        }
    }
    val itemContent = StoryRingRowItemContent(bundles, seenMap, onOpenStory, localeCode)
    LazyRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // This fixed key shares the key space with the session ids, so no session id may be
        // "add-story", because LazyRow rejects duplicate keys.
        item(key = "add-story") {
            // The whole entry is one click target, so its label finds it.
            Column(
                modifier = Modifier.clickable(onClick = onAddFromGallery),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.size(64.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has no description of its own because the text label below
                    // describes the entry.
                    Icon(Icons.Default.Add, contentDescription = null)
                }
                Text(
                    text = localizedString(R.string.story_your_story, localeCode),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Items are addressed by index into the same ordered list that the key lambda uses, so
        // each ring's key matches its content.
        items(
            count = bundles.size,
            key = StoryRingRowKeyLambda({ it.sessionId }, bundles),
            contentType = StoryRingRowContentTypeLambda({ "story" }, bundles),
        ) { index -> itemContent.invoke(this, index) }
    }
}
