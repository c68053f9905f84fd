/*
 * Maps a lazy-list index to the content type of the drive account at that position.
 */
package com.ixsanex.app.ui.screens

internal class DriveAccountItemContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<DriveAccount>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = contentType(items[index])
}
