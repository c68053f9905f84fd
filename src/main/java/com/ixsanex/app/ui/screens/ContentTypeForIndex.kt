/*
 * Maps a list index to the content type of the task stored at that index.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.db.DownloadTaskEntity

internal class ContentTypeForIndex(
    private val contentType: (DownloadTaskEntity) -> Any?,
    private val items: List<DownloadTaskEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
