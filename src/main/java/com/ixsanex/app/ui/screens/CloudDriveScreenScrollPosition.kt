/*
 * Scrolls a list back to the index saved under a key, falling back to the top when no index is
 * saved.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap

private suspend fun restoreScrollPosition(
    listState: LazyListState,
    scrollPositions: SnapshotStateMap<String, Int>,
    loadedKey: String
) {
    val index = scrollPositions[loadedKey] ?: 0
    listState.scrollToItem(index)
}
