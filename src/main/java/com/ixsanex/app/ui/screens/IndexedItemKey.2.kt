package com.ixsanex.app.ui.screens

/**
 * Item key of an indexed lazy list: hands the index and the item to [key].
 */
class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    /**
     * items[index] throws when the index is out of range. The returned keys must be unique.
     */
    override operator fun invoke(index: Int): Any {
        return key(index, items[index])
    }

}
