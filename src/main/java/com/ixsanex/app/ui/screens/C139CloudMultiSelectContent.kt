/*
 * Builds the bottom bar shown during multi-select, with the selected count and four actions.
 * Download calls the view model directly. Share and delete only set caller-owned flags so the
 * caller can show its own UI. Move first calls openMoveRoot and then sets showMove. Delete is
 * drawn in the theme's error color and the other actions in primary.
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
import com.ixsanex.app.ui.viewmodel.C139CloudViewModel

@Composable
internal fun AnimatedVisibilityScope.C139CloudMultiSelectContent(
    viewModel: C139CloudViewModel,
    showShare: MutableState<Boolean>,
    showMove: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // The count is read from the current selection each time this recomposes.
    val selectedCount = viewModel.selected.size
    val onDownload = remember(viewModel) { { viewModel.downloadSelected() } }
    val onShare = remember { { showShare.value = true } }
    // openMoveRoot runs before showMove is set, so the view model is told to go to the move root
    // before the move UI is flagged to appear.
    val onMove =
        remember(viewModel) {
            {
                viewModel.openMoveRoot()
                showMove.value = true
            }
        }
    // Nothing is deleted from this bar; it only raises the showDeleteConfirm flag.
    val onDelete = remember { { showDeleteConfirm.value = true } }
    MultiSelectBar(
        selectedCount,
        listOf(
            MultiSelectAction("\u4e0b\u8f7d", Icons.Outlined.Download, MaterialTheme.colorScheme.primary, onDownload),
            MultiSelectAction("\u5206\u4eab", Icons.Outlined.Share, MaterialTheme.colorScheme.primary, onShare),
            MultiSelectAction("\u79fb\u52a8", Icons.Outlined.DriveFileMove, MaterialTheme.colorScheme.primary, onMove),
            MultiSelectAction("\u5220\u9664", Icons.Outlined.Delete, MaterialTheme.colorScheme.error, onDelete),
        ),
    )
}
