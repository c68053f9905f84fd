/*
 * Draws a search icon whose accessibility label and tint follow whether search is open. It only
 * reads the state and never toggles it.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 搜索切换图标。 */
@Composable
fun SearchToggleIcon2(showSearch: MutableState<Boolean>) {
    // Open search uses the primary color, and closed search falls back to the muted
    // onSurfaceVariant color.
    Icon(
        imageVector = Icons.Outlined.Search,
        contentDescription = if (showSearch.value) "关闭搜索" else "搜索文件",
        tint = if (showSearch.value) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.onSurfaceVariant
    )
}
