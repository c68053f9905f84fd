/*
 * Draws a search icon whose description and tint follow a shared flag: primary colour while search
 * is shown, onSurfaceVariant otherwise.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

open class SearchIcon(
    private val showSearch: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // While search is shown, the description switches to the close-search text, so
        // accessibility services announce closing rather than opening.
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = if (showSearch.value) "关闭搜索" else "搜索文件",
            tint = if (showSearch.value)
                MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
