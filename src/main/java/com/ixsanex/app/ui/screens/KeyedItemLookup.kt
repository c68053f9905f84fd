package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

/** Maps a list index to the key of the item at that index. */
internal class KeyedItemLookup(
    private val key: (ShareFile) -> Any,
    private val items: List<ShareFile>,
) : (Int) -> Any {
    /**
     * The index must lie in 0 until items.size, or the list lookup throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
