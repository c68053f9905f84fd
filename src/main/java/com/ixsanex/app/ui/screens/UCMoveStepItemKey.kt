package com.ixsanex.app.ui.screens

// Maps a list index to the key of the item at that index.
class UCMoveStepItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The index must be within items, or this throws IndexOutOfBoundsException.
        return key.invoke(index, items[index])
    }
}
