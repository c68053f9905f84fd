/*
 * A stateless singleton: every caller shares this one instance.
 */
package com.ixsanex.app.ui.screens

/** 列表项默认的 contentType：一律为 null。 */
object MoveNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
