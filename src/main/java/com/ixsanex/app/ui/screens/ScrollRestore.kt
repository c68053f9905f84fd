package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Restores the saved scroll position for [loadedKey] after files are loaded,
 * falling back to the first item when none was saved.
 */
internal class ScrollRestore(
    private val listState: LazyListState,
    private val scrollPositions: SnapshotStateMap<String, Int>,
    private val loadedKey: String
) {
    suspend operator fun invoke() {
        // Falls back to index 0 when no position was saved for loadedKey. scrollToItem suspends,
        // so callers need a coroutine.
        listState.scrollToItem(scrollPositions[loadedKey] ?: 0)
    }
}
