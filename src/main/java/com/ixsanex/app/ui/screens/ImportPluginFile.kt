/*
 * Installs a plugin file, stops with a snackbar if installation fails, otherwise loads the
 * returned id, refreshes the live list and reports success or the load error.
 */
package com.ixsanex.app.ui.screens

import android.net.Uri
import com.ixsanex.app.data.plugin.PluginRepository
import com.ixsanex.app.data.plugin.PluginRuntime
import com.ixsanex.app.ui.SnackbarController

/**
 * Installs the plugin at `uri` via [PluginRepository.installFromFile], then
 * auto-loads on success. Surfaces the outcome via [SnackbarController].
 */
internal suspend fun importPluginFile(
    repo: PluginRepository,
    uri: Uri,
    runtime: PluginRuntime,
    refreshLive: () -> Unit,
) {
    val result = repo.installFromFile(uri)
    val err = result.exceptionOrNull()
    if (err != null) {
        // Falls back to the exception's class name when its message is null.
        SnackbarController.show("导入失败：${err.message ?: err.javaClass.simpleName}")
        return
    }
    // Cannot throw, since failure returned above.
    val installedId = result.getOrThrow()
    val loadErr = runtime.load(installedId)
    // Refreshes whether or not loading returned an error.
    refreshLive()
    val msg = if (loadErr == null) {
        "已安装并启用：$installedId"
    } else {
        "已安装 $installedId，但加载失败：$loadErr"
    }
    SnackbarController.show(msg)
}
