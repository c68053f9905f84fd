/*
 * Adapts an (index, item) key function into a key lookup that takes only an index into items.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

class ItemKeyLookup(
    private val key: (index: Int, item: ShareFile) -> Any,
    private val items: List<ShareFile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
