/*
 * Switch callback that binds one plugin to the toggle function and forwards each new checked value
 * together with that plugin.
 */
package com.ixsanex.app.ui.screens

internal class TogglePluginSwitch(
    private val togglePlugin: (com.ixsanex.app.data.plugin.InstalledPlugin, Boolean) -> Unit,
    private val plugin: com.ixsanex.app.data.plugin.InstalledPlugin,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        togglePlugin(plugin, checked)
    }
}
