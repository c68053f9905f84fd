/*
 * Renders one main tab's page inside AnimatedContent while keeping that tab's saved UI state
 * across tab switches. The constructor gathers every view model, account state, dialog flag and
 * shared service the page needs. Each call passes the tab value as the state key to a shared
 * SaveableStateHolder, and inside that provider calls TabContentPage with the tab and all of these
 * dependencies, then invokes the result. MutableState flags such as currentTab are shared objects,
 * so writes made by the page are seen by every other holder of them, including the top-bar title
 * and actions.
 */
package com.ixsanex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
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

/**
 * AnimatedContent 的内容 lambda，包含 SaveableStateProvider + TabContentPage。
 */
class TabContentSlot(
    val saveableStateHolder: SaveableStateHolder,
    val scrollBehavior: TopAppBarScrollBehavior,
    val resolveViewModel: ResolveViewModel,
    val quarkCloudViewModel: QuarkCloudViewModel,
    val xunleiCloudViewModel: XunleiCloudViewModel,
    val baiduCloudViewModel: BaiduCloudViewModel,
    val c139CloudViewModel: C139CloudViewModel,
    val ucCloudViewModel: UCCoudViewModel,
    val pan123CloudViewModel: Pan123CloudViewModel,
    val pan115CloudViewModel: Pan115CloudViewModel,
    val guangyaCloudViewModel: GuangYaCloudViewModel,
    val ilanzouCloudViewModel: ILanzouCloudViewModel,
    val lanzouCloudViewModel: LanzouCloudViewModel,
    val bookmarkViewModel: BookmarkViewModel,
    val showBookmarks: MutableState<Boolean>,
    val driveQuotaViewModel: DriveQuotaViewModel,
    val showQuarkLogin: MutableState<Boolean>,
    val quarkAccountViewModel: QuarkAccountViewModel,
    val currentTab: MutableState<MainTab>,
    val showUCLogin: MutableState<Boolean>,
    val ucAccountViewModel: UCAccountViewModel,
    val showXunleiLogin: MutableState<Boolean>,
    val xunleiAccountViewModel: XunleiAccountViewModel,
    val showBaiduLogin: MutableState<Boolean>,
    val baiduAccountViewModel: BaiduAccountViewModel,
    val showC139Login: MutableState<Boolean>,
    val c139AccountViewModel: C139AccountViewModel,
    val showPan123Login: MutableState<Boolean>,
    val pan123AccountViewModel: Pan123AccountViewModel,
    val showPan115Login: MutableState<Boolean>,
    val pan115AccountViewModel: Pan115AccountViewModel,
    val showGuangYaLogin: MutableState<Boolean>,
    val guangyaAccountViewModel: GuangYaAccountViewModel,
    val showILanzouLogin: MutableState<Boolean>,
    val ilanzouAccountViewModel: ILanzouAccountViewModel,
    val showLanzouLogin: MutableState<Boolean>,
    val lanzouAccountViewModel: LanzouAccountViewModel,
    val downloadViewModel: DownloadViewModel,
    val settings: SettingsRepository,
    val showTheme: MutableState<Boolean>,
    val showAbout: MutableState<Boolean>,
    val showSupport: MutableState<Boolean>,
    val backupManager: AuthBackupManager,
    val scope: CoroutineScope,
    val downloadManager: DownloadManager,
    val quarkAccount: androidx.compose.runtime.State<QuarkAccountEntity?>,
    val ucAccount: androidx.compose.runtime.State<UCAccountEntity?>,
    val xunleiAccount: androidx.compose.runtime.State<XunleiAccountEntity?>,
    val baiduAccount: androidx.compose.runtime.State<BaiduAccountEntity?>,
    val c139Account: androidx.compose.runtime.State<C139AccountEntity?>,
    val pan123Account: androidx.compose.runtime.State<Pan123AccountEntity?>,
    val pan115Account: androidx.compose.runtime.State<Pan115AccountEntity?>,
    val guangyaAccount: androidx.compose.runtime.State<GuangYaAccountEntity?>,
    val ilanzouAccount: androidx.compose.runtime.State<ILanzouAccountEntity?>,
    val lanzouAccount: androidx.compose.runtime.State<LanzouAccountEntity?>,
) {
    // Takes the AnimatedContentScope and target tab that AnimatedContent supplies to its content.
    // During a transition AnimatedContent composes the outgoing and incoming tabs together, so
    // this can run twice in one frame with two different tab values, and each gets its own
    // provider below. Outside a transition it runs for the visible tab only, and again whenever
    // the slot recomposes.
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, tab: MainTab) {
        // The tab value is the key under which rememberSaveable state inside the page is stored.
        // When a tab leaves composition, its state is saved in the holder, and it is restored when
        // the same tab returns under the same key. For example, switching from Resolve to Download
        // and back brings back whatever the Resolve page kept with rememberSaveable. Keys must be
        // unique among providers composed at the same time, and this holds because the two tabs on
        // screen during a transition are distinct values. Restoring depends on this same holder
        // instance being kept across switches.
        saveableStateHolder.SaveableStateProvider(tab) {
            // TabContentPage is called with the tab and every field passed through unchanged, and
            // its result is invoked at once by the trailing (). Account entries are handed over as
            // State objects rather than their current values, so this slot never reads them. Any
            // read happens in the page, so an account change recomposes where it is read instead
            // of rebuilding this block. A null value means no entity is currently held.
            TabContentPage(
                tab = tab,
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
                showBookmarks = showBookmarks,
                driveQuotaViewModel = driveQuotaViewModel,
                showQuarkLogin = showQuarkLogin,
                quarkAccountViewModel = quarkAccountViewModel,
                currentTab = currentTab,
                showUCLogin = showUCLogin,
                ucAccountViewModel = ucAccountViewModel,
                showXunleiLogin = showXunleiLogin,
                xunleiAccountViewModel = xunleiAccountViewModel,
                showBaiduLogin = showBaiduLogin,
                baiduAccountViewModel = baiduAccountViewModel,
                showC139Login = showC139Login,
                c139AccountViewModel = c139AccountViewModel,
                showPan123Login = showPan123Login,
                pan123AccountViewModel = pan123AccountViewModel,
                showPan115Login = showPan115Login,
                pan115AccountViewModel = pan115AccountViewModel,
                showGuangYaLogin = showGuangYaLogin,
                guangyaAccountViewModel = guangyaAccountViewModel,
                showILanzouLogin = showILanzouLogin,
                ilanzouAccountViewModel = ilanzouAccountViewModel,
                showLanzouLogin = showLanzouLogin,
                lanzouAccountViewModel = lanzouAccountViewModel,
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
                pan123Account = pan123Account,
                pan115Account = pan115Account,
                guangyaAccount = guangyaAccount,
                ilanzouAccount = ilanzouAccount,
                lanzouAccount = lanzouAccount,
            )()
        }
    }
}
