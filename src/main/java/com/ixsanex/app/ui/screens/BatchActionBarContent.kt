/*
 * Builds the action bar shown while files are selected: download, share, move and delete, passed
 * to MultiSelectBar with the current selection count. Only download does its work straight away,
 * through viewModel.downloadSelected(). Share and move set batchInitial to the step to start at
 * and raise showBatchActions. Delete only raises showDeleteConfirm, so those three actions are
 * carried out by whatever observes these shared states.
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
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

internal class BatchActionBarContent(
    private val viewModel: QuarkCloudViewModel,
    private val batchInitial: MutableState<BatchStep>,
    private val showBatchActions: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The count is read during composition, so the bar shows the selection size as of the
        // latest recomposition.
        val count = viewModel.selected.size
        val downloadAction =
            MultiSelectAction(
                label = "下载",
                icon = Icons.Outlined.Download,
                tint = MaterialTheme.colorScheme.primary,
                onClick = remember(viewModel) { { viewModel.downloadSelected() } },
            )
        val shareAction =
            MultiSelectAction(
                label = "分享",
                icon = Icons.Outlined.Share,
                tint = MaterialTheme.colorScheme.primary,
                onClick =
                    remember {
                        {
                            // The step is set before the visibility flag, so batchInitial already
                            // holds SHARE when showBatchActions turns true.
                            batchInitial.value = BatchStep.SHARE
                            showBatchActions.value = true
                        }
                    },
            )
        val moveAction =
            MultiSelectAction(
                label = "移动",
                icon = Icons.Outlined.DriveFileMove,
                tint = MaterialTheme.colorScheme.primary,
                onClick =
                    remember {
                        {
                            // This follows the same order as share, but with MOVE, so a single
                            // batch flow can open at either step.
                            batchInitial.value = BatchStep.MOVE
                            showBatchActions.value = true
                        }
                    },
            )
        // The error tint marks delete as destructive, and the click only asks for confirmation
        // instead of deleting.
        val deleteAction =
            MultiSelectAction(
                label = "删除",
                icon = Icons.Outlined.Delete,
                tint = MaterialTheme.colorScheme.error,
                onClick = remember { { showDeleteConfirm.value = true } },
            )
        // The list order sets the order in which the actions are passed to MultiSelectBar.
        MultiSelectBar(
            selectedCount = count,
            actions = listOf(downloadAction, shareAction, moveAction, deleteAction),
        )
    }
}
