/*
 * Adapts an item-based contentType function to an index-based one by reading items[index].
 */
package com.ixsanex.app.ui.screens

/** 按下标取 contentType。 */
class BatchMoveItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
