/*
 * Labels a select-all toggle from how many displayed files the view model has selected.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.LanzouCloudViewModel

@Composable
fun RowScope.SelectAllLabel(
    viewModel: LanzouCloudViewModel,
    displayFiles: List<ShareFile>
) {
    // Only sizes are compared: 3 selected of 3 shown picks the cancel-all label.
    Text(
        if (viewModel.selected.size == displayFiles.size) "取消全选" else "全选"
    )
}
