/*
 * Builds the bottom bar shown during multi-select, with the selected count and four actions.
 * Download calls the view model directly. Share, move and delete only set flags the caller owns,
 * so the caller can show the matching dialog. Move first calls openMoveRoot, then sets its flag.
 */
package com.ixsanex.app.ui.screens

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
import com.ixsanex.app.ui.viewmodel.Pan123CloudViewModel

@Composable
internal fun Pan123CloudMultiSelectActions(
    viewModel: Pan123CloudViewModel,
    showShareState: MutableState<Boolean>,
    showMoveState: MutableState<Boolean>,
    showDeleteConfirmState: MutableState<Boolean>
) {
    // The primary color is read once and shared by three actions. Delete uses the error color
    // instead.
    val primary = MaterialTheme.colorScheme.primary
    // The action list is rebuilt on each recomposition, but the remembered lambdas keep the same
    // instances.
    MultiSelectBar(
        selectedCount = viewModel.selected.size,
        actions = listOf(
            MultiSelectAction("下载", Icons.Outlined.Download, primary, onClick = remember(viewModel) { { viewModel.downloadSelected() } }),
            MultiSelectAction("分享", Icons.Outlined.Share, primary, onClick = remember { { showShareState.value = true } }),
            MultiSelectAction(
                "移动",
                Icons.Outlined.DriveFileMove,
                primary,
                onClick = remember(viewModel) { { viewModel.openMoveRoot(); showMoveState.value = true } }
            ),
            MultiSelectAction("删除", Icons.Outlined.Delete, MaterialTheme.colorScheme.error, onClick = remember { { showDeleteConfirmState.value = true } })
        )
    )
}
