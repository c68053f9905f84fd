/*
 * Renders the share file at a given index as a ShareFileRow, with a remembered folder-opening
 * action and a list-group shape.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.theme.listGroupShape
import com.ixsanex.app.ui.viewmodel.UCCoudViewModel

internal class UCMoveStepIndexedRow(
    private val items: List<ShareFile>,
    private val viewModel: UCCoudViewModel,
    private val dirs: List<ShareFile>
) {
    @Composable
    fun Item(scope: LazyItemScope, i: Int) {
        val file = items[i]
        // Keyed on view model and file, so recomposition reuses the action and rebuilds it only
        // when either changes.
        val action = remember(viewModel, file) { UCMoveStepOpenFolderAction(viewModel, file) }
        ShareFileRow(
            file,
            action,
            shape = listGroupShape(i, dirs.size)
        )
    }
}
