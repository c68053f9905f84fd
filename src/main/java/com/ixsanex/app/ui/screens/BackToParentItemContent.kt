/*
 * Renders the back-to-parent row at the top of the lazy file list. A click saves the list's first
 * visible item index in the shared scrollPositions map, keyed by the current directory, and then
 * calls viewModel.back(). FileClickCallback writes to the same map when a folder is opened.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.resolve.BackToParentItem
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

internal class BackToParentItemContent(
    private val currentDirKey: String,
    private val listState: LazyListState,
    private val viewModel: QuarkCloudViewModel,
    private val scrollPositions: SnapshotStateMap<String, Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Saves the current scroll position before going up one directory
        val onBack =
            remember(currentDirKey, listState, viewModel) {
                {
                    // This runs before back(), so the index is stored under the directory being
                    // left, not the one navigated to.
                    scrollPositions[currentDirKey] = listState.firstVisibleItemIndex
                    viewModel.back()
                }
            }
        Column(
            modifier = Modifier.padding(bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BackToParentItem(onBack)
        }
    }
}
