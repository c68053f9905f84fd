package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.viewmodel.Pan123CloudViewModel

class Pan123MoveSheetItem(
    private val items: List<ShareFile>,
    private val viewModel: Pan123CloudViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    `$this$items`: LazyItemScope,
    it: Int,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    var `$dirty` = `$changed`
    sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // When the caller's bits do not say whether the scope argument changed, it is compared here. 4
    // means changed and 2 means the same.
    if ((`$changed` and 6) == 0) {
      `$dirty` = `$dirty` or (if ((`$composer`.changed(`$this$items`))) 4 else 2)
    }
    if ((`$changed` and 48) == 0) {
      `$dirty` = `$dirty` or (if ((`$composer`.changed(it))) 32 else 16)
    }
    // The body is skipped only if the masked bits equal 146, meaning both arguments are unchanged.
    // Bit 0 is passed on so that a forced run still executes.
    if (`$composer`.shouldExecute((`$dirty` and 147) != 146, `$dirty` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // This throws if `it` is outside the bounds of items, so the list's item count must match
      // items.size.
      val file = items[it]
      `$composer`.startReplaceGroup(-1691547422)
      sourceInformation(`$composer`, "C*645@28616L33,645@28581L69:Pan123CloudScreen.kt#gqbu53")
      // The click action is rebuilt when the view model or the file changes.
      `$composer`.startReplaceGroup(-1162943619)
      val onClick = run {
        sourceInformation(`$composer`, "CC(remember):Pan123CloudScreen.kt#9igjgp")
        // The non-short-circuit `or` makes both comparisons run every time, keeping their slots
        // recorded.
        val invalid = `$composer`.changedInstance(viewModel) or `$composer`.changed(file)
        val value = `$composer`.rememberedValue()
        if (invalid || value === Composer.Empty) {
          val value = Pan123MoveFileAction(viewModel, file)
          `$composer`.updateRememberedValue(value)
          value
        } else {
          value
        }
      } as Function0<Unit>
      `$composer`.endReplaceGroup()
      ShareFileRow(file, onClick, null, null, null, false, false, null, null, `$composer`, 0, 508)
      `$composer`.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
