/*
 * Maps a lazy-list index to the key computed from the ShareFile at that index.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

private class UCMoveSheetItemKey(
    private val key: (Any?) -> Any,
    private val items: List<ShareFile>,
) : (Int) -> Any {
    /**
     * Throws if the index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
