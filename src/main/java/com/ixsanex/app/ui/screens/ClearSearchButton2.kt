/*
 * Shows a button that empties a shared search query, composed only while the query holds text.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ClearSearchButton2(searchQuery: MutableState<String>) {
    // On an empty query nothing is composed here, so no button appears.
    if (searchQuery.value.isNotEmpty()) {
        IconButton(
            onClick = { searchQuery.value = "" },
            content = {
                Icon(Icons.Default.Clear, contentDescription = "清除")
            }
        )
    }
}
