/*
 * Keeps all of the sheet's state in MutableState holders remembered by PhotoInteractionSheet. The
 * top-level loadComments and likeComment, the row action objects and the inline handlers read and
 * change that state through small read and write helpers. Holders keyed on media.id start fresh
 * when the sheet shows another photo, and the others carry over. Every network call goes through
 * ServiceLocator.apiClient in coroutines from rememberCoroutineScope, so they are cancelled when
 * the sheet leaves composition. A successful post or delete also asks the view model to refresh
 * its bootstrap data.
 */
package app.evrania.android.features.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.evrania.android.R
import app.evrania.android.core.CommentRelativeTime
import app.evrania.android.core.EvraniaApiClient
import app.evrania.android.core.EvraniaHapticEffect
import app.evrania.android.core.ServiceLocator
import app.evrania.android.core.localizedString
import app.evrania.android.core.rememberEvraniaHaptics
import app.evrania.android.models.CommentItem
import app.evrania.android.models.MediaEntry
import java.util.Locale
import kotlinx.coroutines.launch

// Comments sheet on one photo: pages of comments (earlier ones on demand), post, like, and edit
// or delete of the guest's own comments. Failed calls show their message in the banner.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoInteractionSheet(
    eventToken: String,
    media: MediaEntry,
    localeCode: String,
    viewModel: GalleryViewModel,
    onDismiss: () -> Unit,
) {
    val api = ServiceLocator.apiClient
    val scope = rememberCoroutineScope()
    val haptics = rememberEvraniaHaptics()
    // Keying on media.id means that opening another photo gives an empty list, no cursor, no
    // banner, an empty draft and no edit or delete in progress.
    val comments = remember(media.id) { mutableStateOf<List<CommentItem>>(emptyList()) }
    val loading = remember(media.id) { mutableStateOf(false) }
    val nextCursor = remember(media.id) { mutableStateOf<String?>(null) }
    val banner = remember(media.id) { mutableStateOf("") }
    val draft = remember(media.id) { mutableStateOf("") }
    // This is not keyed, so a name typed for one photo is kept when the sheet switches to another.
    // The same holds for posting, updating and likingId below.
    val nameDraft = remember { mutableStateOf("") }
    val posting = remember { mutableStateOf(false) }
    val editingId = remember(media.id) { mutableStateOf<String?>(null) }
    val editDraft = remember(media.id) { mutableStateOf("") }
    val updating = remember { mutableStateOf(false) }
    // An empty string means no like is in flight. Only one id is tracked, so a like started on a
    // second comment replaces the first id.
    val likingId = remember { mutableStateOf("") }
    val deleteTarget = remember(media.id) { mutableStateOf<CommentItem?>(null) }
    // Looked up during composition and captured by the post handler, which runs in a coroutine.
    val nameNotice = localizedString(R.string.name_min_length_notice, localeCode)
    // A guest without a name may give one here with the comment; left blank, none is sent.
    val needsName = viewModel.guestProfile?.displayName.isNullOrBlank()
    // CommentRelativeTime uses this locale to format each row's creation time.
    val locale = Locale.forLanguageTag(localeCode)

    // This restarts when the photo changes, which cancels any load still running for the old one.
    // reset = true replaces the list instead of prepending to it.
    LaunchedEffect(media.id) {
        loadComments(api, media, eventToken, loading, nextCursor, comments, banner, true)
    }

    // skipPartiallyExpanded makes the sheet open at full height instead of stopping halfway.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // navigationBarsPadding keeps the comment field above the system navigation bar.
        Column(modifier = Modifier.padding(horizontal = 16.dp).navigationBarsPadding()) {
            Text(
                localizedString(R.string.comments_sheet_title, localeCode),
                style = MaterialTheme.typography.titleMedium,
            )
            // An empty string means there is nothing to report.
            if (banner.value.isNotEmpty()) {
                Text(banner.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 6.dp))
            }
            // weight with fill = false lets the list take at most the height left over while
            // shrinking to fit short content, so the input row below stays on screen.
            LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                // The page the cursor points at goes on top of the ones shown.
                if (nextCursor.value != null) {
                    item {
                        // Disabling the button while loading stops a second page request from
                        // starting before the first one ends.
                        TextButton(
                            onClick = {
                                scope.launch {
                                    LoadMoreCoroutine(api, media, eventToken, loading, nextCursor, comments, banner).run()
                                }
                            },
                            enabled = !readLoading(loading),
                        ) { LoadEarlierContent(localeCode, loading).invoke(this) }
                    }
                } else if (readLoading(loading)) {
                    // This covers the first load, when no cursor exists yet. When a cursor exists,
                    // the disabled button above stands in for the spinner.
                    item { CircularProgressIndicator(modifier = Modifier.padding(12.dp)) }
                }
                // Keying rows by comment id keeps each row tied to its comment when earlier pages
                // are prepended. Ids must be unique in the list, because LazyColumn rejects
                // duplicate keys.
                items(readComments(comments), key = { it.id }) { item ->
                    CommentRow(
                        item = item,
                        localeCode = localeCode,
                        locale = locale,
                        editing = editingId.value == item.id,
                        editDraftState = editDraft,
                        updating = updating.value,
                        liking = likingId.value == item.id,
                        onLike = LikeCommentAction(scope, item, haptics, api, eventToken, viewModel, comments, likingId, banner),
                        onStartEdit = StartEditAction(item, editingId, editDraft),
                        onCancelEdit = CancelEditAction(editingId),
                        onSaveEdit = SaveEditAction(scope, api, item, eventToken, viewModel, editDraft, updating, comments, editingId, banner),
                        onDelete = DeleteTargetAction(item, deleteTarget),
                    )
                }
            }
            if (needsName) {
                OutlinedTextField(
                    value = nameDraft.value,
                    onValueChange = { nameDraft.value = it },
                    label = { Text(localizedString(R.string.your_name, localeCode)) },
                    supportingText = { Text(localizedString(R.string.display_name_footer, localeCode)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    placeholder = { Text(localizedString(R.string.comment_placeholder, localeCode)) },
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = {
                        scope.launch {
                            // The button is only enabled for a non-blank draft, so the trimmed
                            // body is not empty when the click comes from the enabled state.
                            val body = draft.value.trim()
                            val name = nameDraft.value.trim()
                            // A blank name is skipped. A one-letter name such as "A" shows the
                            // notice and sends nothing. A name such as "Al" updates the profile
                            // and then posts.
                            if (needsName && name.isNotEmpty() && name.length < 2) {
                                writeBanner(banner, nameNotice)
                                return@launch
                            }
                            posting.value = true
                            try {
                                // The profile is updated first. If that call throws, the comment
                                // is not posted and the catch shows the error.
                                if (needsName && name.isNotEmpty()) viewModel.updateLocalGuestProfile(api.updateProfile(eventToken, name))
                                val posted = api.postComment(media.id, eventToken, body)
                                // The new comment is appended at the end. Earlier pages are
                                // prepended at the top, so the list stays oldest first.
                                writeComments(comments, readComments(comments) + posted)
                                // The draft is only cleared on success, so after a failure the
                                // text stays in the field for another try.
                                draft.value = ""
                                writeBanner(banner, null)
                                viewModel.refreshBootstrap()
                            } catch (e: Throwable) {
                                writeBanner(banner, e.message)
                            } finally {
                                // This runs on success, failure and cancellation alike, so the
                                // post button is always re-enabled.
                                posting.value = false
                            }
                        }
                    },
                    enabled = draft.value.isNotBlank() && !posting.value,
                ) { Text(localizedString(R.string.add_comment, localeCode)) }
            }
        }
    }

    // Delete asks first; only the confirm button sends the request.
    deleteTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { writeDeleteTarget(deleteTarget, null) },
            title = { Text(localizedString(R.string.comment_delete_confirm_title, localeCode)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        writeDeleteTarget(deleteTarget, null)
                        scope.launch {
                            // The dialog is already closed before this runs, so a failed delete is
                            // only reported in the banner. The comment is removed locally only
                            // after the server accepts the delete.
                            try {
                                api.deleteComment(target.id, eventToken)
                                writeComments(comments, readComments(comments).filter { it.id != target.id })
                                viewModel.refreshBootstrap()
                            } catch (e: Throwable) {
                                writeBanner(banner, e.message)
                            }
                        }
                    },
                ) { Text(localizedString(R.string.comment_delete, localeCode)) }
            },
            dismissButton = {
                TextButton(onClick = { writeDeleteTarget(deleteTarget, null) }) {
                    Text(localizedString(R.string.cancel, localeCode))
                }
            },
        )
    }
}

