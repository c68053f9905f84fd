/*
 * Removes a plugin source through the repository and, only if that succeeds, drops its cached
 * index and error entries; a failure leaves both maps unchanged.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ixsanex.app.data.db.PluginSourceEntity
import com.ixsanex.app.data.plugin.MarketIndex
import com.ixsanex.app.data.plugin.PluginRepository
import com.ixsanex.app.ui.SnackbarController

private suspend fun removeSource(
    repository: PluginRepository,
    id: String,
    target: PluginSourceEntity,
    indexes: MutableState<Map<String, MarketIndex>>,
    indexErrors: MutableState<Map<String, String>>,
) {
    repository.removeSource(id)
        .onSuccess {
            // Assigns a new map to the state rather than changing the old one.
            indexes.value -= id
            indexErrors.value -= id
            SnackbarController.show("已移除「${target.displayName}」")
        }
        .onFailure { e -> SnackbarController.show("移除失败：${e.message ?: e.javaClass.simpleName}") }
}
