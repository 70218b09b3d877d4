/*
 * Saves an edited comment in a coroutine on the given scope: it trims the draft, skips blank text
 * and sends the update through the API client. On success the returned comment replaces the entry
 * with the same id, the editing id is set to null and the view model's bootstrap is refreshed. A
 * failure's message goes to the banner, and the updating flag is cleared in every outcome.
 */
package app.evrania.android.features.gallery

import androidx.compose.runtime.MutableState
import app.evrania.android.core.EvraniaApiClient
import app.evrania.android.models.CommentItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// -- Comment edit --

internal class SaveEditAction(
    private val scope: CoroutineScope,
    private val api: EvraniaApiClient,
    private val item: CommentItem,
    private val eventToken: String,
    private val viewModel: GalleryViewModel,
    private val editDraftState: MutableState<String>,
    private val updatingCommentState: MutableState<Boolean>,
    private val commentsState: MutableState<List<CommentItem>>,
    private val editingIdState: MutableState<String?>,
    private val bannerState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val body = readEditDraft(editDraftState).trim()
            // A whitespace-only draft such as "  " trims to empty and returns before the updating
            // flag is set, so no request is sent.
            if (body.isEmpty()) return@launch
            writeUpdatingComment(updatingCommentState, true)
            try {
                val updated = api.updateComment(item.id, eventToken, body)
                val comments = readComments(commentsState)
                // map keeps list order and size; only entries whose id equals item.id are swapped
                // for the server's copy.
                writeComments(
                    commentsState,
                    comments.map { current -> if (current.id == item.id) updated else current },
                )
                writeEditingId(editingIdState, null)
                viewModel.refreshBootstrap()
            } catch (e: Throwable) {
                writeBanner(bannerState, e.message)
            } finally {
                // finally runs after success, failure or cancellation, so the updating flag cannot
                // stay true.
                writeUpdatingComment(updatingCommentState, false)
            }
        }
    }
}
