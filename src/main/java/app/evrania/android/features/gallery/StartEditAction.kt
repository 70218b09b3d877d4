/*
 * Begins editing one comment: passes its id to writeEditingId and its body to writeEditDraft, so
 * the draft starts from the existing text.
 */
package app.evrania.android.features.gallery

import androidx.compose.runtime.MutableState
import app.evrania.android.models.CommentItem

internal class StartEditAction(
    private val item: CommentItem,
    private val editingIdState: MutableState<String?>,
    private val editDraftState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        writeEditingId(editingIdState, item.id)
        writeEditDraft(editDraftState, item.body)
    }
}
