/*
 * Builds the bottom bar shown in multi-select mode, with four actions on the view model's current
 * selection. Download acts at once through downloadSelected. Share and move first set batchInitial
 * to choose the step that the batch sheet opens at, then raise showBatchActions. Delete only
 * raises showDeleteConfirm, so nothing is removed until the flag is handled elsewhere.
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
import com.ixsanex.app.ui.viewmodel.UCCoudViewModel

/**
 * Takes the same MutableState objects the screen holds, so setting them here opens the matching
 * sheet or dialog.
 */
internal class UCCoudScreenMultiSelectBarContent(
    private val viewModel: UCCoudViewModel,
    private val batchInitial: MutableState<BatchStep>,
    private val showBatchActions: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The count comes from viewModel.selected.size. Delete alone uses the error tint.
        MultiSelectBar(
        selectedCount = viewModel.selected.size,
        actions = listOf(
            MultiSelectAction(
                label = "下载",
                icon = Icons.Outlined.Download,
                tint = MaterialTheme.colorScheme.primary,
                onClick = { viewModel.downloadSelected() },
            ),
            MultiSelectAction(
                label = "分享",
                icon = Icons.Outlined.Share,
                tint = MaterialTheme.colorScheme.primary,
                onClick = {
                    batchInitial.value = BatchStep.SHARE
                    showBatchActions.value = true
                },
            ),
            MultiSelectAction(
                label = "移动",
                icon = Icons.Outlined.DriveFileMove,
                tint = MaterialTheme.colorScheme.primary,
                onClick = {
                    batchInitial.value = BatchStep.MOVE
                    showBatchActions.value = true
                },
            ),
            MultiSelectAction(
                label = "删除",
                icon = Icons.Outlined.Delete,
                tint = MaterialTheme.colorScheme.error,
                onClick = { showDeleteConfirm.value = true },
            ),
        ),
    )
    }
}
