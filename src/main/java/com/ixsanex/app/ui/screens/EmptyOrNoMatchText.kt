/*
 * Shows a centered message in the file list when no rows are visible. If the loaded listing has no
 * files, it says the directory is empty. Otherwise the files exist but the search filtered them
 * all out, so it reports that nothing matches the query.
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
import com.ixsanex.app.ui.viewmodel.QuarkCloudUiState

internal class EmptyOrNoMatchText(
    private val state: QuarkCloudUiState,
    private val searchQuery: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // state must be QuarkCloudUiState.Loaded, or the cast throws. For example, with three
        // files and the query "  doc ", the message quotes "doc" with the spaces trimmed.
        Text(
            text =
                if ((state as QuarkCloudUiState.Loaded).files.isEmpty()) {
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
