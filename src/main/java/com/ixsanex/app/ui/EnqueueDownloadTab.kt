/*
 * Starts a download from the UI and then moves the shared tab state to the download tab, so any
 * composable reading that state recomposes onto it.
 */
package com.ixsanex.app.ui

import androidx.compose.runtime.MutableState
import com.ixsanex.app.data.download.DownloadManager
import com.ixsanex.app.ui.navigation.MainTab

// ---------- 下载操作：下载 tab ----------

/** 加入下载队列后切到下载 tab，让用户看到进度 */
internal suspend fun enqueueDownloadTab(
    downloadManager: DownloadManager,
    url: String,
    name: String,
    currentTab: MutableState<MainTab>
) {
    // The tab changes only after enqueue returns, so an exception here leaves the current tab as
    // it was.
    downloadManager.enqueue(url, name)
    currentTab.value = MainTab.Download
}
