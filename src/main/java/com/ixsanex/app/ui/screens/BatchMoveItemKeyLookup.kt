/*
 * Turns a per-item key function into a per-index one; out-of-range indices throw.
 */
package com.ixsanex.app.ui.screens

/** 按下标取项 key。 */
class BatchMoveItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
