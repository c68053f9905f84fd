/*
 * Adapts an (index, file) key function to the index-only key lambda by looking up the file.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

/** 目录项稳定 key。 */
class LanzouMoveStepItemKey(
    private val key: (Int, ShareFile) -> Any,
    private val items: List<ShareFile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
