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
        // Deselect-all shows only when every shown file is selected, and there is at least one.
        Text(
            if (viewModel.allSelected(displayFiles)) "取消全选" else "全选"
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
    // Deselect-all ("取消全选") shows only when every shown file is selected, and there is at
    // least one.
    Text(if (viewModel.allSelected(displayFiles)) "取消全选" else "全选")
}
