/*
 * Maps a list index to the key of the task stored there.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.db.DownloadTaskEntity

internal class KeyForIndex(
    private val key: (DownloadTaskEntity) -> Any,
    private val items: List<DownloadTaskEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
