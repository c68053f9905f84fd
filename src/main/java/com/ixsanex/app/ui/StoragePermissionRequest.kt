/*
 * Asks the user for external storage write permission through a launcher registered elsewhere.
 */
package com.ixsanex.app.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

/** 申请存储写入权限（WRITE_EXTERNAL_STORAGE）。 */
class StoragePermissionRequest(
    val storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    suspend operator fun invoke() {
        // The grant result arrives in the launcher's own callback and is not returned here.
        storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
