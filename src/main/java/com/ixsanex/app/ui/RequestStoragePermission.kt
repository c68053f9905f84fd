/*
 * Starts the system request for WRITE_EXTERNAL_STORAGE; the granted flag arrives in the launcher's
 * registered callback, not here.
 */
package com.ixsanex.app.ui

import android.Manifest

import androidx.activity.compose.ManagedActivityResultLauncher

/** 申请存储写入权限。 */
suspend fun requestStoragePermission(
    storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
}
