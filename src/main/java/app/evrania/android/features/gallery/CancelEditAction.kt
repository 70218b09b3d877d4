/*
 * A no-argument callback object that passes null, with editingIdState, to writeEditingId on each
 * call.
 */
package app.evrania.android.features.gallery

import androidx.compose.runtime.MutableState

internal class CancelEditAction(
    private val editingIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        writeEditingId(editingIdState, null)
    }
}
