/*
 * Immutable record of a title, two string identifiers and the list of ShareFile entries.
 */
package com.ixsanex.app.data.network

import com.ixsanex.app.data.network.model.ShareFile

data class BaiduShareList(
    val title: String,
    val shareId: String,
    val uk: String,
    val files: List<ShareFile>
)
