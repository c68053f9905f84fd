/*
 * A Flow that collects the source row flow on every collect and routes each emission through
 * InstalledListCollector, so script presence is checked again for every emitted list.
 */
package com.ixsanex.app.data.plugin

import com.ixsanex.app.data.db.PluginInstalledEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class InstalledListFlow(
    private val source: Flow<List<PluginInstalledEntity>>,
    private val repository: PluginRepository,
) : Flow<List<InstalledPlugin>> {
    override suspend fun collect(collector: FlowCollector<List<InstalledPlugin>>) {
        source.collect(InstalledListCollector(collector, repository))
    }
}
