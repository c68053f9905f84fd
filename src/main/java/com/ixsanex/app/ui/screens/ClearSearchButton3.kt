/*
 * Shows a clear button only while the shared search text is non-empty. Tapping it writes an empty
 * string back into that same state.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ClearSearchButton3(searchQuery: MutableState<String>) {
    // An empty query emits nothing, so the text field's trailing slot stays blank until the user
    // types.
    if (searchQuery.value.isNotEmpty()) {
        IconButton(onClick = { searchQuery.value = "" }) {
            Icon(Icons.Filled.Close, "清除", Modifier.size(16.dp))
        }
    }
}
