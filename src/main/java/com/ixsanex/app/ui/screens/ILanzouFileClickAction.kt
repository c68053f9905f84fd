/*
 * Handles a tap on a list row as a callback object and picks one of three outcomes from the view
 * model's mode and the file's kind.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.ILanzouCloudViewModel

internal class ILanzouFileClickAction(
    private val viewModel: ILanzouCloudViewModel,
    private val file: ShareFile,
    private val scrollPositions: SnapshotStateMap<String, Int>,
    private val currentDirKey: String,
    private val listState: LazyListState,
    private val showActionSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Multi-select is checked first, so a folder tapped in that mode is toggled, not opened.
        // Otherwise folders open after their scroll index is saved, and files open the action
        // sheet.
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
