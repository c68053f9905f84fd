package com.ixsanex.app.ui.screens

// Default per-item content type of a lazy list: no content type.
object NullItemContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
