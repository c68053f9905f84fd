/*
 * Shows a centered hint row when the list has nothing to display. The message depends on
 * state.files: an empty directory gets the empty-folder text, and otherwise it reports no match
 * for the trimmed search query.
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

import com.ixsanex.app.ui.viewmodel.LanzouCloudUiState

/** 空列表提示（子目录空 / 搜索无结果）。 */
internal class LanzouCloudEmptyHint(
    private val state: LanzouCloudUiState.Loaded,
    private val searchQuery: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            text =
                if (state.files.isEmpty()) {
                    "此目录为空"
                } else {
                    "未找到匹配「${searchQuery.value.trim()}」的文件"
                },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 32.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
