package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.viewmodel.Pan123CloudViewModel

class Pan123MoveSheetItem(
    private val items: List<ShareFile>,
    private val viewModel: Pan123CloudViewModel,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
      // This throws if `index` is outside the bounds of items, so the list's item count must match
      // items.size.
      val file = items[index]
      // The click action is rebuilt when the view model or the file changes.
      val onClick = remember(viewModel, file) { Pan123OpenMoveFolderAction(viewModel, file) }
      ShareFileRow(file, onClick)
  }
}
