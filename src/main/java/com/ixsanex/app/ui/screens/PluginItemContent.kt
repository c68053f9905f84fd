/*
 * Builds one plugin list row by index, joining the installed entry with its live info and busy
 * flag from shared MutableState holders, and wiring detail and toggle callbacks back to that
 * state.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixsanex.app.data.plugin.InstalledPlugin

import dev.sollemex.plugin.js.JsScriptPlugin

class PluginItemContent(
    private val items: List<InstalledPlugin>,
    private val togglePlugin: (InstalledPlugin, Boolean) -> Unit,
    private val livePlugins: MutableState<List<JsScriptPlugin.Info>>,
    private val busyIds: MutableState<Set<String>>,
    private val detailId: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val plugin = items[index]
        // Null when no live plugin has this id; on duplicate ids the first match wins.
        val info = livePlugins.value.firstOrNull { it.id == plugin.id }
        val busy = plugin.id in busyIds.value
        PluginRow(
            plugin = plugin, info = info, busy = busy,
            onDetail = { detailId.value = plugin.id },
            onToggle = { on -> togglePlugin(plugin, on) },
        )
    }
}
