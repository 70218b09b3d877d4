package app.evrania.android.features.upload

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import app.evrania.android.R
import app.evrania.android.core.localizedString

/**
 * Label for the upload button. It picks one of four localized strings from the upload state.
 */
internal class UploadButtonLabel(
    private val localeCode: String,
    private val allOk: Boolean,
    private val failed: Boolean,
    private val uploadingDelegate: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        // When the changed flags report nothing relevant changed and the composer allows skipping,
        // the previous label is kept.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(46545882, changed, -1, "app.evrania.android.features.upload.UploadGalleryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (UploadGalleryScreen.kt:450)")
        }
        val label =
            when {
                // Branch order matters. An upload in progress wins over allOk, and allOk wins over
                // failed, so the retry label shows only when neither is true.
                uploadingDelegate.value -> {
                    // Each branch opens a group with its own key, so switching branches replaces
                    // the previous string call instead of reusing its slots.
                    composer.startReplaceGroup(-1497737145)
                    localizedString(R.string.uploading, localeCode, composer, 0).also { composer.endReplaceGroup() }
                }

                allOk -> {
                    composer.startReplaceGroup(-1497734430)
                    localizedString(R.string.done, localeCode, composer, 0).also { composer.endReplaceGroup() }
                }

                failed -> {
                    composer.startReplaceGroup(-1497731830)
                    localizedString(R.string.upload_retry, localeCode, composer, 0).also { composer.endReplaceGroup() }
                }

                else -> {
                    composer.startReplaceGroup(-1497729052)
                    localizedString(R.string.upload, localeCode, composer, 0).also { composer.endReplaceGroup() }
                }
            }
        Text(label, null, Color.Unspecified, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
