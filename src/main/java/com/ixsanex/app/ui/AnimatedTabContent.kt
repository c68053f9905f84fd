/*
 * Renders the main screen's tab area and animates between tabs whenever currentTab changes. At
 * construction the class captures every view model, login and dialog visibility flag, account
 * state, settings, backup manager, download manager and coroutine scope. On invoke it hands all of
 * them unchanged to TabContentBody, together with the tab being drawn. It keeps no state of its
 * own: the selected tab lives in the shared currentTab state, so any holder of that state drives
 * the switch, as the update download helpers do when they set MainTab.Download. The same state is
 * also passed down to the tab body.
 */
package com.ixsanex.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder

import com.ixsanex.app.data.backup.AuthBackupManager
import com.ixsanex.app.data.db.BaiduAccountEntity
import com.ixsanex.app.data.db.C139AccountEntity
import com.ixsanex.app.data.db.Pan123AccountEntity
import com.ixsanex.app.data.db.QuarkAccountEntity
import com.ixsanex.app.data.db.UCAccountEntity
import com.ixsanex.app.data.db.XunleiAccountEntity
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.prefs.SettingsRepository
import com.ixsanex.app.ui.navigation.MainTab
import com.ixsanex.app.ui.viewmodel.BaiduAccountViewModel
import com.ixsanex.app.ui.viewmodel.BaiduCloudViewModel
import com.ixsanex.app.ui.viewmodel.C139AccountViewModel
import com.ixsanex.app.ui.viewmodel.C139CloudViewModel
import com.ixsanex.app.ui.viewmodel.DownloadViewModel
import com.ixsanex.app.ui.viewmodel.DriveQuotaViewModel
import com.ixsanex.app.ui.viewmodel.Pan123AccountViewModel
import com.ixsanex.app.ui.viewmodel.Pan123CloudViewModel
import com.ixsanex.app.ui.viewmodel.QuarkAccountViewModel
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel
import com.ixsanex.app.ui.viewmodel.ResolveViewModel
import com.ixsanex.app.ui.viewmodel.UCAccountViewModel
import com.ixsanex.app.ui.viewmodel.UCCoudViewModel
import com.ixsanex.app.ui.viewmodel.XunleiAccountViewModel
import com.ixsanex.app.ui.viewmodel.XunleiCloudViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * 主界面标签页内容：切换标签时按标签顺序左右滑动并淡入淡出。
 */
