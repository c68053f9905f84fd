/*
 * Lifecycle states a plugin can be in, as reported by PluginInfo.
 */
package dev.sollemex.plugin.runtime

enum class PluginState {
    WAITING,
    LOADED,
    FAILED,
    INCOMPATIBLE,
    UNLOADED
}
