/*
 * Queues the update APK through its mirrored URL under the asset's name, then points the shared
 * tab state at the download page.
 */
package com.ixsanex.app.ui

import androidx.compose.runtime.MutableState

import com.ixsanex.app.data.download.DownloadManager
import com.ixsanex.app.data.update.UpdateChecker
import com.ixsanex.app.ui.navigation.MainTab

/**
 * 下载更新 APK：经镜像 URL 入队下载后切到下载页
 */
private suspend fun startApkDownload(
    downloadManager: DownloadManager,
    apk: UpdateChecker.Asset,
    currentTab: MutableState<MainTab>
) {
    downloadManager.enqueue(
        UpdateChecker.mirrorUrl(apk.downloadUrl),
        apk.name
    )
    // Reached only if enqueue returns normally, so a throwing enqueue leaves the current tab
    // unchanged.
    currentTab.value = MainTab.Download
}
