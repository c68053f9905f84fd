/*
 * Restores a list's saved scroll index by key, jumping there without animation.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** 滚动到保存的位置，没有记录时滚动到顶部。 */
suspend fun scrollToSavedPosition(
    listState: LazyListState,
    scrollPositions: SnapshotStateMap<String, Int>,
    loadedKey: String,
) {
    // scrollToItem suspends, so callers need a coroutine scope to run this.
    listState.scrollToItem(scrollPositions[loadedKey] ?: 0)
}
