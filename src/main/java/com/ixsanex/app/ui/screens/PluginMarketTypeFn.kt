/*
 * Gives the content type for a list position by applying contentType to the plugin at that index.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.plugin.MarketPlugin

class PluginMarketTypeFn(
    private val contentType: (MarketPlugin) -> Any?,
    private val items: List<MarketPlugin>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
