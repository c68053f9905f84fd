/*
 * Queues an update asset's file by its URL and name, then switches the shared tab state to
 * Download.
 */
package com.ixsanex.app.ui

import androidx.compose.runtime.MutableState
import com.ixsanex.app.data.download.DownloadManager
import com.ixsanex.app.data.update.UpdateChecker
import com.ixsanex.app.ui.navigation.MainTab

/**
 * 把更新资产加入下载队列，然后切换到下载标签页。
 */
class ApkDownloadAction(
    val downloadManager: DownloadManager,
    val apk: UpdateChecker.Asset,
    val currentTab: MutableState<MainTab>,
) {
    suspend operator fun invoke() {
        downloadManager.enqueue(apk.downloadUrl, apk.name)
        // Runs only after enqueue returns; if enqueue throws, the tab stays where it was.
        currentTab.value = MainTab.Download
    }
}
