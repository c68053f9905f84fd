package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ixsanex.app.data.update.UpdateChecker

// Falls back to a preview release so the update dialog can still be shown when fetching fails.
internal suspend fun loadUpdateRelease(updateRelease: MutableState<UpdateChecker.Release?>) {
    // Any exception from the fetch, or a null result, sets the preview release with an empty list.
    updateRelease.value =
        runCatching { UpdateChecker.fetchLatestRelease() }.getOrNull()
            ?: UpdateChecker.Release(
                "v1.2.4（预览）",
                "这是调试预览弹窗，用于查看更新弹窗 UI（含镜像站下载按钮）。",
                emptyList(),
                "",
            )
}
