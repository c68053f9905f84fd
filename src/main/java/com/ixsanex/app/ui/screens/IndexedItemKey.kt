package com.ixsanex.app.ui.screens

/**
 * Adapts an (index, item) key to index-only; out-of-range index throws. The returned keys must be
 * unique.
 */
class IndexedItemKey<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
