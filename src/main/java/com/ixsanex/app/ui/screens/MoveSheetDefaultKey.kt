/*
 * Key function that returns null for every item it is given.
 */
package com.ixsanex.app.ui.screens

internal object MoveSheetDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
