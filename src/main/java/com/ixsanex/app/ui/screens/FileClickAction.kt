/*
 * Handles a tap on one file row, choosing what to do by the current mode and whether the file is a
 * folder.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel

internal class FileClickAction(
    private val viewModel: GuangYaCloudViewModel,
    private val file: ShareFile,
    private val scrollPositions: SnapshotStateMap<String, Int>,
    private val currentDirKey: String,
    private val listState: LazyListState,
    private val showActionSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // In multi-select mode a tap only toggles the selection, so folders are not opened and no
        // action sheet appears.
        if (viewModel.multiSelectMode) {
            viewModel.toggleSelect(file)
            return
        }
        if (file.isdir) {
            // Saves the current list position under the current directory key before openFolder
            // changes directory, so the position can be looked up again on return.
            scrollPositions[currentDirKey] = listState.firstVisibleItemIndex
            viewModel.openFolder(file)
        } else {
            viewModel.openActions(file)
            showActionSheet.value = true
        }
    }
}
