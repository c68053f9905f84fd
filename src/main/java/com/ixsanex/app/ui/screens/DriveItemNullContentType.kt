/*
 * Content-type function that ignores its item and always returns null.
 */
package com.ixsanex.app.ui.screens

internal object DriveItemNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
