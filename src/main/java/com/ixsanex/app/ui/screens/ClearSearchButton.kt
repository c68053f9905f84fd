/*
 * Renders a clear button for a shared search query, shown only while the query holds text.
 * SearchField places it as its text field's trailing icon.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

open class ClearSearchButton(
    private val searchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // With an empty query nothing is emitted, so the trailing slot stays blank.
        if (searchQuery.value.isNotEmpty()) {
            IconButton(
                onClick = { searchQuery.value = "" },
                content = { Icon(Icons.Default.Clear, contentDescription = null) }
            )
        }
    }
}
