/*
 * Builds the bottom bar shown while files are selected, with the selection count and four actions.
 * Download calls the view model directly. Share and move first set batchInitial to the matching
 * step and then open the batch action sheet. Delete only raises the confirmation flag.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixsanex.app.ui.items.MultiSelectAction
import com.ixsanex.app.ui.items.MultiSelectBar
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel

class GuangYaMultiSelectBarContent(
    private val viewModel: GuangYaCloudViewModel,
    private val batchInitial: MutableState<BatchStep>,
    private val showBatchActions: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
    ) {
    @Composable
    operator fun invoke(
        animatedVisibility: AnimatedVisibilityScope,
        ) {
            // Taken from the view model's current selection each time this composes, so the count
            // shown follows the selection size.
            val selectedCount = viewModel.selected.size
            MultiSelectBar(
                selectedCount = selectedCount,
                actions = listOf(
                    MultiSelectAction("下载", Icons.Outlined.Download, MaterialTheme.colorScheme.primary) { viewModel.downloadSelected() },
                    MultiSelectAction("分享", Icons.Outlined.Share, MaterialTheme.colorScheme.primary) { batchInitial.value = BatchStep.SHARE; showBatchActions.value = true },
                    MultiSelectAction("移动", Icons.Outlined.DriveFileMove, MaterialTheme.colorScheme.primary) { batchInitial.value = BatchStep.MOVE; showBatchActions.value = true },
                    MultiSelectAction("删除", Icons.Outlined.Delete, MaterialTheme.colorScheme.error) { showDeleteConfirm.value = true },
                ),
            )
        }
}
