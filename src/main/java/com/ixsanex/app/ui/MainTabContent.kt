/*
 * Chooses and draws the screen for one main tab, handing it the shared view models, account state
 * holders and dialog flags it needs. Every dependency arrives through the constructor, and the
 * composable invoke operator switches on the tab the instance was built with. User actions on each
 * screen become writes to MutableState flags (to open a login, theme, about, support or bookmark
 * dialog, or to change the current tab), logout calls on account view models, settings writes, or
 * calls into the download manager. Because tab is a plain constructor value, writing
 * currentTab.value does not change which screen this instance draws.
 */
package com.ixsanex.app.ui

import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixsanex.app.data.backup.AuthBackupManager
import com.ixsanex.app.data.db.BaiduAccountEntity
import com.ixsanex.app.data.db.C139AccountEntity
import com.ixsanex.app.data.db.GuangYaAccountEntity
import com.ixsanex.app.data.db.ILanzouAccountEntity
import com.ixsanex.app.data.db.LanzouAccountEntity
import com.ixsanex.app.data.db.Pan115AccountEntity
import com.ixsanex.app.data.db.Pan123AccountEntity
import com.ixsanex.app.data.db.QuarkAccountEntity
import com.ixsanex.app.data.db.UCAccountEntity
import com.ixsanex.app.data.db.XunleiAccountEntity
import com.ixsanex.app.data.download.DownloadManager
import com.ixsanex.app.data.prefs.SettingsRepository
import com.ixsanex.app.ui.navigation.MainTab
import com.ixsanex.app.ui.screens.DownloadScreen
import com.ixsanex.app.ui.screens.DriveScreen
import com.ixsanex.app.ui.screens.ResolveScreen
import com.ixsanex.app.ui.screens.SettingsScreen
import com.ixsanex.app.ui.viewmodel.BaiduAccountViewModel
import com.ixsanex.app.ui.viewmodel.BaiduCloudViewModel
import com.ixsanex.app.ui.viewmodel.BookmarkViewModel
import com.ixsanex.app.ui.viewmodel.C139AccountViewModel
import com.ixsanex.app.ui.viewmodel.C139CloudViewModel
import com.ixsanex.app.ui.viewmodel.DownloadViewModel
import com.ixsanex.app.ui.viewmodel.DriveQuotaViewModel
import com.ixsanex.app.ui.viewmodel.GuangYaAccountViewModel
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel
import com.ixsanex.app.ui.viewmodel.ILanzouAccountViewModel
import com.ixsanex.app.ui.viewmodel.ILanzouCloudViewModel
import com.ixsanex.app.ui.viewmodel.LanzouAccountViewModel
import com.ixsanex.app.ui.viewmodel.LanzouCloudViewModel
import com.ixsanex.app.ui.viewmodel.Pan115AccountViewModel
import com.ixsanex.app.ui.viewmodel.Pan115CloudViewModel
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
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════════
// Main Tab Content — screen shown for the selected tab
// ═══════════════════════════════════════════════════

