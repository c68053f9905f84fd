/*
 * Draws the search icon so it reflects whether search is open: while showSearch is true it takes
 * the primary color and its description says close search, otherwise it uses onSurfaceVariant.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
@Suppress("UNUSED")
fun SearchToggleIcon(showSearch: MutableState<Boolean>) {
    Icon(imageVector = Icons.Outlined.Search,
        contentDescription = if (showSearch.value) "关闭搜索" else "搜索文件",
        tint = if (showSearch.value) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.onSurfaceVariant)
}
