/*
 * Renders the row for index i of a Pan115 file list. The item is cast to ShareFile, given a group
 * shape from its position, and wired to click, folder-actions and enter-multi-select callbacks.
 * Each callback object is remembered keyed on the view model and the file, so recompositions reuse
 * it until the row shows a different file.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.theme.listGroupShape
import com.ixsanex.app.ui.viewmodel.Pan115CloudViewModel

class Pan115ShareFileItem(
  private val items: List<Any?>,
  private val displayFiles: List<Any?>,
  private val viewModel: Pan115CloudViewModel,
  private val currentDirKey: String,
  private val listState: androidx.compose.foundation.lazy.LazyListState,
  private val showActionSheet: MutableState<Boolean>,
  private val scrollPositions: SnapshotStateMap<String, Int>,
) {
  @Composable
  operator fun LazyItemScope.invoke(i: Int) {
    // Throws if the item at i is not a ShareFile.
    val file = items[i] as com.ixsanex.app.data.network.model.ShareFile
    // The shape is derived from position i and the size of displayFiles, not items.
    val shape = listGroupShape(i, displayFiles.size)
    ShareFileRow(
      file = file,
      onClick = remember(viewModel, file, currentDirKey, listState) {
        // scrollPositions and showActionSheet are not keys, so the remembered callback keeps the
        // instances it first captured.
        Pan115FileClickCallback(
          viewModel,
          file,
          scrollPositions,
          currentDirKey,
          listState,
          showActionSheet,
        )
      },
      onOpenActions = if (!viewModel.multiSelectMode && file.isdir) {
        // Only folders outside multi-select mode get the actions callback; plain files and every
        // row in multi-select mode pass null.
        remember(
          viewModel,
          file
        ) { Pan115OpenActionsCallback(viewModel, file, showActionSheet) }
      } else null,
      onEnterMultiSelect = if (!viewModel.multiSelectMode) {
        remember(
          viewModel,
          file
        ) { Pan115EnterMultiSelectCallback(viewModel, file) }
      } else null,
      isChecked = file in viewModel.selected,
      selectMode = viewModel.multiSelectMode,
      shape = shape,
    )
  }
}
