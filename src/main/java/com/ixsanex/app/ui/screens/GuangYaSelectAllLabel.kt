package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel

@Composable
@Suppress("UNUSED")
fun RowScope.SelectAllLabel(viewModel: GuangYaCloudViewModel, displayFiles: List<ShareFile>) {
    // Deselect-all shows only when every shown file is selected, and there is at least one.
    Text(if (displayFiles.isNotEmpty() && viewModel.selected.containsAll(displayFiles)) "取消全选" else "全选")
}
