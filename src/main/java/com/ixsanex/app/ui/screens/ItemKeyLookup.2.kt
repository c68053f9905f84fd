package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

private class ItemKeyLookup(
    private val key: (Int, ShareFile) -> Any,
    private val items: List<ShareFile>,
) : (Int) -> Any {
    /**
     * Turns an (index, item) key into an index-only one; index must lie within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
