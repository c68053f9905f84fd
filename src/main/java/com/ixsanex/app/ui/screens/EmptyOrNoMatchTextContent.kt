/*
 * Renders one centered, padded message row inside a lazy list. It is shown when no file rows are
 * displayed. The text depends on the loaded state: a fixed message when the directory's file list
 * itself is empty, and otherwise a message that embeds the trimmed search query, meaning files
 * exist but none matched.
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

import com.ixsanex.app.ui.viewmodel.GuangYaCloudUiState

internal class EmptyOrNoMatchTextContent(
    private val state: GuangYaCloudUiState,
    private val searchQuery: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The cast requires state to be GuangYaCloudUiState.Loaded, and any other state throws
        // ClassCastException here.
        val text = if ((state as GuangYaCloudUiState.Loaded).files.isEmpty()) {
            "\u6b64\u76ee\u5f55\u4e3a\u7a7a"
        } else {
            "\u672a\u627e\u5230\u5339\u914d\u300c${searchQuery.value.trim()}\u300d\u7684\u6587\u4ef6"
        }
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 32.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
