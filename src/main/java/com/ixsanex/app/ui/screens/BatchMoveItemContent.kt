/*
 * Draws one destination-folder row by index, giving ShareFileRow a BatchMoveFolderOpener as its
 * click handler.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

/** 批量移动选目的文件夹列表的逐项内容：文件夹行，点击后进入该文件夹。 */
class BatchMoveItemContent(
    private val items: List<Any>,
    private val viewModel: QuarkCloudViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException for any item that is not a ShareFile.
        val dir = items[index] as ShareFile
        // Recomposition reuses this callback until viewModel or dir changes.
        val onOpen = remember(viewModel, dir) { BatchMoveFolderOpener(viewModel, dir) }
        ShareFileRow(dir, onOpen)
    }
}
