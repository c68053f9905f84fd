/*
 * Composes one ShareFileRow for the item at a given index and wires its click, long-click and
 * more-button handlers to the view model. The handlers are function objects (FileClickAction,
 * OpenActionsAction, EnterMultiSelectAction) held with remember, so the same instance is reused
 * across recompositions while the view model and item stay the same. viewModel.multiSelectMode
 * decides which handlers exist. Outside multi-select, folders get a long-click that opens the
 * action sheet, and every row gets a more-button that enters multi-select. Inside multi-select
 * both handlers are null and taps toggle the selection.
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
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel

class ItemsIndexedContent(
    private val items: List<ShareFile>,
    private val displayFiles: List<ShareFile>,
    private val viewModel: GuangYaCloudViewModel,
    private val currentDirKey: String,
    private val listState: LazyListState,
    private val showActionSheet: MutableState<Boolean>,
    private val scrollPositions: SnapshotStateMap<String, Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        val rowShape = listGroupShape(index, displayFiles.size)
        // Null disables long press. Files get none outside multi-select because a plain tap
        // already opens their actions through FileClickAction.
        val onLongClick: (() -> Unit)? =
            if (!viewModel.multiSelectMode && item.isdir) {
                remember(viewModel, item) {
                    OpenActionsAction(
                        viewModel = viewModel,
                        file = item,
                        showActionSheet = showActionSheet,
                    )
                }
            } else {
                null
            }
        val onMoreClick: (() -> Unit)? =
            if (!viewModel.multiSelectMode) {
                remember(viewModel, item) {
                    EnterMultiSelectAction(
                        viewModel = viewModel,
                        file = item,
                    )
                }
            } else {
                null
            }
        val isSelected = viewModel.selected.contains(item)
        val isInMultiSelectMode = viewModel.multiSelectMode
        // The keys include currentDirKey and listState because FileClickAction captures them to
        // save the scroll position before opening a folder.
        val onClick =
            remember(viewModel, item, currentDirKey, listState) {
                FileClickAction(
                    viewModel = viewModel,
                    file = item,
                    scrollPositions = scrollPositions,
                    currentDirKey = currentDirKey,
                    listState = listState,
                    showActionSheet = showActionSheet,
                )
            }
        ShareFileRow(
            file = item,
            onClick = onClick,
            onLongClick = onLongClick,
            onMoreClick = onMoreClick,
            isSelected = isSelected,
            isInMultiSelectMode = isInMultiSelectMode,
            shape = rowShape,
        )
    }
}
