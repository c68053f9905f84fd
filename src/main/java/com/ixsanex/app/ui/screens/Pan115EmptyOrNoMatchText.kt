/*
 * Shows a centered placeholder row in a lazy list, chosen from the loaded file list and the
 * current search query.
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
import com.ixsanex.app.ui.viewmodel.Pan115CloudUiState

internal class Pan115EmptyOrNoMatchText(
  private val state: Pan115CloudUiState,
  private val searchQuery: MutableState<String>,
) {
  @Composable
  operator fun LazyItemScope.invoke() {
    // The cast requires state to be Loaded. An empty files list shows the empty-directory text,
    // and any other list quotes the trimmed query, e.g. " abc " appears as abc.
    Text(
      text = if ((state as Pan115CloudUiState.Loaded).files.isEmpty()) "此目录为空" else "未找到匹配「${searchQuery.value.trim()}」的文件",
      modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.bodyMedium,
    )
  }
}
