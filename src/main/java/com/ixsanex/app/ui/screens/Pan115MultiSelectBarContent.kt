/*
 * Draws the multi-select action bar as a composable lambda with an AnimatedVisibilityScope
 * receiver, so it can be passed straight to an AnimatedVisibility slot. Download acts on the view
 * model at once. Share and move both set the batch step and then raise the batch-actions flag.
 * Delete only raises the confirmation flag.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixsanex.app.ui.items.MultiSelectAction
import com.ixsanex.app.ui.items.MultiSelectBar
import com.ixsanex.app.ui.viewmodel.Pan115CloudViewModel

/**
 * 多选操作栏内容
 */
internal class Pan115MultiSelectBarContent(
    private val viewModel: Pan115CloudViewModel,
    private val batchInitialState: MutableState<BatchStep>,
    private val showBatchActionsState: MutableState<Boolean>,
    private val showDeleteConfirmState: MutableState<Boolean>,
) : @Composable AnimatedVisibilityScope.() -> Unit {
    /**
     * Callbacks are remembered so they keep their identity across recompositions: download is
     * keyed on the view model, while the other three have no keys and keep capturing the state
     * holders from the first composition at this call site.
     */
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // The count is read from viewModel.selected on every recomposition, so the bar tracks the
        // selection live.
        MultiSelectBar(
            selectedCount = viewModel.selected.size,
            actions = listOf(
                MultiSelectAction("下载", Icons.Outlined.Download, MaterialTheme.colorScheme.primary, remember(viewModel) { { viewModel.downloadSelected() } }),
                MultiSelectAction("分享", Icons.Outlined.Share, MaterialTheme.colorScheme.primary, remember { { batchInitialState.value = BatchStep.SHARE; showBatchActionsState.value = true } }),
                MultiSelectAction("移动", Icons.Outlined.DriveFileMove, MaterialTheme.colorScheme.primary, remember { { batchInitialState.value = BatchStep.MOVE; showBatchActionsState.value = true } }),
                MultiSelectAction("删除", Icons.Outlined.Delete, MaterialTheme.colorScheme.error, remember { { showDeleteConfirmState.value = true } }),
            ),
        )
    }
}
