package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel

@Composable
@Suppress("UNUSED")
fun RowScope.SelectAllLabel(viewModel: GuangYaCloudViewModel, displayFiles: List<ShareFile>) {
    // Only the counts are compared, not which files are selected. Two empty lists also match and
    // show the first label.
    Text(if (viewModel.selected.size == displayFiles.size) "取消全选" else "全选")
}
