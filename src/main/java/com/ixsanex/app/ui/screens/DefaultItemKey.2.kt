package com.ixsanex.app.ui.screens

/**
 * Always yields null, so items fall back to position-based keys.
 */
object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
