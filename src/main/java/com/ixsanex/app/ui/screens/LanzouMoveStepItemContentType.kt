/*
 * Gives every directory row a null contentType, so all rows count as one type.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

/** 目录项 contentType（不区分类型，始终为 null）。 */
class LanzouMoveStepItemContentType(
    private val items: List<ShareFile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
