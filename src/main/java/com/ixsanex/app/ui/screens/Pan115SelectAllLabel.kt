/*
 * Picks the select-all toggle label by comparing the view model's selection count with the number
 * of files on display.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.Pan115CloudViewModel

@Composable
fun RowScope.SelectAllLabel(viewModel: Pan115CloudViewModel, displayFiles: List<ShareFile>) {
    // Only equal sizes show the deselect label. For example, 3 selected of 5 shown gives the
    // select label.
    Text(
        if (viewModel.selected.size == displayFiles.size) "取消全选" else "全选"
    )
}
