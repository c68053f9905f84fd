/*
 * Immutable two-string record that, as a data class, compares equal only when fsId and path both
 * match.
 */
package com.ixsanex.app.data.network

data class BaiduTransferResult(
    val fsId: String,
    val path: String
)
