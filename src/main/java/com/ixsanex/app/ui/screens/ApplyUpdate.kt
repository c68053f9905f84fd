/*
 * Applies one plugin update, reports the outcome in a snackbar, and on success drops that update
 * from the shared report so it is no longer offered.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ixsanex.app.data.plugin.PluginUpdateChecker
import com.ixsanex.app.ui.SnackbarController

private suspend fun applyUpdate(
    updateChecker: PluginUpdateChecker,
    available: PluginUpdateChecker.Available,
    report: MutableState<PluginUpdateChecker.Report?>,
    applyingIds: MutableState<Set<String>>,
) {
    updateChecker.apply(available)
        .onSuccess { newVersion ->
            SnackbarController.show("已更新到 $newVersion")
            // 从本地 report 里把这条更新项移除
            report.value = report.value?.let { cur ->
                cur.copy(updates = cur.updates.filter { it.installedId != available.installedId })
            }
        }
        .onFailure { e ->
            SnackbarController.show("更新失败：${e.message ?: e.javaClass.simpleName}")
        }
    // Cleared whatever the outcome; without it the item would stay marked as applying.
    applyingIds.value = applyingIds.value - available.installedId
}
