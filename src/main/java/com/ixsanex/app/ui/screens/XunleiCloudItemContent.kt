package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.ixsanex.app.ui.resolve.CrumbBar
import com.ixsanex.app.ui.viewmodel.XunleiCloudUiState
import com.ixsanex.app.ui.viewmodel.XunleiCloudViewModel

/** Header item of the file list: title row (or multi-select bar) and the breadcrumb bar. */
private class XunleiCloudItemContent(private val viewModel: XunleiCloudViewModel, private val state: XunleiCloudUiState, private val onExit: () -> Unit) {
    /**
     * Declared on LazyItemScope, so it can only run inside a lazy list item; XunleiCloudHeader
     * below supplies that scope through with().
     */
    @Composable
    fun LazyItemScope.Content() {
        Column {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Every branch casts state to XunleiCloudUiState.Loaded, so this header must only
                // be shown once loading has finished; any other state throws ClassCastException.
                if (viewModel.multiSelectMode) {
                    IconButton(onClick = { viewModel.exitMultiSelect() }) { Icon(Icons.Default.Close, "关闭多选") }
                    Column(modifier = Modifier.weight(1f)) {
                        Text("已选 ${viewModel.selected.size} 项", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
                        // All-selected is judged purely by equal counts: 5 selected out of 5 files
                        // shows the all-selected text, while 3 out of 5 shows the prompt to select
                        // more.
                        Text(if (viewModel.selected.size == (state as XunleiCloudUiState.Loaded).files.size) "已全选" else "点击选择更多文件", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                    // The whole loaded file list is handed to toggleSelectAll, and the label below
                    // uses the same count test, so it offers deselect-all exactly when the
                    // subtitle says all are selected.
                    TextButton(onClick = { viewModel.toggleSelectAll((state as XunleiCloudUiState.Loaded).files) }) {
                        Text(if (viewModel.selected.size == (state as XunleiCloudUiState.Loaded).files.size) "取消全选" else "全选")
                    }
                } else {
                    IconButton(onClick = { onExit() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                    Column(modifier = Modifier.weight(1f)) {
                        Text("迅雷网盘", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Shows the size of the loaded files list, not the number of selected
                        // items.
                        Text("共 ${(state as XunleiCloudUiState.Loaded).files.size} 项", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            // The breadcrumb bar appears only outside multi-select mode.
            if (!viewModel.multiSelectMode) {
                val pathNames = (state as XunleiCloudUiState.Loaded).pathNames
                // Arguments are the root label, the loaded pathNames and a callback that passes
                // the tapped crumb's index straight to navigateToLevel.
                CrumbBar(
                    "迅雷网盘",
                    pathNames,
                    { index -> viewModel.navigateToLevel(index) }
                )
            }

        }
    }
}

/**
 * Builds a fresh wrapper on each call, which holds only the three arguments, and renders its
 * Content in the caller's item scope.
 */
@Composable
internal fun LazyItemScope.XunleiCloudHeader(viewModel: XunleiCloudViewModel, state: XunleiCloudUiState, onExit: () -> Unit) =
    with(XunleiCloudItemContent(viewModel, state, onExit)) { Content() }
