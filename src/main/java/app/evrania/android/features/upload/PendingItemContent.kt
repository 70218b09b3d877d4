package app.evrania.android.features.upload

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import app.evrania.android.R
import app.evrania.android.core.localizedString

/**
 * Draws one pending upload row: the file name above a status line, both read from states by the
 * item's id.
 */
class PendingItemContent(
    private val items: List<PendingItem>,
    private val states: SnapshotStateMap<String, Pair<QueueState, String?>>,
    private val localeCode: String,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller left the scope bits unset, they are filled from a comparison: 4 means
        // changed, 2 means unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // The same check for index, in its own bits: 32 means changed, 16 means unchanged.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips only when scope and index are both reported unchanged and the composer allows
        // skipping.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }

            val item = this.items[index]
            composer.startReplaceGroup(334642916)
            // An item with no entry in states shows as Idle with no error.
            val state = this.states[item.id]?.first ?: QueueState.Idle
            val errorMessage = this.states[item.id]?.second
            sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
            val modifier: Modifier = Modifier.Companion
            val verticalArrangement = Arrangement.Top
            val horizontalAlignment = Alignment.Start
            val measurePolicy = columnMeasurePolicy(verticalArrangement, horizontalAlignment, composer, 0)
            sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val compositeKeyHash = composer.compoundKeyHash
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val materializedModifier = composer.materializeModifier(modifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }

            composer.startReusableNode()
            // A node is created only on first insertion. On recomposition the existing node is
            // reused.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }

            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written only on insertion or when it differs from the remembered
            // value, so an unchanged row skips the write.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }

            updater.set(materializedModifier, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
            // lastPathSegment is null for a URI without a path, and the item id is shown instead.
            val fileName = item.uri.lastPathSegment
            Text(
                fileName ?: item.id,
                null,
                Color.Unspecified,
                0L,
                null,
                FontWeight.Medium,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                196608,
                0,
                131038
            )
            val statusText =
                when (state) {
                    QueueState.Uploading -> {
                        composer.startReplaceGroup(212136132)
                        localizedString(R.string.uploading, localeCode, composer, 0)
                            .also { composer.endReplaceGroup() }
                    }

                    QueueState.Success -> {
                        composer.startReplaceGroup(212139665)
                        localizedString(R.string.upload_status_uploaded, localeCode, composer, 0)
                            .also { composer.endReplaceGroup() }
                    }

                    QueueState.Failed -> {
                        composer.startReplaceGroup(212145055)
                        val failedLabel = localizedString(R.string.upload_status_failed, localeCode, composer, 0)
                        // With errorMessage "timeout", the text is the failed label, a spaced
                        // dash, then "timeout". Without a message, only the label shows.
                        val suffix = if (errorMessage != null) " — " + errorMessage else ""
                        (failedLabel + suffix).also { composer.endReplaceGroup() }
                    }

                    // Idle shows an empty status line but still opens and closes a group, keeping
                    // the structure in step with the other branches.
                    QueueState.Idle -> {
                        composer.startReplaceGroup(-2013245687)
                        composer.endReplaceGroup()
                        ""
                    }

                    else -> {
                        composer.startReplaceGroup(212134243)
                        composer.endReplaceGroup()
                        // Reached only for a QueueState value that no branch names. It throws.
                        throw NoWhenBranchMatchedException()
                    }
                }

            Text(
                statusText,
                null,
                Color.Unspecified,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                MaterialTheme.typography.bodySmall,
                composer,
                0,
                0,
                65534
            )
            // Closes run in reverse order of the opens: the content marker, the node, then the
            // ReusableComposeNode, Layout and Column markers. Any other order would unbalance the
            // composer.
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            // Closes the group opened before the state lookup.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
