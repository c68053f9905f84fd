/*
 * Click handler that stores the bound plugin's id in the shared detail id state when invoked.
 */
package com.ixsanex.app.ui.screens

internal class PluginDetailClick(
    private val plugin: com.ixsanex.app.data.plugin.InstalledPlugin,
    private val detailId: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        detailId.value = plugin.id
    }
}
