package com.ixsanex.app.ui

import androidx.compose.runtime.MutableState
import com.ixsanex.app.data.download.DownloadManager
import com.ixsanex.app.data.update.UpdateChecker
import com.ixsanex.app.ui.navigation.MainTab

/**
 * 提取自 MainScreen.kt 的内联 suspend lambda。
 * 原代码: { downloadManager.enqueue(apk.downloadUrl, apk.name); currentTab = MainTab.Download }
 */
class ApkDownloadAction(
    val downloadManager: DownloadManager,
    val apk: UpdateChecker.Asset,
    val currentTab: MutableState<MainTab>,
) {
    suspend operator fun invoke() {
        downloadManager.enqueue(apk.downloadUrl, apk.name)
        // Runs only after enqueue returns, so if enqueue throws, the user stays on the current
        // tab.
        currentTab.value = MainTab.Download
    }
}
