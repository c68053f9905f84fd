/*
 * Turns a per-plugin content-type function into an index-based one; the index must be within
 * items.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.plugin.InstalledPlugin

class PluginItemContentType(
    private val contentType: (item: InstalledPlugin) -> Any?,
    private val items: List<InstalledPlugin>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
