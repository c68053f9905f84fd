/*
 * Shows the current tab's title in the top bar as semibold headlineMedium text.
 */
package com.ixsanex.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.ixsanex.app.ui.navigation.MainTab

/**
 * 顶栏标题：显示当前标签页的名称。
 */
internal class CurrentTabTitle(
    private val currentTab: MutableState<MainTab>
) {
    @Composable
    operator fun invoke() {
        // Reading currentTab.value here subscribes the text to tab changes, so it updates whenever
        // any code assigns a new tab.
        Text(currentTab.value.title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
    }
}
