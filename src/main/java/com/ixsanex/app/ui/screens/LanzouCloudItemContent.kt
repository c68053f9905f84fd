/*
 * Renders one file row of a lazy list by index and routes its tap, actions-button and long-press
 * callbacks to the view model. The row's file comes from items, while its group shape counts
 * displayFiles. Taps check multi-select mode first, then folder versus file. Folder navigation
 * records the scroll index in the shared scrollPositions map, and opening actions sets the shared
 * showActionSheet flag.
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
import com.ixsanex.app.ui.viewmodel.LanzouCloudViewModel

class LanzouCloudItemContent(
    private val items: List<ShareFile>,
    private val displayFiles: List<ShareFile>,
    private val viewModel: LanzouCloudViewModel,
    private val currentDirKey: String,
    private val listState: LazyListState,
    private val showActionSheet: MutableState<Boolean>,
    private val scrollPositions: SnapshotStateMap<String, Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within items; an out-of-range index throws.
        val file = items[index]
        // The shape uses displayFiles.size, not items.size, so the two lists are expected to have
        // the same length for positions to match.
        val shape =
            listGroupShape(
                index,
                displayFiles.size,
            )
        ShareFileRow(
            file = file,
            onClick =
                remember(viewModel, file, currentDirKey, listState) {
                    {
                        // multiSelectMode is read when the tap happens, not when the lambda is
                        // remembered. In that mode a tap only toggles selection, even on a folder.
                        // Outside it, a folder saves the scroll index and opens, and a file opens
                        // its action sheet.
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
                },
            onActionsClick =
                if (!viewModel.multiSelectMode && file.isdir) {
                    // Only folders outside multi-select get an actions button, because tapping
                    // them navigates instead; every other row passes null.
                    remember(viewModel, file) {
                        {
                            viewModel.openActions(file)
                            showActionSheet.value = true
                        }
                    }
                } else {
                    null
                },
            onLongClick =
                if (!viewModel.multiSelectMode) {
                    // A long press starts multi-select with this file; while the mode is on, there
                    // is no long-press handler.
                    remember(viewModel, file) { { viewModel.enterMultiSelect(file) } }
                } else {
                    null
                },
            isSelected = viewModel.selected.contains(file),
            multiSelectMode = viewModel.multiSelectMode,
            shape = shape,
        )
    }
}
