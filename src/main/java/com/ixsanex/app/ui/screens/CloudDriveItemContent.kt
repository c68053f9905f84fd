/*
 * Renders the row for the file at `index`, with a rounded shape based on its position in the group
 * and a selected flag read from the view model's `selected` collection. Click, more-actions and
 * long-press callbacks are remembered per view model and file, so recomposition reuses them until
 * those keys change.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.theme.listGroupShape
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

@Composable
internal fun CloudDriveItemContent(
    items: List<ShareFile>,
    displayFiles: List<ShareFile>,
    viewModel: QuarkCloudViewModel,
    currentDirKey: String,
    listState: LazyListState,
    scrollPositions: SnapshotStateMap<String, Int>,
    index: Int,
) {
    // `index` must be valid for `items`, and `listGroupShape` uses `displayFiles.size`.
    // `buildListContent` passes the same list for both, so the index and the group size describe
    // one list.
    val file = items[index]
    // 系统分组圆角：根据行在分组内的位置返回对应的 Shape
    val shape = listGroupShape(index, displayFiles.size)
    // The action sheet of a folder is only offered outside multi-select mode
    val onOpenActions = if (!viewModel.multiSelectMode && file.isdir) {
        remember(viewModel, file) { OpenActionsClick(viewModel, file) }
    } else {
        null
    }
    // Null in multi-select mode, so the row then has no long-press handler.
    val onEnterMultiSelect = if (!viewModel.multiSelectMode) {
        remember(viewModel, file) { EnterMultiSelectClick(viewModel, file) }
    } else {
        null
    }
    val selected = viewModel.selected.contains(file)
    val multiSelectMode = viewModel.multiSelectMode
    // Keyed on the directory key and list state as well as the file, because `FileClickCallback`
    // is built with them along with the scroll-position map.
    val onClick = remember(viewModel, file, currentDirKey, listState) {
        FileClickCallback(
            viewModel,
            file,
            scrollPositions,
            currentDirKey,
            listState,
        )
    }
    ShareFileRow(
        file = file,
        onClick = onClick,
        onMoreClick = onOpenActions,
        onLongClick = onEnterMultiSelect,
        selected = selected,
        multiSelectMode = multiSelectMode,
        shape = shape,
    )
}
