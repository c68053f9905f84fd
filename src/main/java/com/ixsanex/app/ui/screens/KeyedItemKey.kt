/*
 * Turns a list index into the key that the key function derives from the item at that position.
 */
package com.ixsanex.app.ui.screens

class KeyedItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws, as List indexing does.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
