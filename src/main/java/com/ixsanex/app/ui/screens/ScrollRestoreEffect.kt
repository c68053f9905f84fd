/*
 * Jumps the list to the index saved under the loaded key, or to item 0 if none is saved.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap

suspend fun scrollRestoreEffect(listState: LazyListState, scrollPositions: SnapshotStateMap<String, Int>, loadedKey: String) {
    listState.scrollToItem(scrollPositions[loadedKey] ?: 0)
}
