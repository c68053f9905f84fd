/*
 * Pairs a key URI with iv bytes; equality compares arrays by reference.
 */
package dev.sollemex.plugin.hls

import java.net.URI

data class HlsEncryption(
    val keyUri: URI,
    val iv: ByteArray,
)
