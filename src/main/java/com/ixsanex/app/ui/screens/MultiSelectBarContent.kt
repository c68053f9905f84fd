/*
 * Builds the bottom bar shown while files are multi-selected, with four actions: download, share,
 * move and delete. The selection count and the download's selected ids come from the view model.
 * Every other action only flips one of the shared MutableState flags, so the dialogs or sheets
 * those flags open are shown by the screen that owns them. The class is used as the content lambda
 * of an AnimatedVisibility block, which is why it takes an AnimatedVisibilityScope receiver it
 * never uses.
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

internal class MultiSelectBarContent(
    private val viewModel: BaiduCloudViewModel,
    private val limitHintDismissed: MutableState<Boolean>,
    private val pendingBaiduDownload: MutableState<String?>,
    private val showBaiduLimitDialog: MutableState<Boolean>,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) : @Composable AnimatedVisibilityScope.() -> Unit {
    @Composable
    override fun invoke(receiver: AnimatedVisibilityScope) {
        // Read on every composition, so the bar's count follows the selection as it recomposes.
        val selectedCount = viewModel.selected.size
        MultiSelectBar(
            selectedCount = selectedCount,
            actions = listOf(
                MultiSelectAction(
                    label = "下载",
                    icon = Icons.Outlined.Download,
                    tint = MaterialTheme.colorScheme.primary,
                    onClick = remember(viewModel) {
                        {
                            // viewModel.selected is read inside the click lambda, so it holds the
                            // selection at click time, not at composition. downloadSelected is
                            // passed in as the action along with the three limit-hint states;
                            // whether and when it runs is up to maybeShowBaiduLimit.
                            maybeShowBaiduLimit(
                                dismissed = limitHintDismissed,
                                pending = pendingBaiduDownload,
                                openDialog = showBaiduLimitDialog,
                                selectedIds = viewModel.selected,
                                source = "batch"
                            ) { viewModel.downloadSelected() }
                        }
                    }
                ),
                MultiSelectAction(
                    label = "分享",
                    icon = Icons.Outlined.Share,
                    tint = MaterialTheme.colorScheme.primary,
                    onClick = remember { { showShare.value = true } }
                ),
                MultiSelectAction(
                    label = "移动",
                    icon = Icons.Outlined.DriveFileMove,
                    tint = MaterialTheme.colorScheme.primary,
                    onClick = remember(viewModel) { { viewModel.openMoveRoot(); showMove.value = true } }
                ),
                MultiSelectAction(
                    label = "删除",
                    icon = Icons.Outlined.Delete,
                    tint = MaterialTheme.colorScheme.error,
                    onClick = remember { { showDeleteConfirm.value = true } }
                )
            )
        )
    }

}
