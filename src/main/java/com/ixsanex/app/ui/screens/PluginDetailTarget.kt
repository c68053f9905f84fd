/*
 * Groups a market plugin, a chosen version, its source record, the market index and a trust-level
 * string. As a data class, targets compare equal field by field.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.db.PluginSourceEntity
import com.ixsanex.app.data.plugin.MarketIndex
import com.ixsanex.app.data.plugin.MarketPlugin

internal data class PluginDetailTarget(
    val plugin: MarketPlugin,
    val version: MarketPlugin.Version,
    val source: PluginSourceEntity,
    val index: MarketIndex,
    val trustLevel: String
)
