/*
 * Returns null for any item, so all items share one content type.
 */
package com.ixsanex.app.ui.screens

object PluginItemNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
