/*
 * Renders one file row in the move dialog's list and turns a tap into a moveFileAction call for
 * that file.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.viewmodel.XunleiCloudViewModel

/** 移动弹窗中的文件列表项。 */
internal class ShareMoveFileItem(
    private val items: List<ShareFile>,
    private val viewModel: XunleiCloudViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        // Keyed on viewModel and file, the same callback instance is kept across recompositions,
        // and a new one is made only when either key changes.
        val onSelect = remember(viewModel, file) { { viewModel.moveFileAction(file) } }
        ShareFileRow(file = file, onClick = onSelect)
    }
}
