/*
 * Maps a lazy-list index to the key of that drive entry.
 */
package com.ixsanex.app.ui.screens

internal class DriveItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<DriveEntry>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
