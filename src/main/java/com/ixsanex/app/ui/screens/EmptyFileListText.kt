/*
 * Renders a centred hint row for a file list that has nothing to show, choosing between an
 * empty-directory message and a no-match message that quotes the current search text.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixsanex.app.ui.viewmodel.UCCloudUiState

/** 列表项内容：空目录 / 搜索无结果提示。 */
internal class EmptyFileListText(
    private val state: UCCloudUiState.Loaded,
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // An empty state.files means the directory itself is empty. Otherwise files exist but the
        // query filtered them all out, so the trimmed query is quoted: "  a.txt " shows as a.txt.
        Text(
            text = if (state.files.isEmpty()) "此目录为空" else "未找到匹配「${searchQuery.value.trim()}」的文件",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 32.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
