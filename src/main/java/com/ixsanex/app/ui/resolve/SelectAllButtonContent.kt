/*
 * Renders the select-all button label by comparing the view model's selection size against the
 * shared file list.
 */
package com.ixsanex.app.ui.resolve

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.ResolveViewModel

/** "全选/取消全选"按钮的文字，文案随是否全选切换 */
class SelectAllButtonContent(
    private val viewModel: ResolveViewModel,
    private val files: List<ShareFile>
) {
    @Composable
    fun invoke(scope: RowScope) {
        // Only the counts are compared, so an empty file list with nothing selected also counts as
        // all selected.
        val isAllSelected = viewModel.selected.size == files.size
        Text(if (isAllSelected) "取消全选" else "全选")
    }
}
