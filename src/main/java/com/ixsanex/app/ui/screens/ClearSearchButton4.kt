package com.ixsanex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Trailing clear-search button for the search field.
 *
 * Hidden while the query is empty; onClick clears the query.
 */
@Composable
fun ClearSearchButton4(searchQuery: MutableState<String>) {
    // The button leaves composition as soon as the query empties, so a click on it also removes
    // it.
    if (searchQuery.value.isNotEmpty()) {
        // Keyed on the state object, so one lambda is reused across recompositions until a
        // different MutableState is passed.
        val onClear = remember(searchQuery) {
            { searchQuery.value = "" }
        }
        IconButton(onClick = onClear) {
            Icon(Icons.Outlined.Close, contentDescription = "清空搜索")
        }
    }
}
