/*
 * Binds one source to a fetch callback as a no-argument action, always passing true as the flag.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.db.PluginSourceEntity

private class FetchSourceAction(
    private val fetchSource: (PluginSourceEntity, Boolean) -> Unit,
    private val source: PluginSourceEntity,
) : () -> Unit {
    override fun invoke() = fetchSource(source, true)
}
