package com.ixsanex.app.ui.screens

/**
 * Turns a list index into that item's content type; null means unspecified.
 */
class ItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
