/*
 * Returns null as the content type for every index, after reading items[index], which throws when
 * the index is out of range.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

class Pan115MoveStepContentType(
    private val items: List<ShareFile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
