/*
 * Draws one row of a lazy list of ShareFile entries for a move step. Each call first works out
 * whether the lazy item scope or the index changed, and skips the row when neither did. Otherwise
 * it looks up items[index] and remembers a Pan115OpenMoveFolderAction bound to the view model and
 * that item as the click handler. It then computes a group shape from the index and the size of
 * dirs, and hands both to ShareFileRow. Items and dirs are separate lists, so the shape follows
 * dirs.size rather than items.size.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.theme.listGroupShape
import com.ixsanex.app.ui.viewmodel.Pan115CloudViewModel

class Pan115MoveStepItemContent(
    private val items: List<ShareFile>,
    private val viewModel: Pan115CloudViewModel,
    private val dirs: List<ShareFile>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller left the scope bits (mask 6) unset, the composer decides them: 4 means
        // the scope changed and 2 means it is the same.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // The index bits work the same way in the 0x30 slot: 32 means changed and 16 means
        // unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked flags equal 146. For example, changed 128 with
        // scope and index unchanged gives dirty 146, which skips. If the index changed, dirty is
        // 162, which masks to 130, so the body runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // Throws if index is past the end of items.
            val item = items[index]
            composer.startReplaceGroup(1894243487)
            sourceInformation(composer, "CP(1)*630@30961L33,628@30853L253:Pan115CloudScreen.kt#gqbu53")
            composer.startReplaceGroup(-493081464)
            sourceInformation(composer, "CC(remember):Pan115CloudScreen.kt#9igjgp")
            // A new click action is built when either the view model instance or the item differs
            // from the last composition. Otherwise the stored action is reused, so ShareFileRow
            // sees the same lambda instance.
            val invalid = composer.changedInstance(viewModel) or composer.changed(item)
            var onClick = composer.rememberedValue()
            // Empty marks a slot that has never been written, as on the first composition of this
            // row.
            if (invalid || onClick === Composer.Companion.Empty) {
                onClick = Pan115OpenMoveFolderAction(
                    viewModel,
                    item
                )
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // Uses dirs.size as the group length, so corner shapes depend on the dirs list even
            // though the item comes from items.
            val shape = listGroupShape(
                index,
                dirs.size
            )
            // Only the item, the click action and the shape are supplied. The nulls and falses,
            // together with the trailing flags, leave ShareFileRow's other parameters at their
            // defaults.
            ShareFileRow(
                item,
                onClick as Function0<Unit>,
                null,
                null,
                null,
                false,
                false,
                shape,
                null,
                composer,
                0,
                380
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Nothing relevant changed, so the composer keeps the row's previous output instead of
        // rebuilding it.
        composer.skipToGroupEnd()
    }
}