internal class AnimatedTabContent(
    private val currentTab: MutableState<MainTab>,
    private val saveableStateHolder: SaveableStateHolder,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val resolveViewModel: ResolveViewModel,
    private val quarkCloudViewModel: QuarkCloudViewModel,
    private val xunleiCloudViewModel: XunleiCloudViewModel,
    private val baiduCloudViewModel: BaiduCloudViewModel,
    private val c139CloudViewModel: C139CloudViewModel,
    private val ucCloudViewModel: UCCoudViewModel,
    private val pan123CloudViewModel: Pan123CloudViewModel,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showQuarkLogin: MutableState<Boolean>,
    private val viewModel: QuarkAccountViewModel,
    private val showUCLogin: MutableState<Boolean>,
    private val ucViewModel: UCAccountViewModel,
    private val showXunleiLogin: MutableState<Boolean>,
    private val xunleiViewModel: XunleiAccountViewModel,
    private val showBaiduLogin: MutableState<Boolean>,
    private val baiduViewModel: BaiduAccountViewModel,
    private val showC139Login: MutableState<Boolean>,
    private val c139ViewModel: C139AccountViewModel,
    private val showPan123Login: MutableState<Boolean>,
    private val pan123ViewModel: Pan123AccountViewModel,
    private val downloadViewModel: DownloadViewModel,
    private val settings: SettingsRepository,
    private val showTheme: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
    private val showSupport: MutableState<Boolean>,
    private val backupManager: AuthBackupManager,
    private val scope: CoroutineScope,
    private val downloadManager: TurboDownloadManager,
    private val quarkAccount: State<QuarkAccountEntity?>,
    private val ucAccount: State<UCAccountEntity?>,
    private val xunleiAccount: State<XunleiAccountEntity?>,
    private val baiduAccount: State<BaiduAccountEntity?>,
    private val c139Account: State<C139AccountEntity?>,
    private val pan123Account: State<Pan123AccountEntity?>
) {

    // Must be called from composition. Because it reads currentTab.value, assigning a new value
    // recomposes this function and starts a transition. While a transition runs, AnimatedContent
    // keeps the outgoing and incoming content composed together, so TabContentBody can exist twice
    // at once with the same view models and states, and the saveableStateHolder passed to it is
    // shared across tabs. Each body draws the tab argument from the lambda, not currentTab.value,
    // which during the exit animation already points at the new tab. So the outgoing body keeps
    // drawing the old tab until it is removed.
    @Composable
    operator fun invoke() {
        // Slide direction follows MainTab's declaration order, so reordering the enum entries
        // flips the animations. Example, going from ordinal 0 to 2: the new tab fades in while
        // sliding from a quarter of its width on the right to its place over 220 ms. At the same
        // time the old tab fades out while moving a quarter width to the left over 160 ms. Going
        // from 2 back to 0 takes the else branch and mirrors both offsets. Exit is shorter than
        // entry, so the old content is gone before the new one settles. The label only names this
        // animation in tooling.
        AnimatedContent(
            targetState = currentTab.value,
            transitionSpec = {
                // 切到右侧的标签时从右滑入，切回左侧时从左滑入
                if (targetState.ordinal > initialState.ordinal) {
                    (fadeIn(tween(220)) + slideInHorizontally(tween(220)) { it / 4 }) togetherWith
                        (fadeOut(tween(160)) + slideOutHorizontally(tween(160)) { -it / 4 })
                } else {
                    (fadeIn(tween(220)) + slideInHorizontally(tween(220)) { -it / 4 }) togetherWith
                        (fadeOut(tween(160)) + slideOutHorizontally(tween(160)) { it / 4 })
                }
            },
            label = "mainTab"
        ) { tab ->
            TabContentBody(
                tab = tab,
                currentTab = currentTab,
                saveableStateHolder = saveableStateHolder,
                scrollBehavior = scrollBehavior,
                resolveViewModel = resolveViewModel,
                quarkCloudViewModel = quarkCloudViewModel,
                xunleiCloudViewModel = xunleiCloudViewModel,
                baiduCloudViewModel = baiduCloudViewModel,
                c139CloudViewModel = c139CloudViewModel,
                ucCloudViewModel = ucCloudViewModel,
                pan123CloudViewModel = pan123CloudViewModel,
                driveQuotaViewModel = driveQuotaViewModel,
                showQuarkLogin = showQuarkLogin,
                viewModel = viewModel,
                showUCLogin = showUCLogin,
                ucViewModel = ucViewModel,
                showXunleiLogin = showXunleiLogin,
                xunleiViewModel = xunleiViewModel,
                showBaiduLogin = showBaiduLogin,
                baiduViewModel = baiduViewModel,
                showC139Login = showC139Login,
                c139ViewModel = c139ViewModel,
                showPan123Login = showPan123Login,
                pan123ViewModel = pan123ViewModel,
                downloadViewModel = downloadViewModel,
                settings = settings,
                showTheme = showTheme,
                showAbout = showAbout,
                showSupport = showSupport,
                backupManager = backupManager,
                scope = scope,
                downloadManager = downloadManager,
                quarkAccount = quarkAccount,
                ucAccount = ucAccount,
                xunleiAccount = xunleiAccount,
                baiduAccount = baiduAccount,
                c139Account = c139Account,
                pan123Account = pan123Account
            )
        }
    }
}
