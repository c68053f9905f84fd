package com.ixsanex.app.ui.screens

// Default content type: no type for any item.
internal object DefaultContentType : (Any?) -> Nothing? {
    /**
     * A null result puts every item in one shared group.
     */
    override fun invoke(item: Any?): Nothing? = null
}
