package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

class ShareFileItemContentType(
    private val items: List<ShareFile>
) : (Int) -> Any? {
    // Items share no content type; the lookup only touches the item.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still fails here, as in the key lookup.
        items[index]
        return null
    }
}
