package com.ixsanex.app.ui.screens

/**
 * Returns null for every valid index, so items share one type.
 */
class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type; the lookup still checks the index
        items[index]
        return null
    }
}
