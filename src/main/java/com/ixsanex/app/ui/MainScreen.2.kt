/*
 * Handles three UI callbacks: a verification result that may resume login, and two update actions
 * that start downloading a release's APK, either directly or through a mirror. Each one first
 * clears a dialog flag through a write helper, then reports the outcome with SnackbarController.
 */
package com.ixsanex.app.ui

import androidx.compose.runtime.MutableState
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.update.UpdateChecker
import com.ixsanex.app.ui.viewmodel.XunleiAccountViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onVerifyResult(
    model: XunleiAccountViewModel,
    showVerify: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    success: Boolean,
    @Suppress("UNUSED_PARAMETER") finalCaptchaToken: String,
) {
    writeShowXunleiVerify(showVerify, false)
    // Passes true for pending whether or not verification succeeded, and finalCaptchaToken is not
    // read.
    writeShowXunleiLogin(pending, true)
    if (success) {
        // 验证成功后重新尝试登录
        SnackbarController.show("验证完成，正在自动登录…")
        model.retryLoginAfterVerify()
    } else {
        SnackbarController.show("验证未完成，请重试")
    }
}

private fun onDownloadApk(
    release: UpdateChecker.Release,
    scope: CoroutineScope,
    showSheet: MutableState<Boolean>,
    downloadManager: TurboDownloadManager,
    downloading: MutableState<Boolean>,
) {
    writeShowUpdateDialog(showSheet, false)
    // Matching ignores case, so "app.APK" counts; if several assets match, the first in list order
    // wins.
    val asset = release.assets.firstOrNull { it.name.endsWith(".apk", true) }
    if (asset != null) {
        // launch returns at once, so the snackbar appears before the download finishes.
        scope.launch { downloadApkAsset(downloadManager, asset, downloading) }
        SnackbarController.show("已加入下载，完成后点击「打开」即可安装")
    } else {
        SnackbarController.show("未找到 APK 下载链接")
    }
}

private fun onMirrorDownloadApk(
    release: UpdateChecker.Release,
    scope: CoroutineScope,
    showSheet: MutableState<Boolean>,
    downloadManager: TurboDownloadManager,
    downloading: MutableState<Boolean>,
) {
    writeShowUpdateDialog(showSheet, false)
    val asset = release.assets.firstOrNull { it.name.endsWith(".apk", true) }
    if (asset != null) {
        scope.launch { downloadApkViaMirror(downloadManager, asset, downloading) }
        SnackbarController.show("已通过镜像站加入下载，完成后点击「打开」即可安装")
    } else {
        SnackbarController.show("未找到 APK 下载链接")
    }
}
