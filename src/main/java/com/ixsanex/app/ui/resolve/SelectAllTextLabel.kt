package com.ixsanex.app.ui.resolve

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.ResolveViewModel

private class SelectAllTextLabel(
    private val viewModel: ResolveViewModel,
    private val files: List<ShareFile>
) {
    // Label of the select-all button: "deselect all" once every file is selected
    @Composable
    operator fun RowScope.invoke() {
        // Only counts are compared, so with no files both sizes are zero and the deselect label
        // shows.
        Text(if (viewModel.selected.size == files.size) "取消全选" else "全选")
    }
}
