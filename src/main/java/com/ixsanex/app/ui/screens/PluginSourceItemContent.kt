/*
 * Renders the plugin-source row at a given index of a lazy list. It looks up that source's loading
 * flag, fetched index and error message in shared state holders keyed by source id. It then passes
 * these to SourceRow with three remembered action objects. Reading each holder's value during
 * composition makes the row recompose when that holder changes.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixsanex.app.data.db.PluginSourceEntity
import com.ixsanex.app.data.plugin.MarketIndex
import com.ixsanex.app.data.plugin.PluginRepository
import kotlinx.coroutines.CoroutineScope

class PluginSourceItemContent(
    private val items: List<PluginSourceEntity>,
    private val scope: CoroutineScope,
    private val repository: PluginRepository,
    private val fetchSource: (String, String) -> Unit,
    private val loadingSourcesState: MutableState<Set<String>>,
    private val indexesState: MutableState<Map<String, MarketIndex?>>,
    private val indexErrorsState: MutableState<Map<String, String?>>,
    private val pendingRemoveState: MutableState<PluginSourceEntity?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val source = items[index]
        val loading = loadingSourcesState.value.contains(source.id)
        val idx = indexesState.value[source.id]
        // This is null when the map has no entry for this id, holds null for it, or the index has
        // no plugins list.
        val idxCount = idx?.plugins?.size
        // A missing entry and a stored null both give null here.
        val err = indexErrorsState.value[source.id]
        // Row callbacks are kept across recompositions until their inputs change
        val onOpen = remember(scope, repository, source) { PluginSourceDetailAction(scope, repository, source) }
        val onFetch = remember(fetchSource, source) { FetchSourceAction(fetchSource, source) }
        // This is keyed only on source, so the action keeps the pendingRemoveState it captured
        // when first built.
        val onRemove = remember(source) { RemovePendingAction(source, pendingRemoveState) }
        SourceRow(
            source,
            loading,
            idxCount,
            err,
            onOpen,
            onFetch,
            onRemove,
        )
    }
}
