/*
 * Jumps a list, without animation, to the item index stored under a key.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap

suspend fun restoreScrollPosition(
    listState: LazyListState,
    scrollPositions: SnapshotStateMap<String, Int>,
    loadedKey: String,
) {
    // Unsaved keys fall back to 0.
    listState.scrollToItem(scrollPositions[loadedKey] ?: 0)
}
