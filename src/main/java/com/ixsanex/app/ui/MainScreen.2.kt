package com.ixsanex.app.ui

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixsanex.app.data.db.BaiduAccountEntity
import com.ixsanex.app.data.db.C139AccountEntity
import com.ixsanex.app.data.db.Pan123AccountEntity
import com.ixsanex.app.data.db.QuarkAccountEntity
import com.ixsanex.app.data.db.UCAccountEntity
import com.ixsanex.app.data.db.XunleiAccountEntity
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.update.UpdateChecker
import com.ixsanex.app.ui.navigation.MainTab
import com.ixsanex.app.ui.viewmodel.XunleiAccountViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These helpers only read or write state.value. Reading through them inside a composable still
 * subscribes that scope to the state, like a direct read.
 */
fun readTab(state: MutableState<MainTab>): MainTab = state.value

fun writeTab(state: MutableState<MainTab>, tab: MainTab) {
    state.value = tab
}

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagD(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagD(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTextA(state: MutableState<String>): String = state.value

private fun writeTextA(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readTextB(state: MutableState<String>): String = state.value

private fun writeTextB(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readFlagE(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagE(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagF(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagF(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagG(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagG(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagH(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagH(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagI(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagI(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagJ(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagJ(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagK(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagK(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagL(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagL(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRelease(state: MutableState<UpdateChecker.Release?>): UpdateChecker.Release? = state.value

private fun writeRelease(state: MutableState<UpdateChecker.Release?>, release: UpdateChecker.Release?) {
    state.value = release
}

private fun readDeferred(state: MutableState<CompletableDeferred<Boolean>?>): CompletableDeferred<Boolean>? =
    state.value

private fun writeDeferred(
    state: MutableState<CompletableDeferred<Boolean>?>,
    deferred: CompletableDeferred<Boolean>?,
) {
    state.value = deferred
}

private fun readFlagM(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagM(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFlagN(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagN(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onVerifyResult(
    model: XunleiAccountViewModel,
    showVerify: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    success: Boolean,
    @Suppress("UNUSED_PARAMETER") finalCaptchaToken: String,
) {
    // The verify dialog is always hidden and pending is always set to true, whatever the result.
    // Only the snackbar text and the login retry depend on success.
    writeFlagD(showVerify, false)
    writeFlagC(pending, true)
    if (success) {
        // 验证成功后重新尝试登录
        SnackbarController.show("验证完成，正在自动登录…")
        // The retry runs only on success. On failure the user has to start login again.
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
    writeFlagL(showSheet, false)
    // Takes the first asset whose name ends in ".apk", ignoring case. If there is none, nothing is
    // launched and only the error snackbar shows. The sheet is closed before this in both cases.
    val asset = release.assets.firstOrNull { it.name.endsWith(".apk", true) }
    if (asset != null) {
        // launch returns at once, so the snackbar below appears as soon as the download is queued,
        // not when it finishes.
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
    writeFlagL(showSheet, false)
    // Same asset rule as the direct download. Only the download call and the message differ.
    val asset = release.assets.firstOrNull { it.name.endsWith(".apk", true) }
    if (asset != null) {
        scope.launch { downloadApkViaMirror(downloadManager, asset, downloading) }
        SnackbarController.show("已通过镜像站加入下载，完成后点击「打开」即可安装")
    } else {
        SnackbarController.show("未找到 APK 下载链接")
    }
}

/**
 * 底部导航栏
 */
@Composable
private fun MainBottomBar(
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
) {
    NavigationBar {
        // Items follow MainTab.entries order, so changing the enum order reorders the bar.
        MainTab.entries.forEach { tab ->
            val selected = currentTab == tab
            // remember 键含 onTabSelected 与 tab
            val onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } }
            NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = { mainBottomBarIcon(currentTab, tab) },
                label = { mainBottomBarLabel(tab) },
            )
        }
    }
}

/**
 * 导航轨道
 */
@Composable
private fun MainNavigationRail(
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
) {
    NavigationRail {
        MainTab.entries.forEach { tab ->
            val selected = currentTab == tab
            // Same keyed remember as the bottom bar, for the same reason.
            val onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } }
            NavigationRailItem(
                selected = selected,
                onClick = onClick,
                icon = { mainNavigationRailIcon(currentTab, tab) },
                label = { mainNavigationRailLabel(tab) },
                alwaysShowLabel = selected,
            )
        }
    }
}

/**
 * Returns the state's current value, which may be null.
 */
fun quarkAccountOf(state: State<QuarkAccountEntity?>): QuarkAccountEntity? = state.value

fun ucAccountOf(state: State<UCAccountEntity?>): UCAccountEntity? = state.value

fun xunleiAccountOf(state: State<XunleiAccountEntity?>): XunleiAccountEntity? = state.value

fun baiduAccountOf(state: State<BaiduAccountEntity?>): BaiduAccountEntity? = state.value

fun c139AccountOf(state: State<C139AccountEntity?>): C139AccountEntity? = state.value

fun pan123AccountOf(state: State<Pan123AccountEntity?>): Pan123AccountEntity? = state.value
