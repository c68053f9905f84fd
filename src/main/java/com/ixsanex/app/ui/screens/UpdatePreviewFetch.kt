/*
 * Fills the update-preview state with the latest release, or with a fixed preview release when the
 * fetch throws or returns null.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ixsanex.app.data.update.UpdateChecker

// 预览更新弹窗的数据拉取。
internal suspend fun fetchUpdatePreview(updateRelease: MutableState<UpdateChecker.Release?>) {
    // 尝试拉取真实 release；失败或无结果时用占位的预览 release。
    val release = runCatching { UpdateChecker.fetchLatestRelease() }.getOrNull()
    // runCatching also catches cancellation, so a cancelled fetch still sets the placeholder here.
    updateRelease.value = release ?: UpdateChecker.Release(
        tagName = "v1.2.4（预览）",
        body = "这是调试预览弹窗，用于查看更新弹窗 UI（含镜像站下载按钮）。",
        assets = emptyList(),
        "",
    )
}
