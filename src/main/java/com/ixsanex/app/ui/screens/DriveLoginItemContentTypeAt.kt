/*
 * Maps a lazy-list index to the content type of the drive entry at that position.
 */
package com.ixsanex.app.ui.screens

internal class DriveLoginItemContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<DriveEntry>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = contentType(items[index])
}
