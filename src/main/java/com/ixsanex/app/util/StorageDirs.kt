/*
 * Resolves the default download location, exposed both as a File and as its absolute path string.
 */
package com.ixsanex.app.util

import android.os.Environment
import java.io.File

object StorageDirs {

    /**
     * Derived from defaultDownloadDir, so both always name the same folder.
     */
    fun defaultDownloadPath(): String {
        return defaultDownloadDir().absolutePath
    }

    fun defaultDownloadDir(): File {
        // Public Downloads folder on shared external storage.
        @Suppress("DEPRECATION")
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    }
}
