/*
 * Shows a clear button only while the shared query holds text; tapping it writes an empty string
 * back, which also hides the button.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
@Suppress("UNUSED")
fun ClearSearchIconButton(searchQuery: MutableState<String>) {
    if (searchQuery.value.isNotEmpty()) {
        IconButton(onClick = { searchQuery.value = "" }) { clearIcon() }
    }
}
