/*
 * Click handler for one file row, which picks one of three actions: toggle selection, open a
 * folder, or open the file's action menu.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

internal class FileClickCallback(
    private val viewModel: QuarkCloudViewModel,
    private val file: ShareFile,
    private val scrollPositions: SnapshotStateMap<String, Int>,
    private val currentDirKey: String,
    private val listState: LazyListState,
) : () -> Unit {
    override fun invoke() {
        // Multi-select mode is checked first, so clicking a folder while selecting toggles it
        // instead of opening it.
        if (viewModel.multiSelectMode) {
            viewModel.toggleSelect(file)
        } else if (file.isdir) {
            // The scroll index is saved under the directory being left before openFolder changes
            // directories, the same way the back row does.
            scrollPositions[currentDirKey] = listState.firstVisibleItemIndex
            viewModel.openFolder(file)
        } else {
            viewModel.openActions(file)
        }
    }
}
