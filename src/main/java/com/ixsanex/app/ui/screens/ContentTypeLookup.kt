package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

/** Maps a list index to the content type of the item at that index. */
internal class ContentTypeLookup(
    private val contentType: (ShareFile) -> Any?,
    private val items: List<ShareFile>,
) : (Int) -> Any? {
    /**
     * A null result from contentType is passed through unchanged to the caller.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
