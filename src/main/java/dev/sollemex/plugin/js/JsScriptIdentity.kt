/*
 * Identifies a script by plugin, source URI and optional string attributes.
 */
package dev.sollemex.plugin.js

/**
 * Equality compares all three properties, including attribute map contents.
 */
data class JsScriptIdentity(
    val pluginId: String,
    val sourceUri: String,
    val attributes: Map<String, String> = emptyMap(),
)
