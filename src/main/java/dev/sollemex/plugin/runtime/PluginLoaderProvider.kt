/*
 * Contract for loaders that turn a PluginSource into plugins, all registered under one shared
 * extension key.
 */
package dev.sollemex.plugin.runtime

interface PluginLoaderProvider {
    val loaderId: String

    fun canLoad(source: PluginSource): Boolean

    fun load(source: PluginSource): List<Plugin>

    companion object {
        val KEY = ExtensionPointKey("turbo.pluginLoaderProvider", PluginLoaderProvider::class.java)
    }
}
