/*
 * Routes a tap on a shared file row to the view model. Multi-select mode toggles selection,
 * folders save the scroll position and open, and other files open the action sheet.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ixsanex.app.ui.viewmodel.Pan115CloudViewModel

internal class Pan115FileClickCallback(
  private val viewModel: Pan115CloudViewModel,
  private val file: com.ixsanex.app.data.network.model.ShareFile,
  private val scrollPositions: SnapshotStateMap<String, Int>,
  private val currentDirKey: String,
  private val listState: androidx.compose.foundation.lazy.LazyListState,
  private val showActionSheet: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke() {
    // Multi-select is tested first, so a folder tapped then is toggled, not opened.
    when {
      viewModel.multiSelectMode -> viewModel.toggleSelect(file)
      file.isdir -> {
        scrollPositions[currentDirKey] = listState.firstVisibleItemIndex
        viewModel.openFolder(file)
      }

      else -> {
        viewModel.openActions(file)
        showActionSheet.value = true
      }
    }
  }
}
