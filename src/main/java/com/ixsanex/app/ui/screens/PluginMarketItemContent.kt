/*
 * Renders one market plugin row in a lazy list. The plugin at the given position is combined with
 * its trust grade, any installed copy and any matching update from the latest report, then passed
 * to MarketPluginRow. A remembered click handler is also passed, and it writes into detailState.
 * Reading reportState during composition makes rows recompose when a new report arrives.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixsanex.app.data.db.PluginSourceEntity
import com.ixsanex.app.data.plugin.InstalledPlugin
import com.ixsanex.app.data.plugin.MarketIndex
import com.ixsanex.app.data.plugin.MarketPlugin
import com.ixsanex.app.data.plugin.PluginTrust
import com.ixsanex.app.data.plugin.PluginUpdateChecker

class PluginMarketItemContent(
    private val items: List<MarketPlugin>,
    private val sourceTrust: String,
    private val installedById: Map<String, InstalledPlugin>,
    private val index: MarketIndex,
    private val source: PluginSourceEntity,
    private val reportState: MutableState<PluginUpdateChecker.Report?>,
    private val detailState: MutableState<MarketPlugin?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The Int parameter is the row position in items. this.index below is the MarketIndex
        // field that it shadows.
        val mp = items[index]
        val newestVersion = mp.newestVersion()
        // With no newest version, the key id passed for grading falls back to an empty string.
        val grade = PluginTrust.gradeFor(sourceTrust, newestVersion?.keyId.orEmpty())
        val installed = installedById[mp.id]
        val report = reportState.value
        val updateInfo = report?.updates?.firstOrNull { it.installedId == mp.id }
        // The click object is kept across recompositions until one of these keys changes.
        val onClick = remember(mp, this.index, source, sourceTrust) {
            PluginMarketDetailClick(
                mp = mp,
                index = this.index,
                source = source,
                sourceTrust = sourceTrust,
                detailState = detailState,
            )
        }
        MarketPluginRow(
            mp = mp,
            grade = grade,
            installed = installed,
            updateInfo = updateInfo,
            onClick = onClick,
        )
    }
}
