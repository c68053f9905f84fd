/*
 * Renders the go-to-parent entry at the top of the file list. Tapping it stores the list's first
 * visible index for the current directory in the shared scrollPositions map, then asks the view
 * model to go back.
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
import com.ixsanex.app.ui.viewmodel.UCCoudViewModel

/** 文件列表顶部的返回上级目录项。 */
internal class UCCoudScreenBackItem(
    private val currentDirKey: String,
    private val listState: LazyListState,
    private val viewModel: UCCoudViewModel,
    private val scrollPositions: SnapshotStateMap<String, Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The column adds 8 dp of space below the back item, which separates it from the file rows
        // that follow.
        Column(
            modifier = Modifier.padding(bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BackToParentItem(
                onClick = {
                    // 离开当前目录前先记住其滚动位置
                    scrollPositions[currentDirKey] = listState.firstVisibleItemIndex
                    viewModel.back()
                }
            )
        }
    }
}
