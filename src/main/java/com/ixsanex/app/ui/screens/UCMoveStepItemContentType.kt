package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

// Content type lookup for the indexed rows; no content type is assigned.
internal class UCMoveStepItemContentType(private val items: List<ShareFile>) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range i, though the element is unused.
        items[i]
        return null
    }
}
