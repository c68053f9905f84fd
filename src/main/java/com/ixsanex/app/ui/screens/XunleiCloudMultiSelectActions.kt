/*
 * Builds the action bar shown during multi-select, as an AnimatedVisibilityScope extension so the
 * caller can animate it in and out. Download goes straight to the view model. Share, move and
 * delete only set flags that the caller owns, and move calls openMoveRoot before raising its flag.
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
import com.ixsanex.app.ui.viewmodel.XunleiCloudViewModel

/** 迅雷云盘多选操作栏。 */
internal class XunleiCloudMultiSelectActions(
    private val viewModel: XunleiCloudViewModel,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // The count is taken from the view model's selected set during composition and passed to
        // the bar as its count.
        val selectedCount = viewModel.selected.size
        // Delete uses the error color and only raises showDeleteConfirm, so nothing is removed
        // until the caller acts on that flag.
        MultiSelectBar(
            selectedCount = selectedCount,
            actions = listOf(
                MultiSelectAction("下载", Icons.Outlined.Download, MaterialTheme.colorScheme.primary, { viewModel.downloadSelected() }),
                MultiSelectAction("分享", Icons.Outlined.Share, MaterialTheme.colorScheme.primary, { showShare.value = true }),
                MultiSelectAction("移动", Icons.Outlined.DriveFileMove, MaterialTheme.colorScheme.primary, { viewModel.openMoveRoot(); showMove.value = true }),
                MultiSelectAction("删除", Icons.Outlined.Delete, MaterialTheme.colorScheme.error, { showDeleteConfirm.value = true }),
            ),
        )
    }
}
