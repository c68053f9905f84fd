package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ixsanex.app.data.plugin.InstalledPlugin
import com.ixsanex.app.data.plugin.PluginRepository
import com.ixsanex.app.data.plugin.PluginRuntime
import com.ixsanex.app.ui.SnackbarController

/**
 * Persists the enabled flag, then loads or unloads the plugin only after that
 * succeeds. In every case the plugin's busy mark is cleared and the live list
 * refreshed.
 */
internal suspend fun togglePluginEnabled(
    repo: PluginRepository,
    plugin: InstalledPlugin,
    enabled: Boolean,
    refreshLive: () -> Unit,
    runtime: PluginRuntime,
    busyIds: MutableState<Set<String>>,
) {
    val err = repo.setEnabled(plugin.id, enabled).exceptionOrNull()
    if (err != null) {
        SnackbarController.show("切换失败：${err.message ?: err.javaClass.simpleName}")
        // When saving fails, nothing is loaded or unloaded, so the runtime keeps matching the
        // stored flag. The busy mark is still cleared so the row does not stay stuck.
        busyIds.value = busyIds.value - plugin.id
        refreshLive()
        return
    }
    if (!enabled) {
        runtime.unload(plugin.id)
        SnackbarController.show("已停用「${plugin.name}」")
    } else {
        val loadErr = runtime.load(plugin.id)
        val msg = if (loadErr == null) {
            "已启用「${plugin.name}」"
        } else {
            "「${plugin.name}」加载失败：$loadErr"
        }
        SnackbarController.show(msg)
    }
    // Cleared only after load or unload finishes, so the row stays busy while that work runs.
    busyIds.value = busyIds.value - plugin.id
    refreshLive()
}
