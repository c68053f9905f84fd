/*
 * A contentType lambda that indexes items, which throws when out of range, then always returns
 * null.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

/** items 的 contentType 函数，不区分类型，恒为 null。 */
class LanzouCloudItemType(
    private val items: List<ShareFile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
