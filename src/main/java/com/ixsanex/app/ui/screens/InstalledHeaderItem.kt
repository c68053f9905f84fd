/*
 * Labels the installed-plugins section of a lazy list. The count is appended only when at least
 * one plugin is installed.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class InstalledHeaderItem(
    private val installed: androidx.compose.runtime.State<List<com.ixsanex.app.data.plugin.InstalledPlugin>>,
) { @Composable
    fun LazyItemScope.Content() {
        // Reading installed.value here keeps the label in step with that state.
        PluginsSectionLabel(
            if (installed.value.isEmpty()) "已安装插件"
            else "已安装插件 · ${installed.value.size} 个"
        )
    }
}
