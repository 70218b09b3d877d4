/*
 * A String callback that forwards each new value, together with editDraftState, to writeEditDraft.
 */
package app.evrania.android.features.gallery

import androidx.compose.runtime.MutableState

internal class EditDraftChanged(
    private val editDraftState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        writeEditDraft(editDraftState, value)
    }
}
