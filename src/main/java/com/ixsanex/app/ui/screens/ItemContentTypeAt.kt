/*
 * Looks up the item at an index and returns whatever content type the supplied function gives for
 * it.
 */
package com.ixsanex.app.ui.screens

// 按下标取项目的 contentType。
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * A non-Number index fails the cast, and a fractional one is truncated by toInt.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
