/*
 * Draws the search icon with a label and tint that follow showSearch; it only reads that state and
 * has no click handler of its own, so toggling must come from whatever wraps it.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun SearchToggleIcon3(showSearch: MutableState<Boolean>) {
    val outlinedSearch = Icons.Outlined.Search
    val contentDescription = if (showSearch.value) "关闭搜索" else "搜索文件"
    // The primary colour marks search as open and onSurfaceVariant marks it closed; both come from
    // the current MaterialTheme.
    val iconTint = if (showSearch.value) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }

    Icon(
        imageVector = outlinedSearch,
        contentDescription = contentDescription,
        tint = iconTint,
    )
}
