/*
 * Turns each emitted list of installed-plugin rows into InstalledPlugin values, checking through
 * the repository whether each row's script path exists, and emits the mapped list downstream.
 */
package com.ixsanex.app.data.plugin

import com.ixsanex.app.data.db.PluginInstalledEntity
import kotlinx.coroutines.flow.FlowCollector

internal class InstalledListCollector(
    private val collector: FlowCollector<List<InstalledPlugin>>,
    private val repository: PluginRepository,
) : FlowCollector<List<PluginInstalledEntity>> {
    override suspend fun emit(value: List<PluginInstalledEntity>) {
        collector.emit(
            value.map { InstalledPlugin(it, repository.isScriptPresent(it.scriptPath)) },
        )
    }
}
