/*
 * Renders the action bar for a multi-item selection: the count of selected items plus download,
 * share, move and delete actions. The class keeps the view model and MutableState flags owned by
 * its caller. Share, move and delete set those flags so the caller can show the matching sheet or
 * confirmation, and move also calls the view model first. Download goes through
 * maybeShowBaiduLimit with the whole selection, the limit-dialog states and downloadSelected as
 * the action to proceed with.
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
import com.ixsanex.app.ui.viewmodel.BaiduCloudViewModel

internal class BaiduCloudMultiSelectBar(
    private val viewModel: BaiduCloudViewModel,
    private val limitHintDismissed: MutableState<Boolean>,
    private val pendingBaiduDownload: MutableState<String?>,
    private val showBaiduLimitDialog: MutableState<Boolean>,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedVisibilityScope) {
        // Read during composition, so the count passed to MultiSelectBar reflects the selection at
        // this recomposition.
        val selectionCount = viewModel.selected.size
        // Keyed on viewModel, so the handler is rebuilt only when the view model changes.
        // viewModel.selected is read inside the lambda, so each click passes the selection as it
        // is then, not as it was when the lambda was remembered.
        val onDownloadSelected = remember(viewModel) {
            {
                maybeShowBaiduLimit(
                    limitHintDismissed = limitHintDismissed,
                    pendingBaiduDownload = pendingBaiduDownload,
                    showBaiduLimitDialog = showBaiduLimitDialog,
                    token = viewModel.selected,
                    pendingKey = BATCH,
                    onProceed = { viewModel.downloadSelected() },
                )
            }
        }
        // No key is needed because the lambda only captures showShare, which is fixed for this
        // instance.
        val openShare = remember {
            {
                showShare.value = true
            }
        }
        val openMove = remember(viewModel) {
            {
                // Runs before showMove is set, so the view model is updated in the same click that
                // opens the move sheet.
                viewModel.openMoveRoot()
                showMove.value = true
            }
        }
        val openDelete = remember {
            {
                showDeleteConfirm.value = true
            }
        }

        // Only delete is tinted with the error colour; the other three actions use the primary
        // colour.
        MultiSelectBar(
            selectedCount = selectionCount,
            actions = listOf(
                MultiSelectAction(
                    label = "下载",
                    icon = Icons.Outlined.Download,
                    tint = MaterialTheme.colorScheme.primary,
                    onClick = onDownloadSelected,
                ),
                MultiSelectAction(
                    label = "分享",
                    icon = Icons.Outlined.Share,
                    tint = MaterialTheme.colorScheme.primary,
                    onClick = openShare,
                ),
                MultiSelectAction(
                    label = "移动",
                    icon = Icons.Outlined.DriveFileMove,
                    tint = MaterialTheme.colorScheme.primary,
                    onClick = openMove,
                ),
                MultiSelectAction(
                    label = "删除",
                    icon = Icons.Outlined.Delete,
                    tint = MaterialTheme.colorScheme.error,
                    onClick = openDelete,
                ),
            ),
        )
    }
}
