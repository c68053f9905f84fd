/*
 * Adds a bookmark button to a top bar's action row, but only while the Resolve tab is current.
 */
package com.ixsanex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixsanex.app.ui.navigation.MainTab

/**
 * 顶栏操作：解析页上显示书签按钮。
 */
class TopBarActions(
    val showBookmarks: MutableState<Boolean>,
    val currentTab: MutableState<MainTab>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading currentTab here makes the button appear or vanish on recomposition whenever the
        // tab changes, and other tabs get an empty row.
        if (currentTab.value == MainTab.Resolve) {
            // The button only sets the flag; whatever observes showBookmarks decides what opens.
            IconButton(onClick = { showBookmarks.value = true }) {
                Icon(Icons.Default.Bookmark, contentDescription = "书签")
            }
        }
    }
}
