/*
 * Holds a byte range's length and its starting offset.
 */
package dev.sollemex.plugin.hls

data class HlsByteRange(
    val length: Long,
    val offset: Long,
)