/**
 * Shows one comment in one of two modes. Edit mode shows a text field with Cancel and Save.
 * Otherwise the row shows the body, the like button and count, and, for the guest's own comments,
 * Edit and Delete.
 */
@Composable
private fun CommentRow(
    item: CommentItem,
    localeCode: String,
    locale: Locale,
    editing: Boolean,
    editDraftState: MutableState<String>,
    updating: Boolean,
    liking: Boolean,
    onLike: () -> Unit,
    onStartEdit: () -> Unit,
    onCancelEdit: () -> Unit,
    onSaveEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(item.displayName, fontWeight = FontWeight.SemiBold)
            Text(
                CommentRelativeTime.displayString(item.createdAt, locale),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (editing) {
            OutlinedTextField(
                value = readEditDraft(editDraftState),
                onValueChange = EditDraftChanged(editDraftState),
                modifier = Modifier.fillMaxWidth(),
            )
            Row {
                TextButton(onClick = onCancelEdit) { Text(localizedString(R.string.cancel, localeCode)) }
                // updating is one flag for the whole sheet, so while any save is in flight every
                // row's Save button is disabled.
                TextButton(onClick = onSaveEdit, enabled = !updating) { Text(localizedString(R.string.save, localeCode)) }
            }
            // Returning early skips the body and action row while the comment is being edited.
            return@Column
        }
        Text(item.body)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This is only disabled while a like for this same comment is in flight.
            IconButton(onClick = onLike, enabled = !liking) {
                Icon(
                    imageVector = if (item.likedByMe) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    contentDescription = localizedString(R.string.comment_like_accessibility, localeCode),
                )
            }
            Text(item.likeCount.toString(), style = MaterialTheme.typography.bodySmall)
            // Edit and Delete are only offered for comments the server marks as the guest's own.
            if (item.isMine) {
                TextButton(onClick = onStartEdit) { Text(localizedString(R.string.comment_edit, localeCode)) }
                TextButton(onClick = onDelete) { Text(localizedString(R.string.comment_delete, localeCode)) }
            }
        }
    }
}

