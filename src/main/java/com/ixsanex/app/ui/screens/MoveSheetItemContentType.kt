/*
 * Adapts a per-file content-type function to a lazy list's index-based contentType parameter.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

/** 按索引取出 item 后交给 contentType 函数. */
class MoveSheetItemContentType(
    private val contentType: (ShareFile) -> Any?,
    private val items: List<ShareFile>,
) : (Int) -> Any? {
    /**
     * The result may be null; the index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
