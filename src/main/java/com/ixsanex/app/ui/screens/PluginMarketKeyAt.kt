/*
 * Turns a per-plugin key function into a position-based one by reading items at that index.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.plugin.MarketPlugin

class PluginMarketKeyAt(
    private val key: (MarketPlugin) -> Any,
    private val items: List<MarketPlugin>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