private class MainTabContent(
    private val tab: MainTab,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val resolveViewModel: ResolveViewModel,
    private val quarkCloudViewModel: QuarkCloudViewModel,
    private val xunleiCloudViewModel: XunleiCloudViewModel,
    private val baiduCloudViewModel: BaiduCloudViewModel,
    private val c139CloudViewModel: C139CloudViewModel,
    private val ucCloudViewModel: UCCoudViewModel,
    private val pan123CloudViewModel: Pan123CloudViewModel,
    private val pan115CloudViewModel: Pan115CloudViewModel,
    private val guangyaCloudViewModel: GuangYaCloudViewModel,
    private val ilanzouCloudViewModel: ILanzouCloudViewModel,
    private val lanzouCloudViewModel: LanzouCloudViewModel,
    private val bookmarkViewModel: com.ixsanex.app.ui.viewmodel.BookmarkViewModel,
    private val showBookmarks: MutableState<Boolean>,
    private val driveQuotaViewModel: com.ixsanex.app.ui.viewmodel.DriveQuotaViewModel,
    private val showQuarkLogin: MutableState<Boolean>,
    private val quarkViewModel: QuarkAccountViewModel,
    private val currentTab: MutableState<MainTab>,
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
    private val showPan115Login: MutableState<Boolean>,
    private val pan115ViewModel: Pan115AccountViewModel,
    private val showGuangYaLogin: MutableState<Boolean>,
    private val guangyaViewModel: GuangYaAccountViewModel,
    private val showILanzouLogin: MutableState<Boolean>,
    private val ilanzouViewModel: ILanzouAccountViewModel,
    private val showLanzouLogin: MutableState<Boolean>,
    private val lanzouViewModel: LanzouAccountViewModel,
    private val downloadViewModel: DownloadViewModel,
    private val settings: com.ixsanex.app.data.prefs.SettingsRepository,
    private val showTheme: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
    private val showSupport: MutableState<Boolean>,
    private val backupManager: com.ixsanex.app.data.backup.AuthBackupManager,
    private val scope: CoroutineScope,
    private val downloadManager: com.ixsanex.app.data.download.DownloadManager,
    private val quarkAccount: State<QuarkAccountEntity?>,
    private val ucAccount: State<UCAccountEntity?>,
    private val xunleiAccount: State<XunleiAccountEntity?>,
    private val baiduAccount: State<BaiduAccountEntity?>,
    private val c139Account: State<C139AccountEntity?>,
    private val pan123Account: State<Pan123AccountEntity?>,
    private val pan115Account: State<Pan115AccountEntity?>,
    private val guangyaAccount: State<GuangYaAccountEntity?>,
    private val ilanzouAccount: State<ILanzouAccountEntity?>,
    private val lanzouAccount: State<LanzouAccountEntity?>,
) {
    // Declaring invoke as an operator lets an instance be called like a function, as content();
    // because it is @Composable, that call must happen during composition, which is where the
    // State reads in the Drive branch register for recomposition.
    @Composable
    operator fun invoke() {
        // Each branch draws exactly one screen and passes the same scrollBehavior to it. Only the
        // MainTab values listed here are handled.
        when (tab) {
            // The resolve screen receives every cloud view model and the bookmark view model. Its
            // only callback sets showBookmarks to true; no code here ever sets it back to false,
            // so closing the bookmark view is left to whatever observes that flag.
            MainTab.Resolve -> ResolveScreen(
                scrollBehavior = scrollBehavior,
                resolveViewModel = resolveViewModel,
                quarkCloudViewModel = quarkCloudViewModel,
                xunleiCloudViewModel = xunleiCloudViewModel,
                baiduCloudViewModel = baiduCloudViewModel,
                c139CloudViewModel = c139CloudViewModel,
                ucCloudViewModel = ucCloudViewModel,
                pan123CloudViewModel = pan123CloudViewModel,
                pan115CloudViewModel = pan115CloudViewModel,
                guangyaCloudViewModel = guangyaCloudViewModel,
                ilanzouCloudViewModel = ilanzouCloudViewModel,
                lanzouCloudViewModel = lanzouCloudViewModel,
                bookmarkViewModel = bookmarkViewModel,
                onBookmarkClick = { showBookmarks.value = true },
            )
            // Each account is passed as a snapshot through .value. Reading a State inside
            // composition subscribes to it, so a change to any of the ten accounts recomposes this
            // screen, and any of them may be null. Login callbacks only raise a show flag, leaving
            // the dialog itself to the code that watches it. Logout callbacks call the matching
            // account view model directly. Quark alone has onQuarkViewDownloads, which switches
            // currentTab to Download.
            MainTab.Drive -> DriveScreen(
                scrollBehavior = scrollBehavior,
                quarkAccount = quarkAccount.value,
                ucAccount = ucAccount.value,
                xunleiAccount = xunleiAccount.value,
                baiduAccount = baiduAccount.value,
                c139Account = c139Account.value,
                pan123Account = pan123Account.value,
                pan115Account = pan115Account.value,
                guangyaAccount = guangyaAccount.value,
                ilanzouAccount = ilanzouAccount.value,
                lanzouAccount = lanzouAccount.value,
                quarkCloudViewModel = quarkCloudViewModel,
                ucCloudViewModel = ucCloudViewModel,
                xunleiCloudViewModel = xunleiCloudViewModel,
                baiduCloudViewModel = baiduCloudViewModel,
                c139CloudViewModel = c139CloudViewModel,
                pan123CloudViewModel = pan123CloudViewModel,
                pan115CloudViewModel = pan115CloudViewModel,
                guangyaCloudViewModel = guangyaCloudViewModel,
                ilanzouCloudViewModel = ilanzouCloudViewModel,
                lanzouCloudViewModel = lanzouCloudViewModel,
                driveQuotaViewModel = driveQuotaViewModel,
                onQuarkLogin = { showQuarkLogin.value = true },
                onQuarkLogout = { quarkViewModel.logout() },
                onQuarkViewDownloads = { currentTab.value = MainTab.Download },
                onUCLogin = { showUCLogin.value = true },
                onUCLogout = { ucViewModel.logout() },
                onXunleiLogin = { showXunleiLogin.value = true },
                onXunleiLogout = { xunleiViewModel.logout() },
                onBaiduLogin = { showBaiduLogin.value = true },
                onBaiduLogout = { baiduViewModel.logout() },
                onC139Login = { showC139Login.value = true },
                onC139Logout = { c139ViewModel.logout() },
                onPan123Login = { showPan123Login.value = true },
                onPan123Logout = { pan123ViewModel.logout() },
                onPan115Login = { showPan115Login.value = true },
                onPan115Logout = { pan115ViewModel.logout() },
                onGuangYaLogin = { showGuangYaLogin.value = true },
                onGuangYaLogout = { guangyaViewModel.logout() },
                onILanzouLogin = { showILanzouLogin.value = true },
                onILanzouLogout = { ilanzouViewModel.logout() },
                onLanzouLogin = { showLanzouLogin.value = true },
                onLanzouLogout = { lanzouViewModel.logout() },
            )
            // The download screen takes only the scroll behavior and the download view model,
            // which it receives under the parameter name vm.
            MainTab.Download -> DownloadScreen(
                scrollBehavior = scrollBehavior,
                vm = downloadViewModel,
            )
            // downloadThreads is read once per composition and passed as a plain value, while
            // changes go through settings.setDownloadThreads. The diagnose callbacks forward to
            // downloadManager. onDiagnoseStatus and onDiagnoseResult read their properties when
            // they are invoked, not when this screen is composed, so each call sees the current
            // value.
            MainTab.Settings -> SettingsScreen(
                scrollBehavior = scrollBehavior,
                downloadThreads = settings.downloadThreads,
                onDownloadThreadsChange = { settings.setDownloadThreads(it) },
                onThemeClick = { showTheme.value = true },
                onAboutClick = { showAbout.value = true },
                onSupportClick = { showSupport.value = true },
                backupManager = backupManager,
                onImportBookmark = { url, name ->
                    // Queue the download, then switch to the download tab
                    scope.launch {
                        // The tab switch on the next line follows addTask inside the same
                        // coroutine. It therefore runs only after addTask returns, and if addTask
                        // throws, currentTab stays unchanged and the exception goes to scope's
                        // handling. The coroutine's lifetime is that of the scope passed in, so if
                        // that scope is cancelled before addTask completes, no switch happens.
                        downloadManager.addTask(url, name)
                        // Writing currentTab after the task is queued means the downloads tab is
                        // reached only once addTask has returned, never before. This is the same
                        // write that onQuarkViewDownloads performs on the drive screen.
                        currentTab.value = MainTab.Download
                    }
                },
                onDiagnoseTask = { task -> downloadManager.diagnoseTask(task) },
                onDiagnoseProgress = { downloadManager.diagnoseProgress() },
                onDiagnoseStatus = { downloadManager.diagnoseStatus },
                onDiagnoseResult = { downloadManager.diagnoseLastResult },
            )
        }
    }
}
