/*
 * Maps a lazy-list index to the content type of the ShareFile at that index.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

private class UCMoveSheetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ShareFile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
