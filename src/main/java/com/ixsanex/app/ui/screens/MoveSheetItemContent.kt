/*
 * Draws one row of the move sheet's file list: the index picks a file from items, and clicking the
 * row opens that folder through OpenMoveFolderAction.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.viewmodel.BaiduCloudViewModel

class MoveSheetItemContent(
    private val items: List<ShareFile>,
    private val viewModel: BaiduCloudViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val dir = items[index]
        // Keyed on both the view model and the file, so a row reused for a different file gets a
        // new handler and never opens a stale folder.
        val onClick = remember(viewModel, dir) { OpenMoveFolderAction(viewModel, dir) }
        ShareFileRow(file = dir, onClick = onClick)
    }
}
