/*
 * Builds the multi-select bar as a composable lambda for an animated-visibility scope, showing how
 * many entries the view model has selected and offering download, share, move and delete. Download
 * calls the view model at once. Share, move and delete only set MutableState flags the caller
 * owns. The screen content reads those same flags to show its share dialog, move sheet and delete
 * confirmation, so the bar never shows an overlay itself.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.ixsanex.app.ui.items.MultiSelectAction
import com.ixsanex.app.ui.items.MultiSelectBar
import com.ixsanex.app.ui.viewmodel.Pan123CloudViewModel

/**
 * The flags come in as MutableState, not plain Booleans, so that taps inside the returned lambda
 * write back to state the caller also reads; the delegated vars below forward each write to that
 * shared state.
 */
internal fun multiSelectActionsContent(
    viewModel: Pan123CloudViewModel,
    showShareDelegate: MutableState<Boolean>,
    showMoveDelegate: MutableState<Boolean>,
    showDeleteConfirmDelegate: MutableState<Boolean>,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    var showShare by showShareDelegate
    var showMove by showMoveDelegate
    var showDeleteConfirm by showDeleteConfirmDelegate
    MultiSelectBar(
        viewModel.selected.size,
        listOf(
            MultiSelectAction(
                "下载",
                Icons.Outlined.Download,
                MaterialTheme.colorScheme.primary,
                { viewModel.downloadSelected() },
            ),
            MultiSelectAction(
                "分享",
                Icons.Outlined.Share,
                MaterialTheme.colorScheme.primary,
                { showShare = true },
            ),
            MultiSelectAction(
                "移动",
                Icons.Outlined.DriveFileMove,
                MaterialTheme.colorScheme.primary,
                {
                    // openMoveRoot runs before the flag flips, so the view model is sent to its
                    // move root before the move sheet becomes visible.
                    viewModel.openMoveRoot()
                    showMove = true
                },
            ),
            MultiSelectAction(
                "删除",
                Icons.Outlined.Delete,
                MaterialTheme.colorScheme.error,
                { showDeleteConfirm = true },
            ),
        ),
    )
}
