package com.ixsanex.app.ui.screens

/**
 * Content type of an indexed lazy list item: [contentType] of the item at that index; null means
 * unspecified.
 */
class ItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    /** All items share the same (null) type; the lookup still bounds-checks the index. */
    constructor(items: List<T>) : this({ null }, items)

    override operator fun invoke(index: Int): Any? = contentType(items[index])

}
