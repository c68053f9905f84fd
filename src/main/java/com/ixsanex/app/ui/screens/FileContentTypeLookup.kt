/*
 * Supplies a content type for each list index, and that type is null for every index.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

/** 列表项的 contentType（无 contentType，恒为 null）。 */
private class FileContentTypeLookup(
    private val items: List<ShareFile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
