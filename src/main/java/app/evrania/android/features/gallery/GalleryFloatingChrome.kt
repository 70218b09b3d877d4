/*
 * Draws a floating gallery toolbar: a pill-shaped tray holding a leave button, a column-count
 * toggle, an options button and an upload button, with a column picker list shown above the tray
 * and a modal sheet for choosing a language. The composable keeps only two pieces of UI state:
 * whether the picker is open and whether the sheet is shown. The column count, locale and upload
 * status come in from the caller, and every choice goes back out through the callbacks. The three
 * private buttons share the same press feedback, a spring that shrinks the button to 96 percent
 * while it is held down.
 */
package app.evrania.android.features.gallery

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.evrania.android.R
import app.evrania.android.core.localizedString
import app.evrania.android.ui.theme.GalleryChromePalette
import app.evrania.android.ui.theme.EvraniaMotion

import kotlinx.coroutines.launch

@Composable
fun GalleryFloatingChrome(
    selectedColumnCount: Int,
    onColumnCountChange: (Int) -> Unit,
    localeCode: String,
    onLocaleChange: (String) -> Unit,
    isUploading: Boolean,
    onLeave: () -> Unit,
    onUpload: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This flag is local to this composition and resets if the chrome leaves it. A tapped picker
    // row closes the picker, and the segment button toggles it.
    var columnPickerExpanded by remember { mutableStateOf(false) }
    // The state is kept as a MutableState object, not only delegated, so the same holder can be
    // passed into the coroutines launched by the language buttons. Writes through the delegate on
    // the next line and writes through this holder change the same value and cause the same
    // recomposition.
    val actionsSheet = remember { mutableStateOf(false) }
    var actionsSheetVisible by actionsSheet
    // This scope is tied to this composable's place in the composition and is cancelled when the
    // composable leaves it. The language buttons launch their work here.
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded makes the sheet open straight to its full height instead of stopping
    // at a half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val chromeShape = CircleShape

    // animateContentSize animates the column's height when the picker is added or removed, so the
    // change does not happen in a single jump.
    Column(
        modifier = modifier.animateContentSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (columnPickerExpanded) {
            Column(
                modifier = Modifier
                    .padding(bottom = 10.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(GalleryChromePalette.segmentInsetFill)
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The choices are fixed at 1, 2 and 3, and index decides the dividers. A tapped
                // row reports its count to the caller and closes the picker in the same click. The
                // segment button shows the new number only after the caller passes it back as
                // selectedColumnCount.
                listOf(1, 2, 3).forEachIndexed { index, count ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                onColumnCountChange(count)
                                columnPickerExpanded = false
                            }
                            .padding(horizontal = 16.dp, vertical = 13.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            when (count) {
                                // Because the list holds only 1 to 3, the else branch below only
                                // ever receives 3.
                                1 -> localizedString(R.string.column_one, localeCode)
                                2 -> localizedString(R.string.column_two, localeCode)
                                else -> localizedString(R.string.column_three, localeCode)
                            },
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        // The check mark follows the caller's selectedColumnCount, not the last
                        // tapped row. If the caller passes a value outside 1 to 3, no row is
                        // marked, but the segment button still shows that number.
                        if (selectedColumnCount == count) {
                            Icon(
                                Icons.Outlined.CheckCircle,
                                contentDescription = null,
                                tint = GalleryChromePalette.primaryAction
                            )
                        }
                    }
                    // Divider between entries, none after the last one
                    if (index < 2) {
                        HorizontalDivider(modifier = Modifier.padding(start = 16.dp))
                    }
                }
            }
        }

        // The tray is clipped to CircleShape, so its ends stay fully rounded at any width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(chromeShape)
                .background(GalleryChromePalette.trayFill)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChromeCircleButton(
                imageVector = Icons.Default.Close,
                contentDescription = localizedString(R.string.leave_gallery_button_a11y, localeCode),
                onClick = onLeave
            )
            // The two equal-weight spacers split the free width evenly. This places the segment
            // button midway between the leave button and the right-hand pair of buttons.
            Spacer(modifier = Modifier.weight(1f))
            // Opening the picker also clears the sheet flag. Closing the picker changes only the
            // picker flag.
            ChromeSegmentButton(
                columnCount = selectedColumnCount,
                expanded = columnPickerExpanded,
                onClick = {
                    columnPickerExpanded = !columnPickerExpanded
                    if (columnPickerExpanded) actionsSheetVisible = false
                },
                localeCode = localeCode
            )
            Spacer(modifier = Modifier.weight(1f))
            // This button only sets the sheet flag. If the picker is open, it stays open behind
            // the sheet.
            ChromeCircleButton(
                imageVector = Icons.Default.MoreHoriz,
                contentDescription = localizedString(R.string.gallery_options, localeCode),
                onClick = { actionsSheetVisible = true }
            )
            // enabled is the inverse of isUploading, so no new upload can be started from this
            // button while isUploading is true.
            ChromeAccentButton(
                localeCode = localeCode,
                enabled = !isUploading,
                onClick = onUpload
            )
        }

        // The sheet is composed only while the flag is true. A swipe down, a tap on the scrim or a
        // back press calls onDismissRequest, which clears the flag and removes the sheet from
        // composition.
        if (actionsSheetVisible) {
            ModalBottomSheet(
                onDismissRequest = { actionsSheetVisible = false },
                sheetState = sheetState
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        localizedString(R.string.gallery_options, localeCode),
                        fontWeight = FontWeight.SemiBold
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(localizedString(R.string.language, localeCode))
                        Spacer(modifier = Modifier.weight(1f))
                        // Stores and reports the locale first, then clears the flag, which takes the
                        // sheet out of composition.
                        Button(onClick = {
                            scope.launch { switchToEnglish(onLocaleChange, actionsSheet) }
                        }) { Text(localizedString(R.string.language_english, localeCode)) }
                        // This follows the same pattern as the English button but calls the Greek
                        // helper. Both helpers receive the locale callback and the shared
                        // visibility holder.
                        Button(onClick = {
                            scope.launch { switchToGreek(onLocaleChange, actionsSheet) }
                        }) { Text(localizedString(R.string.language_greek, localeCode)) }
                    }
                    // This button closes the sheet by clearing the flag directly, without calling
                    // any of the caller's callbacks.
                    Button(
                        onClick = { actionsSheetVisible = false },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(localizedString(R.string.close, localeCode)) }
                }
            }
        }
    }
}

