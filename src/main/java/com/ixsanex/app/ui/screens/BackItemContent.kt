/*
 * Renders a back-to-parent row at the top of a lazy list. Tapping it records the list's first
 * visible index under the current directory key in the shared scroll map, then asks the view model
 * to navigate back.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixsanex.app.ui.resolve.BackToParentItem
import com.ixsanex.app.ui.viewmodel.ILanzouCloudViewModel

private class BackItemContent(
    private val currentDirKey: String,
    private val listState: LazyListState,
    private val viewModel: ILanzouCloudViewModel,
    private val scrollPositions: SnapshotStateMap<String, Int>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier.padding(bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The index is stored under currentDirKey before back() runs, so the map keeps where
            // this directory's list was scrolled when it was left.
            BackToParentItem(onClick = {
                scrollPositions[currentDirKey] = listState.firstVisibleItemIndex
                viewModel.back()
            })
        }
    }
}
