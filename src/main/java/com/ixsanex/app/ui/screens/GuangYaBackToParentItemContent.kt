/*
 * Draws the back-to-parent row at the top of a lazy list. Its click handler first records the
 * current scroll position in the shared scrollPositions map under currentDirKey, then calls
 * viewModel.back(). FileClickAction writes the same map when entering a folder, so each directory
 * key holds the first visible index last seen in that directory.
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
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel

internal class GuangYaBackToParentItemContent(
    private val currentDirKey: String,
    private val listState: LazyListState,
    private val viewModel: GuangYaCloudViewModel,
    private val scrollPositions: SnapshotStateMap<String, Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier.padding(bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BackToParentItem(
                onClick = remember(currentDirKey, listState, viewModel) {
                    {
                        // This is written before back() so the stored index is the one visible in
                        // the directory being left.
                        scrollPositions[currentDirKey] = listState.firstVisibleItemIndex
                        viewModel.back()
                    }
                },
            )
        }
    }
}
