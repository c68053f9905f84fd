/*
 * Turns an (index, file) key function into an index-only key lookup over the items list.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

class ShareFileItemKey(
    private val key: (Int, ShareFile) -> Any,
    private val items: List<ShareFile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
