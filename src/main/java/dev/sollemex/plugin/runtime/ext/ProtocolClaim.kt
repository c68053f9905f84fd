package dev.sollemex.plugin.runtime.ext

/**
 * A plugin's claim on a protocol [scheme], with its [priority] and an optional display [label].
 */
data class ProtocolClaim(
    val scheme: String,
    val pluginId: String,
    val priority: Int,
    val label: String = "",
)
