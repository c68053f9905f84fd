/*
 * Passes the caller's reason through to the download manager's connection diagnosis.
 */
package com.ixsanex.app.ui

import com.ixsanex.app.data.download.DownloadManager

/** 诊断下载连接，只传入第三个参数，其余取默认值。 */
internal suspend fun diagnoseTabConnections(downloadManager: DownloadManager, reason: String) {
    // The reason is passed by name.
    downloadManager.diagnoseConnections(reason = reason)
}
