/*
 * Builds the bulk-action bar for the current selection as the content of an animated-visibility
 * slot. Download acts on the view model at once. Share, move and delete only set flags in the
 * MutableState holders passed in, so the caller decides what to show. Move calls openMoveRoot on
 * the view model before it raises its flag, so the move browser is set up before anything reacts
 * to it.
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

private class UCCoudScreenMultiSelectBar(
    private val viewModel: UCCoudViewModel,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) : @Composable AnimatedVisibilityScope.() -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The count is read from viewModel.selected on every recomposition, and the action list is
        // rebuilt each time.
        MultiSelectBar(
            selectedCount = viewModel.selected.size,
            actions = listOf(
                MultiSelectAction("下载", Icons.Outlined.Download, MaterialTheme.colorScheme.primary) {
                    viewModel.downloadSelected()
                },
                MultiSelectAction("分享", Icons.Outlined.Share, MaterialTheme.colorScheme.primary) {
                    showShare.value = true
                },
                MultiSelectAction("移动", Icons.Outlined.DriveFileMove, MaterialTheme.colorScheme.primary) {
                    viewModel.openMoveRoot()
                    // This is set after openMoveRoot so the browse state is ready before the flag
                    // changes.
                    showMove.value = true
                },
                MultiSelectAction("删除", Icons.Outlined.Delete, MaterialTheme.colorScheme.error) {
                    // Delete only asks for confirmation here, and its error colour marks it as
                    // destructive.
                    showDeleteConfirm.value = true
                },
            ),
        )
    }
}
