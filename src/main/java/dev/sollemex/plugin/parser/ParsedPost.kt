/*
 * A platform name with its list of parsed media.
 */
package dev.sollemex.plugin.parser

data class ParsedPost(
    val platform: String,
    val medias: List<ParsedMedia>,
) {
    /**
     * Reads only the first media's tags, and an empty list or a missing key gives an empty string.
     */
    fun tag(key: String): String = medias.firstOrNull()?.tags?.get(key).orEmpty()
}
