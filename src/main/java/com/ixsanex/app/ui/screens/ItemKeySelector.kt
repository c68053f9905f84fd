/*
 * Wraps a per-item key function as a lookup by index; an index outside the list throws.
 */
package com.ixsanex.app.ui.screens

class ItemKeySelector(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
