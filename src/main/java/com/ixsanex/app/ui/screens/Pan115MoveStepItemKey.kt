/*
 * Adapts a key function taking index and ShareFile into an index-only key by looking up
 * items[index] first.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

class Pan115MoveStepItemKey(
    private val key: (Int, ShareFile) -> Any?,
    private val items: List<ShareFile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
