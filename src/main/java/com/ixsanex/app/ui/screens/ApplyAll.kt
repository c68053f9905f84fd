/*
 * Applies each pending plugin update one after another, removing each success from the shared
 * report and each finished id from applyingIds, then posts a single summary snackbar.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ixsanex.app.data.plugin.PluginUpdateChecker
import com.ixsanex.app.ui.SnackbarController

private suspend fun applyAll(
    pending: List<PluginUpdateChecker.Available>,
    updateChecker: PluginUpdateChecker,
    report: MutableState<PluginUpdateChecker.Report?>,
    applyingIds: MutableState<Set<String>>,
) {
    var done = 0
    // Each failure adds one "name: message" entry, so the summary can list every failed plugin.
    val errors = mutableListOf<String>()
    for (up in pending) {
        updateChecker.apply(up)
            .onSuccess { newVersion ->
                done++
                report.value = report.value?.let { cur ->
                    cur.copy(updates = cur.updates.filter { it.installedId != up.installedId })
                }
                SnackbarController.show("已更新到 $newVersion")
            }
            .onFailure { e -> errors += "${up.plugin.name}：${e.message ?: e.javaClass.simpleName}" }
        // Runs after both success and failure, so no id stays marked as applying once its update
        // has finished.
        applyingIds.value = applyingIds.value - up.installedId
    }
    if (errors.isEmpty()) {
        SnackbarController.show("$done 个插件已更新")
    } else {
        SnackbarController.show(
            "${done} 个已更新，${errors.size} 个失败：${errors.joinToString("；")}",
        )
    }
}
