/*
 * A content-type function that ignores its item and always yields null.
 */
package com.ixsanex.app.ui.screens

// 默认的逐项 contentType：对任何项目都返回 null。
object ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
