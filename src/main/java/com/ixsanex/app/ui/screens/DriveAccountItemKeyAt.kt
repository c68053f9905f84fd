/*
 * Maps a lazy-list index to the key of the drive account at that position.
 */
package com.ixsanex.app.ui.screens

internal class DriveAccountItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<DriveAccount>
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
