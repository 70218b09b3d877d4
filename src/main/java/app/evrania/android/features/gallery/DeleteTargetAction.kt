/*
 * A no-argument callback bound to one CommentItem; each call hands that same item and
 * deleteTargetState to writeDeleteTarget.
 */
package app.evrania.android.features.gallery

import androidx.compose.runtime.MutableState
import app.evrania.android.models.CommentItem

internal class DeleteTargetAction(
    private val item: CommentItem,
    private val deleteTargetState: MutableState<CommentItem?>,
) : () -> Unit {
    override fun invoke() {
        writeDeleteTarget(deleteTargetState, item)
    }
}
