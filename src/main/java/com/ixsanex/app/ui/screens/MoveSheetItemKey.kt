/*
 * Adapts a per-file key function to a lazy list's index-based key parameter.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

/** 按索引取出 item 后交给 key 函数. */
class MoveSheetItemKey(
    private val key: (ShareFile) -> Any,
    private val items: List<ShareFile>,
) : (Int) -> Any {
    /**
     * Index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
