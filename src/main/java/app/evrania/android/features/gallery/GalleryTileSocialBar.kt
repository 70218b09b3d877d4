/*
 * Draws the social row under a gallery tile: one tappable chip per reaction kind, then a comments
 * button pushed to the right edge. The view model supplies one snapshot for the entry that holds
 * reaction counts, the user's own reactions and the comment count. Each chip reads that snapshot
 * and calls back into the view model to toggle its reaction. The style picks either Light colors
 * with inset padding or white-on-dark colors with no side padding, and a light haptic fires before
 * every tap action.
 */
package app.evrania.android.features.gallery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.PanToolAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.evrania.android.R
import app.evrania.android.core.EvraniaHapticEffect
import app.evrania.android.core.localizedString
import app.evrania.android.core.rememberEvraniaHaptics
import app.evrania.android.models.BootstrapPhotoPayload
import app.evrania.android.models.MediaEntry
import app.evrania.android.models.ReactionKind

@Composable
fun GalleryTileSocialBar(
    media: MediaEntry,
    localeCode: String,
    viewModel: GalleryViewModel,
    style: GallerySocialBarStyle,
    onComments: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The snapshot is read once here and passed to every chip and to the comment counter, so all
    // numbers in the row come from the same state.
    val social = viewModel.socialSnapshot(media.id)
    val haptics = rememberEvraniaHaptics()
    val isLight = style == GallerySocialBarStyle.Light
    // In the Material3 Icon, Color.Unspecified applies no tint, so Light icons keep their own
    // vector colors.
    val iconTint = if (isLight) Color.Unspecified else Color.White
    val textColor = if (isLight) Color.Gray else Color.White.copy(alpha = 0.72f)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = if (isLight) 12.dp else 0.dp)
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ReactionKind.all.forEach { kind ->
            ReactionChip(
                kind = kind,
                social = social,
                iconTint = iconTint,
                textColor = textColor,
                viewModel = viewModel,
                entryID = media.id,
                onAction = { haptics(EvraniaHapticEffect.Light) }
            )
        }

        // The weighted spacer takes all leftover width, so the comments button sits at the end no
        // matter how many chips come before it.
        Spacer(Modifier.weight(1f))

        Row(
            modifier = Modifier
                .clickable {
                    // The haptic fires before the comments callback, so feedback still happens if
                    // the callback navigates away.
                    haptics(EvraniaHapticEffect.Light)
                    onComments()
                }
                .padding(horizontal = 6.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Outlined.ChatBubbleOutline,
                contentDescription = localizedString(R.string.comments, localeCode),
                tint = iconTint
            )
            Text(
                text = social.commentsN.toString(),
                color = textColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

@Composable
private fun ReactionChip(
    kind: ReactionKind,
    social: BootstrapPhotoPayload,
    iconTint: Color,
    textColor: Color,
    viewModel: GalleryViewModel,
    entryID: String,
    onAction: () -> Unit
) {
    // A missing key in countsMap shows as 0. For example, if nobody has used Fire, that chip reads
    // "0" and is not marked as mine.
    val mine = social.mine.contains(kind.rawValue)
    val count = social.countsMap[kind.rawValue] ?: 0
    // This when has no else branch, so any new ReactionKind case will not compile until it gets an
    // icon here.
    val icon = when (kind) {
        ReactionKind.Heart -> Icons.Outlined.FavoriteBorder
        ReactionKind.Fire -> Icons.Outlined.LocalFireDepartment
        ReactionKind.Clap -> Icons.Outlined.PanToolAlt
    }

    Row(
        modifier = Modifier
            .clickable {
                // The chip shows only the snapshot it was given, so a toggled count or highlight
                // appears once the parent recomposes with a fresh snapshot.
                onAction()
                viewModel.toggleReaction(entryID, kind)
            }
            .padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = kind.label,
            tint = ReactionTint.iconColor(kind, mine, iconTint)
        )
        Text(
            text = count.toString(),
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
