/*
 * Same flow as the direct version, but the asset URL is first rewritten through
 * UpdateChecker.mirrorUrl before queuing.
 */
package com.ixsanex.app.ui

import androidx.compose.runtime.MutableState

import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.update.UpdateChecker
import com.ixsanex.app.ui.navigation.MainTab

/** 通过镜像链接把更新资产加入下载队列，然后切换到下载标签页。 */
suspend fun enqueueMirroredApkDownload(
    downloadManager: TurboDownloadManager,
    apk: UpdateChecker.Asset,
    currentTab: MutableState<MainTab>,
) {
    // The file keeps apk.name, so only the source URL differs from the direct download.
    val url = UpdateChecker.mirrorUrl(apk.downloadUrl)
    downloadManager.enqueue(
        url,
        apk.name,
    )
    currentTab.value = MainTab.Download
}
