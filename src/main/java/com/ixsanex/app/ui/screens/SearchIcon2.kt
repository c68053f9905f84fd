/*
 * Draws a search icon whose spoken description and tint both follow a shared flag telling whether
 * search is shown.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun SearchIcon2(showSearch: MutableState<Boolean>) {
    val text = if (showSearch.value) {
        "关闭搜索"
    } else {
        "搜索文件"
    }
    // Primary tint marks search as shown; otherwise the muted surface-variant tint is used.
    val color = if (showSearch.value) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Icon(
        imageVector = Icons.Outlined.Search,
        contentDescription = text,
        tint = color
    )
}
