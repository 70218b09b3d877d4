/*
 * Draws one story ring and its name label for a lazy-list index. The ring's border style depends
 * on StorySeenStore.isUnseen, which checks the bundle against the current seen map. Inside the
 * ring, the avatar shows the thumbnail of the bundle's last item, or an initial letter when there
 * is no thumbnail. Tapping the ring passes the bundle to onOpen. A bundle with an empty name is
 * labelled with the localized story_alt string instead.
 */
package app.evrania.android.features.stories

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import app.evrania.android.R
import app.evrania.android.core.StorySeenStore
import app.evrania.android.core.localizedString
import app.evrania.android.models.StoryBundleDto

import coil3.compose.AsyncImage

import java.util.Locale

/**
 * Draws one story ring for a lazy-list index. Reading seenMap.value during composition
 * means a change to the seen map recomposes the ring.
 */
internal class StoryRingRowItemContent(
    private val items: List<StoryBundleDto>,
    private val seenMap: MutableState<Map<String, String>>,
    private val onOpen: (StoryBundleDto) -> Unit,
    private val localeCode: String
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws for an index outside the list, so the lazy list must be sized from
        // this same list.
        val dto = items[index]
        val unseen: Boolean = StorySeenStore.isUnseen(dto, seenMap.value)
        // This is null when the bundle has no items or when its last item has no thumbUrl; either
        // case shows the initial instead.
        val thumbUrl: String? = dto.items.lastOrNull()?.thumbUrl
        // First letter of the display name, or "?" when there is none.
        val initial: String = dto.displayName.trim().takeIf { it.isNotEmpty() }?.take(1)?.uppercase(Locale.ROOT)
            ?: "?"
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The ring is 64dp and the avatar is 58dp, leaving (64 - 58) / 2 = 3dp on each side,
            // which is exactly the 3dp border width.
            val ringBase: Modifier = Modifier.size(64.dp).clip(CircleShape)
            // Bundles with unseen stories get a gradient ring, seen ones a faint outline.
            val ringBorder: Modifier = if (unseen) Modifier.border(
                border = BorderStroke(
                    3.dp,
                    Brush.sweepGradient(
                        listOf(
                            Color(0xFFFF9800),
                            Color(0xFFE91E63),
                            Color(0xFF9C27B0),
                            Color(0xFFFF9800)
                        )
                    )
                ),
                shape = CircleShape
            ) else Modifier.border(
                width = 3.dp,
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f),
                shape = CircleShape
            )
            // Because clip comes before clickable in the chain, the press indication is drawn
            // inside the circle.
            val ringModifier: Modifier = ringBase
                .then(ringBorder)
                .clickable { onOpen(dto) }
            Box(
                modifier = ringModifier,
                contentAlignment = Alignment.Center
            ) {
                // The surface-coloured background sits behind the image or the initial, covering
                // the ring's interior.
                val avatarModifier: Modifier =
                    Modifier.size(58.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surface)
                Box(
                    modifier = avatarModifier,
                    contentAlignment = Alignment.Center
                ) {
                    // Only a null URL falls back to the initial; a non-null URL that fails to load
                    // does not switch to the text.
                    if (thumbUrl != null) {
                        AsyncImage(
                            model = thumbUrl,
                            contentDescription = null,
                            modifier = Modifier.size(58.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Text(
                            text = initial,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }

            // This check does not trim, unlike the initial: a name of "  " keeps its blank label
            // here but gets "?" as its initial.
            val label: String = if (dto.displayName.isEmpty()) {
                localizedString(
                    R.string.story_alt,
                    localeCode
                )
            } else {
                dto.displayName
            }
            // maxLines = 1 keeps every label to a single line so that all rings line up.
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
