/*
 * Builds a no-argument action that opens a plugin's detail. It writes a PluginDetailTarget into
 * shared state, carrying the newest version, the source, the index and a trust grade computed from
 * the source trust and that version's keyId.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.ixsanex.app.data.db.PluginSourceEntity
import com.ixsanex.app.data.plugin.MarketIndex
import com.ixsanex.app.data.plugin.MarketPlugin
import com.ixsanex.app.data.plugin.PluginTrust

private class OpenPluginDetailAction(
    private val plugin: MarketPlugin,
    private val index: MarketIndex?,
    private val source: PluginSourceEntity,
    private val sourceTrust: String?,
    private val detailState: MutableState<PluginDetailTarget?>,
) : () -> Unit {
    /**
     * Nothing is written if newestVersion returns null or index is null. The trailing ?: Unit
     * keeps the return type Unit in the null-version case.
     */
    override fun invoke() = plugin.newestVersion()?.let { v ->
        if (index != null) {
            detailState.value = PluginDetailTarget(
                plugin = plugin,
                version = v,
                source = source,
                index = index,
                trust = PluginTrust.gradeFor(sourceTrust, v.keyId),
            )
        }
    } ?: Unit
}
