/*
 * Adapts a key function taking (index, file) into the index-only key lambda.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile

/** items 的唯一化 key 函数 */
class LanzouCloudItemKey(
    private val key: (Int, ShareFile) -> Any,
    private val items: List<ShareFile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