/**
 * Draws the round 40 dp icon button used for leave and options. indication is null, so the scale
 * is the only press feedback. While the button is pressed, collectIsPressedAsState turns true, the
 * target drops to 0.96, and the spring with stiffness 1500 moves there. The circle is then drawn
 * at about 38.4 dp. scale is a drawing transform applied before clip, so the layout slot stays 40
 * dp and neighbouring buttons do not move.
 */
@Composable
private fun ChromeCircleButton(
    imageVector: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit
) {
    // The source is remembered so that the clickable and the pressed-state collector share one
    // instance across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1f,
        animationSpec = spring(
            dampingRatio = EvraniaMotion.chromeSpringDamping,
            stiffness = 1_500f
        ),
        label = "press"
    )
    Box(
        modifier = Modifier
            .size(40.dp)
            .scale(scale)
            .clip(CircleShape)
            .background(GalleryChromePalette.tertiaryIconChrome)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(imageVector = imageVector, contentDescription = contentDescription)
    }
}

/**
 * Draws the pill-shaped toggle with the grid icon and the current column count. It uses the grid
 * picker damping instead of the chrome damping, with the same 0.96 press target and stiffness. It
 * holds no state of its own: columnCount and expanded come from GalleryFloatingChrome, which also
 * decides what a click does.
 */
@Composable
private fun ChromeSegmentButton(
    columnCount: Int,
    expanded: Boolean,
    onClick: () -> Unit,
    localeCode: String
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1f,
        animationSpec = spring(
            dampingRatio = EvraniaMotion.gridPickerSpringDamping,
            stiffness = 1_500f
        ),
        label = "seg"
    )
    Row(
        modifier = Modifier
            .scale(scale)
            .clip(CircleShape)
            .background(GalleryChromePalette.segmentInsetFill)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // columnCount is passed as a format argument to the accessibility text, so screen readers
        // announce the current count. The icon and the number both use the accent colour while the
        // picker is open, and onSurface at 85 percent alpha otherwise.
        Icon(
            imageVector = Icons.Default.GridView,
            contentDescription = localizedString(R.string.columns_layout_a11y, localeCode, columnCount),
            tint = if (expanded) GalleryChromePalette.primaryAction
            else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f)
        )
        Text(
            columnCount.toString(),
            fontWeight = FontWeight.SemiBold,
            color = if (expanded) GalleryChromePalette.primaryAction
            else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f)
        )
    }
}

/**
 * Draws the round 44 dp upload button, 4 dp larger than the circle buttons. While pressed it is
 * drawn at about 42.2 dp (44 × 0.96). It uses the same spring as the circle buttons.
 */
@Composable
private fun ChromeAccentButton(
    localeCode: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1f,
        animationSpec = spring(
            dampingRatio = EvraniaMotion.chromeSpringDamping,
            stiffness = 1_500f
        ),
        label = "add"
    )
    // The fill fades vertically from the full accent colour at the top to the same colour at 78
    // percent alpha at the bottom. When enabled is false, clickable ignores taps, but nothing here
    // changes the fill, so the button looks the same during an upload.
    Box(
        modifier = Modifier
            .size(44.dp)
            .scale(scale)
            .clip(CircleShape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        GalleryChromePalette.primaryAction,
                        GalleryChromePalette.primaryAction.copy(alpha = 0.78f)
                    )
                )
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The icon is tinted white against the accent gradient. Its description comes from the
        // upload string, so screen readers announce the action.
        Icon(
            Icons.Default.Add,
            contentDescription = localizedString(R.string.upload, localeCode),
            tint = Color.White
        )
    }
}
