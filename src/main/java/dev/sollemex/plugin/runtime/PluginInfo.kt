/*
 * Immutable record of a plugin's state, its declared and missing dependencies, and optional error
 * text.
 */
package dev.sollemex.plugin.runtime

data class PluginInfo(
    val id: String,
    val name: String,
    val state: PluginState,
    val declaredDependencies: Set<String>,
    val missingDependencies: Set<String>,
    val error: String? = null
)
