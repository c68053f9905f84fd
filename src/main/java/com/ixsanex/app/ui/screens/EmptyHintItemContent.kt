/*
 * Shows a centered hint row when the list has nothing to show, choosing between an empty-directory
 * message and a no-match message for the current search text.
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

import com.ixsanex.app.ui.viewmodel.ILanzouCloudUiState

private class EmptyHintItemContent(
    private val state: ILanzouCloudUiState,
    private val searchQuery: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // The cast throws unless state is Loaded, so this row may only be built in that state. An
        // empty files list means the directory itself is empty; otherwise files exist but none
        // match the query, which is trimmed (e.g. "  abc " becomes "abc").
        val hint = if ((state as ILanzouCloudUiState.Loaded).files.isEmpty()) {
            "此目录为空"
        } else {
            "未找到匹配「${searchQuery.value.trim()}」的文件"
        }
        Text(
            text = hint,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 32.dp),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
