/*
 * Builds the bottom bar shown while files are multi-selected, showing the size of
 * viewModel.selected and three actions. Download acts at once through the view model. Move and
 * delete only set shared MutableState flags, so their follow-up UI appears wherever those flags
 * are read.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixsanex.app.ui.items.MultiSelectAction
import com.ixsanex.app.ui.items.MultiSelectBar
import com.ixsanex.app.ui.viewmodel.ILanzouCloudViewModel

/**
 * Bottom bar with the batch actions (download, move, delete) for the selected files.
 */
internal class ILanzouMultiSelectBarContent(
    private val viewModel: ILanzouCloudViewModel,
    private val batchInitial: MutableState<BatchStep>,
    private val showBatchActions: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {

    /**
     * Being an extension on AnimatedVisibilityScope, this can only be called from inside
     * AnimatedVisibility content, as ILanzouCloudContent does.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Move sets batchInitial to BatchStep.MOVE before raising showBatchActions, so the batch
        // sheet opens with the step already chosen. Delete only raises showDeleteConfirm, asking
        // for confirmation first, and is drawn in the error colour rather than the primary colour.
        MultiSelectBar(
            selectedCount = viewModel.selected.size,
            actions = listOf(
                MultiSelectAction(
                    "下载",
                    Icons.Outlined.Download,
                    MaterialTheme.colorScheme.primary,
                ) { viewModel.downloadSelected() },
                MultiSelectAction(
                    "移动",
                    Icons.Outlined.DriveFileMove,
                    MaterialTheme.colorScheme.primary,
                ) { batchInitial.value = BatchStep.MOVE; showBatchActions.value = true },
                MultiSelectAction(
                    "删除",
                    Icons.Outlined.Delete,
                    MaterialTheme.colorScheme.error,
                ) { showDeleteConfirm.value = true },
            ),
        )
    }

}
