/*
 * Wraps a per-item content-type function so it can be looked up by list index instead.
 */
package com.ixsanex.app.ui.screens

class ItemContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
