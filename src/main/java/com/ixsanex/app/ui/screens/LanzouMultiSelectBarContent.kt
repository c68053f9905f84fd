/*
 * Builds the bottom bar shown during multi-selection, with the size of the view model's selection
 * and four actions. Download calls the view model at once. Share and move only set batchInitial to
 * the matching BatchStep and raise showBatchActions, so whatever shows the batch sheet must read
 * both values. Delete only raises showDeleteConfirm, which defers deletion to a confirmation step.
 * As an extension on AnimatedVisibilityScope, invoke can only be called from inside an
 * AnimatedVisibility content block.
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

import com.ixsanex.app.ui.items.MultiSelectAction
import com.ixsanex.app.ui.items.MultiSelectBar
import com.ixsanex.app.ui.viewmodel.LanzouCloudViewModel

private class LanzouMultiSelectBarContent(
    private val viewModel: LanzouCloudViewModel,
    private val batchInitial: MutableState<BatchStep>,
    private val showBatchActions: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        MultiSelectBar(
            selectedCount = viewModel.selected.size,
            actions = listOf(
                MultiSelectAction("下载", Icons.Outlined.Download, MaterialTheme.colorScheme.primary) { viewModel.downloadSelected() },
                MultiSelectAction("分享", Icons.Outlined.Share, MaterialTheme.colorScheme.primary) { batchInitial.value = BatchStep.SHARE; showBatchActions.value = true },
                MultiSelectAction("移动", Icons.Outlined.DriveFileMove, MaterialTheme.colorScheme.primary) { batchInitial.value = BatchStep.MOVE; showBatchActions.value = true },
                MultiSelectAction("删除", Icons.Outlined.Delete, MaterialTheme.colorScheme.error) { showDeleteConfirm.value = true },
            )
        )
    }
}
