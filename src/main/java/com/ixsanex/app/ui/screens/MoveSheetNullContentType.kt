/*
 * Stateless singleton giving every lazy-list item the same null content type.
 */
package com.ixsanex.app.ui.screens

/** items 的默认 contentType: 恒返回 null. */
object MoveSheetNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
