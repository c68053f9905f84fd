package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

private class ItemContentTypeNone(
    private val items: List<ShareFile>,
) : (Int) -> Any? {
    // No content type is given, so every item maps to null
    override fun invoke(index: Int): Any? {
        // The lookup is kept so an out-of-range index still throws.
        items[index]
        return null
    }
}
