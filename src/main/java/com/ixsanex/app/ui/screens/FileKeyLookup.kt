package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

/** 按下标取列表项的 key。 */
private class FileKeyLookup(
    private val key: (index: Int, item: ShareFile) -> Any,
    private val items: List<ShareFile>
) : (Int) -> Any {
    /**
     * index must be a valid index into items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
