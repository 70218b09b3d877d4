/*
 * Shows media entries in a vertically scrolling grid with a fixed column count, where tapping a
 * thumbnail calls onSelect. The column count is clamped to one through three. In single-column
 * mode each thumbnail is followed by a social bar wired to the view model and onOpenComments.
 * Items are keyed by id, so cell state follows entries as the list changes.
 */
package app.evrania.android.features.gallery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.evrania.android.models.MediaEntry
import app.evrania.android.ui.theme.EvraniaMotion

@Composable
fun GalleryMasonryGrid(
    photos: List<MediaEntry>,
    cols: Int,
    localeCode: String,
    viewModel: GalleryViewModel,
    onSelect: (MediaEntry) -> Unit,
    onOpenComments: (MediaEntry) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    // Clamps the requested columns so GridCells.Fixed never gets a non-positive count; for
    // example, 0 becomes 1 and 5 becomes 3.
    val cellCount = cols.coerceIn(1, 3)
    // Single-column rows sit flush. The same value also separates each thumbnail from its social
    // bar inside a cell.
    val rowSpacing: Dp = if (cellCount == 1) 0.dp else EvraniaMotion.gridSpacingDp
    LazyVerticalGrid(
        columns = GridCells.Fixed(cellCount),
        modifier = modifier,
        contentPadding = contentPadding,
        reverseLayout = false,
        verticalArrangement = Arrangement.spacedBy(rowSpacing),
        horizontalArrangement = Arrangement.spacedBy(EvraniaMotion.gridSpacingDp),
        userScrollEnabled = true,
    ) {
        // Keys must be unique, so duplicate ids in photos make the lazy grid fail.
        items(items = photos, key = { it.id }) { entry ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp),
                verticalArrangement = Arrangement.spacedBy(rowSpacing),
            ) {
                GalleryThumbnailCell(
                    entry,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(entry) },
                )
                // With two or three columns, cells show only the thumbnail.
                if (cellCount == 1) {
                    GalleryTileSocialBar(
                        media = entry,
                        localeCode = localeCode,
                        viewModel = viewModel,
                        style = GallerySocialBarStyle.Light,
                        onComments = { onOpenComments(entry) },
                    )
                }
            }
        }
    }
}
