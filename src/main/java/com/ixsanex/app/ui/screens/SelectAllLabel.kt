package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel
import com.ixsanex.app.ui.viewmodel.UCCoudViewModel

open class SelectAllLabel(
    private val viewModel: QuarkCloudViewModel,
    private val displayFiles: List<ShareFile>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Only the sizes are compared, so two empty lists also show the deselect-all label.
        Text(
            if (viewModel.selected.size == displayFiles.size) "取消全选" else "全选"
        )
    }
}

/**
 * Select-all / deselect-all label inside the TextButton in OperationBar.
 *
 * RowScope receiver matches the TextButton's content lambda signature.
 */
@Composable
fun RowScope.SelectAllLabel(
    viewModel: UCCoudViewModel,
    displayFiles: List<ShareFile>
) {
    // Only counts are compared, not contents. With no files and an empty selection, the
    // deselect-all text ("取消全选") shows.
    Text(if (viewModel.selected.size == displayFiles.size) "取消全选" else "全选")
}
