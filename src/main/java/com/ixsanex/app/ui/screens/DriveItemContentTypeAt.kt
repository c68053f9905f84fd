/*
 * Maps a lazy-list index to the content type of the drive entry there.
 */
package com.ixsanex.app.ui.screens

internal class DriveItemContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<DriveEntry>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = contentType(items[index])
}