/**
 * These helpers are thin accessors over the remembered holders. Writing a value recomposes
 * whatever reads it.
 */
internal fun readLoading(loadingState: MutableState<Boolean>): Boolean = loadingState.value

internal fun readEditDraft(editDraftState: MutableState<String>): String = editDraftState.value

internal fun writeEditDraft(editDraftState: MutableState<String>, value: String) {
    editDraftState.value = value
}

internal fun writeEditingId(editingIdState: MutableState<String?>, id: String?) {
    editingIdState.value = id
}

internal fun writeUpdatingComment(updatingCommentState: MutableState<Boolean>, updating: Boolean) {
    updatingCommentState.value = updating
}

internal fun readComments(commentsState: MutableState<List<CommentItem>>): List<CommentItem> = commentsState.value

internal fun writeComments(commentsState: MutableState<List<CommentItem>>, comments: List<CommentItem>) {
    commentsState.value = comments
}

/** A null message clears the banner. */
internal fun writeBanner(bannerState: MutableState<String>, message: String?) {
    // An exception whose message is null also clears the banner, so that failure shows no text.
    bannerState.value = message.orEmpty()
}

internal fun writeDeleteTarget(deleteTargetState: MutableState<CommentItem?>, item: CommentItem?) {
    deleteTargetState.value = item
}

/**
 * Loads the first page ([reset]) or the page before the ones shown, which goes on top; the cursor
 * then points at the page before that, or is null when none is left.
 */
internal suspend fun loadComments(
    api: EvraniaApiClient,
    media: MediaEntry,
    eventToken: String,
    loadingState: MutableState<Boolean>,
    nextCursorState: MutableState<String?>,
    commentsState: MutableState<List<CommentItem>>,
    bannerState: MutableState<String>,
    reset: Boolean,
) {
    // The finally block below resets the flag on success, failure and cancellation, so the load
    // button cannot stay disabled.
    loadingState.value = true
    try {
        // A reset always starts from the first page, whatever cursor is currently stored.
        val page = api.fetchComments(media.id, eventToken, if (reset) null else nextCursorState.value)
        // A page whose comments list is null counts as empty.
        val fetched = page.comments.orEmpty()
        // For example, with [c3, c4] shown and [c1, c2] fetched, the list becomes [c1, c2, c3,
        // c4].
        writeComments(commentsState, if (reset) fetched else fetched + readComments(commentsState))
        // The cursor only changes on success. After a failure the old cursor stays, so pressing
        // the button again requests the same page.
        nextCursorState.value = page.nextCursor
    } catch (e: Throwable) {
        writeBanner(bannerState, e.message)
    } finally {
        loadingState.value = false
    }
}

/** Toggles the like at once, then takes the server's count, or puts the comment back on failure. */
internal suspend fun likeComment(
    item: CommentItem,
    haptics: (EvraniaHapticEffect) -> Unit,
    api: EvraniaApiClient,
    eventToken: String,
    viewModel: GalleryViewModel,
    commentsState: MutableState<List<CommentItem>>,
    likingCommentIdState: MutableState<String>,
    bannerState: MutableState<String>,
) {
    // The haptic and the visual toggle both happen before the network call.
    haptics(EvraniaHapticEffect.Light)
    likingCommentIdState.value = item.id
    // Matching by id means that if the comment was removed from the list in the meantime, the
    // update does nothing.
    fun change(update: (CommentItem) -> CommentItem) =
        writeComments(commentsState, readComments(commentsState).map { if (it.id == item.id) update(it) else it })
    change { it.optimisticLikeToggle() }
    try {
        val result = api.likeComment(item.id, eventToken)
        // The server's count and liked flag replace whatever the optimistic toggle set.
        change { it.replacing(result.likeCount, result.likedByMe) }
        result.profile?.let(viewModel::updateLocalGuestProfile)
    } catch (e: Throwable) {
        // This restores the snapshot taken when the like started. For example, a comment with 3
        // likes, not liked, that was toggled locally goes back to 3 and not liked.
        change { item }
        writeBanner(bannerState, e.message)
    } finally {
        // The comment's like button is enabled again only once the request has finished, whether
        // it succeeded or failed.
        likingCommentIdState.value = ""
    }
}
