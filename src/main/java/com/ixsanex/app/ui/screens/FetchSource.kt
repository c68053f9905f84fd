/*
 * Fetches one source's market index and records the outcome in shared maps keyed by source id, so
 * a failure for one source leaves the other sources' entries alone.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ixsanex.app.data.db.PluginSourceEntity
import com.ixsanex.app.data.plugin.MarketClient
import com.ixsanex.app.data.plugin.MarketIndex
import com.ixsanex.app.ui.SnackbarController

private suspend fun fetchSource(
    client: MarketClient,
    source: PluginSourceEntity,
    announce: Boolean,
    indexes: MutableState<Map<String, MarketIndex>>,
    indexErrors: MutableState<Map<String, String>>,
    loadingSources: MutableState<Set<String>>,
) {
    client.fetchIndex(source)
        .onSuccess { index ->
            indexes.value = indexes.value + (source.id to index)
            // A successful fetch clears any earlier error for this source.
            indexErrors.value = indexErrors.value - source.id
            if (announce) {
                SnackbarController.show("「${source.displayName}」索引已更新：${index.plugins.size} 个插件")
            }
        }
        .onFailure { e ->
            val msg = e.message ?: e.javaClass.simpleName
            // The previous index for this source, if any, stays in indexes, so an old index can
            // sit beside a new error.
            indexErrors.value = indexErrors.value + (source.id to msg)
            if (announce) SnackbarController.show("拉取索引失败：$msg")
        }
    // Runs after either outcome so the source stops showing as loading.
    loadingSources.value = loadingSources.value - source.id
}
