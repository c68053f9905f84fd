package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

/**
 * Content type is null for every row, so all rows share one type.
 */
class ItemContentTypeLookup(
    private val items: List<ShareFile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type is set; the index is still checked against the list.
        items[index]
        return null
    }
}
