/*
 * Key function that ignores its non-null item and always returns null.
 */
package com.ixsanex.app.ui.screens

internal object DriveItemNullKey2 : Function1<Any, Nothing?> {
    override fun invoke(item: Any) = null
}
