package com.ixsanex.app.ui.screens

/**
 * Adapts an (index, item) key to index-only; out-of-range index throws.
 */
class IndexedItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
