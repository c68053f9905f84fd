/*
 * Builds one file or folder row of the list. Its tap, long-press and more-button handlers go to
 * the view model, and which ones are set depends on multi-select mode and on whether the entry is
 * a directory. Opening a folder first saves the list's first visible index under the current
 * directory key in scrollPositions. The back item writes to the same map, so scroll positions can
 * be kept per directory.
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
import com.ixsanex.app.ui.viewmodel.UCCoudViewModel

/** 列表项内容：文件 / 文件夹行。 */
internal class FileRowItemContent(
    private val items: List<ShareFile>,
    private val displayFiles: List<ShareFile>,
    private val viewModel: UCCoudViewModel,
    private val currentDirKey: String,
    private val listState: LazyListState,
    private val showActionSheet: MutableState<Boolean>,
    private val scrollPositions: SnapshotStateMap<String, Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        // Shape is picked from row position index against displayFiles.size.
        val shape = listGroupShape(index, displayFiles.size)
        // The more button appears only for folders outside multi-select mode, because a plain tap
        // on a file already opens the action sheet.
        val onMoreClick = if (viewModel.multiSelectMode || !file.isdir) {
            null
        } else {
            remember(viewModel, file) {
                {
                    viewModel.openActions(file)
                    showActionSheet.value = true
                }
            }
        }
        // A long press starts multi-select with this file. Once that mode is on, long press is
        // disabled, since a tap toggles selection instead.
        val onLongClick = if (viewModel.multiSelectMode) {
            null
        } else {
            remember(viewModel, file) {
                { viewModel.enterMultiSelect(file) }
            }
        }

        ShareFileRow(
            file = file,
            onClick = remember(viewModel, file, currentDirKey, listState) {
                {
                    if (viewModel.multiSelectMode) {
                        viewModel.toggleSelect(file)
                    } else if (file.isdir) {
                        // The position is saved before openFolder changes the directory, so it is
                        // stored under the key of the directory being left.
                        scrollPositions[currentDirKey] = listState.firstVisibleItemIndex
                        viewModel.openFolder(file)
                    } else {
                        viewModel.openActions(file)
                        showActionSheet.value = true
                    }
                }
            },
            onMoreClick = onMoreClick,
            onLongClick = onLongClick,
            selected = viewModel.selected.contains(file),
            multiSelectMode = viewModel.multiSelectMode,
            shape = shape
        )
    }
}
