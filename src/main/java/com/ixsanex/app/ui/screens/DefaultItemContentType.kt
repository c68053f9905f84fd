/*
 * Supplies a lazy-list content type of null for every item.
 */
package com.ixsanex.app.ui.screens

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
