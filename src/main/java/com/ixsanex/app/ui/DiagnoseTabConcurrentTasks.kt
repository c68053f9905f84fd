/*
 * Hands a UI request straight to the download manager's concurrent-task diagnosis.
 */
package com.ixsanex.app.ui

import com.ixsanex.app.data.download.DownloadManager

/** 诊断并发下载任务，参数全部取默认值。 */
internal suspend fun diagnoseTabConcurrentTasks(downloadManager: DownloadManager) {
    downloadManager.diagnoseConcurrentTasks()
}
