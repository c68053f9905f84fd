/*
 * Renders one row of the move-step directory list, pairing the ShareFile at the index with a move
 * action built from the view model.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.theme.listGroupShape
import com.ixsanex.app.ui.viewmodel.LanzouCloudViewModel

/** 目录项 Row。 */
class LanzouMoveStepItemContent(
    private val items: List<ShareFile>,
    private val viewModel: LanzouCloudViewModel,
    private val dirs: List<ShareFile>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val file = items[index]
        // The action is remembered per viewModel and file, and the group shape is sized by dirs
        // rather than items.
        ShareFileRow(
            file = file,
            action = remember(viewModel, file) { LanzouMoveStepFileAction(viewModel, file) },
            shape = listGroupShape(index, dirs.size),
        )
    }
}
