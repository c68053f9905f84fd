package com.ixsanex.app.ui.screens

// Default per-item lambda of items(): yields null for every item.
private object UCMoveSheetDefaultKey : (Any?) -> Nothing? {
    /**
     * A null key lets the lazy list fall back to position-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
