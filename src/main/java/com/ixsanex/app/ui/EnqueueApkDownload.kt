/*
 * Queues an update asset's direct download URL under its own name, then switches the main screen
 * to the Download tab.
 */
package com.ixsanex.app.ui

import androidx.compose.runtime.MutableState

import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.update.UpdateChecker
import com.ixsanex.app.ui.navigation.MainTab

/** 把更新资产加入下载队列，然后切换到下载标签页。 */
suspend fun enqueueApkDownload(
    downloadManager: TurboDownloadManager,
    apk: UpdateChecker.Asset,
    currentTab: MutableState<MainTab>,
) {
    downloadManager.enqueue(
        apk.downloadUrl,
        apk.name,
    )
    // Runs only after enqueue returns; if enqueue throws, the tab stays unchanged.
    currentTab.value = MainTab.Download
}
