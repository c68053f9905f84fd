/*
 * Renders one file or folder row of a lazy list and builds its click, select and long-click
 * callbacks as action objects that forward to the view model. A tap toggles selection in
 * multi-select mode, opens a folder after saving the scroll position, or opens the action sheet
 * for a file. The row's shape depends on its position in the displayed list.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.theme.listGroupShape
import com.ixsanex.app.ui.viewmodel.ILanzouCloudViewModel

private class FileItemContent(
    private val items: List<ShareFile>,
    private val displayFiles: List<ShareFile>,
    private val viewModel: ILanzouCloudViewModel,
    private val currentDirKey: String,
    private val listState: LazyListState,
    private val showActionSheet: MutableState<Boolean>,
    private val scrollPositions: SnapshotStateMap<String, Int>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // index must be within items, or this lookup throws.
        val file = items[index]
        // The shape uses displayFiles.size, not items.size, so the grouping assumes index counts
        // positions in displayFiles.
        val shape = listGroupShape(index, displayFiles.size)
        val isMulti = viewModel.multiSelectMode
        ShareFileRow(
            file = file,
            shape = shape,
            multiSelectMode = viewModel.multiSelectMode,
            selected = viewModel.selected.contains(file),
            onClick = remember(viewModel, file, currentDirKey, listState) {
                ILanzouFileClickAction(
                    viewModel = viewModel,
                    file = file,
                    scrollPositions = scrollPositions,
                    currentDirKey = currentDirKey,
                    listState = listState,
                    showActionSheet = showActionSheet,
                )
            },
            onSelect = if (!isMulti) remember(viewModel, file) { ILanzouEnterMultiSelectAction(viewModel, file) } else null,
            onLongClick = if (!isMulti && file.isdir) {
                remember(viewModel, file) { ILanzouOpenActionsAction(viewModel, file, showActionSheet) }
            } else null,
        )
    }
}
