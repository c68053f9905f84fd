/*
 * Describes where a plugin comes from: a kind, a URI and optional string attributes.
 */
package dev.sollemex.plugin.runtime

data class PluginSource(
    val kind: String,
    val uri: String,
    val attributes: Map<String, String> = emptyMap()
)
