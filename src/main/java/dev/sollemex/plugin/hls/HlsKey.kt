/*
 * Key URI with nullable explicitIv; array equality is by reference.
 */
package dev.sollemex.plugin.hls

import java.net.URI

private data class HlsKey(
    val keyUri: URI,
    val explicitIv: ByteArray?,
)
