package com.ixsanex.app.ui.screens

/**
 * Content type of an indexed lazy list item; all items share the same (null) type.
 */
class ItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
        // The lookup only bounds-checks the index. Every item shares the null content type.
        items[index]
        return null
    }

}
