/*
 * One media entry's URL, file name, and header and tag maps, both empty by default.
 */
package dev.sollemex.plugin.parser

data class ParsedMedia(
    val url: String,
    val fileName: String,
    val headers: Map<String, String> = emptyMap(),
    val tags: Map<String, String> = emptyMap(),
)
