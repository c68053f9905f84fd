package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.plugin.PluginRuntime
import com.ixsanex.app.ui.SnackbarController

/**
 * Post-install activation step: loads the plugin, refreshes the live list and
 * reports either a successful install or an install whose load failed.
 */
internal suspend fun installAndLoadPlugin(
    runtime: PluginRuntime,
    id: String,
    refreshLive: () -> Unit,
) {
    val err = runtime.load(id)
    // Refreshes even when loading fails, because the plugin is installed either way.
    refreshLive()
    val msg = if (err == null) {
        "已安装并启用：$id"
    } else {
        "已安装 $id，但加载失败：$err"
    }
    SnackbarController.show(msg)
}
