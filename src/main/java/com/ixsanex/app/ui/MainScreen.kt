/*
 * Builds the app's root screen. It creates the network clients, the database, the repositories and
 * one shared download manager, and keeps them with remember for as long as MainScreen stays in
 * composition. It then wires them into ViewModels through factories and suspend lambdas that read
 * account credentials when they are called. Saveable flags, checked in a fixed order, can replace
 * the whole UI with onboarding or a full-screen login flow. Otherwise a tab layout appears, with a
 * bottom bar in portrait or a navigation rail in landscape, under animated overlay pages. Startup
 * effects check for updates, push the SSL preference to the network stack and recover downloads,
 * and the battery and update dialogs sit above everything.
 */
package com.ixsanex.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixsanex.app.data.backup.AuthBackupManager
import com.ixsanex.app.data.db.AppDatabase
import com.ixsanex.app.data.db.BaiduAccountEntity
import com.ixsanex.app.data.db.C139AccountEntity
import com.ixsanex.app.data.db.Pan123AccountEntity
import com.ixsanex.app.data.db.QuarkAccountEntity
import com.ixsanex.app.data.db.UCAccountEntity
import com.ixsanex.app.data.db.XunleiAccountEntity
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.BaiduApi
import com.ixsanex.app.data.network.C139Api
import com.ixsanex.app.data.network.HttpClients
import com.ixsanex.app.data.network.Pan123Api
import com.ixsanex.app.data.network.QuarkApi
import com.ixsanex.app.data.network.UCApi
import com.ixsanex.app.data.network.XunleiApi
import com.ixsanex.app.data.prefs.SettingsRepository
import com.ixsanex.app.data.repository.BaiduAccountRepository
import com.ixsanex.app.data.repository.BaiduResolveRepository
import com.ixsanex.app.data.repository.C139AccountRepository
import com.ixsanex.app.data.repository.C139ResolveRepository
import com.ixsanex.app.data.repository.Pan123AccountRepository
import com.ixsanex.app.data.repository.Pan123ResolveRepository
import com.ixsanex.app.data.repository.QuarkAccountRepository
import com.ixsanex.app.data.repository.QuarkResolveRepository
import com.ixsanex.app.data.repository.UCAccountRepository
import com.ixsanex.app.data.repository.UCResolveRepository
import com.ixsanex.app.data.repository.XunleiAccountRepository
import com.ixsanex.app.data.repository.XunleiResolveRepository
import com.ixsanex.app.data.update.UpdateChecker
import com.ixsanex.app.ui.login.BaiduLoginScreen
import com.ixsanex.app.ui.login.C139LoginScreen
import com.ixsanex.app.ui.login.Pan123LoginScreen
import com.ixsanex.app.ui.login.QuarkLoginScreen
import com.ixsanex.app.ui.login.UCLoginScreen
import com.ixsanex.app.ui.login.XunleiLoginScreen
import com.ixsanex.app.ui.login.XunleiVerifyWebViewScreen
import com.ixsanex.app.ui.navigation.MainTab
import com.ixsanex.app.ui.screens.AboutScreen
import com.ixsanex.app.ui.screens.CloudDiskScreen
import com.ixsanex.app.ui.screens.DownloadScreen
import com.ixsanex.app.ui.screens.DrivesScreen
import com.ixsanex.app.ui.screens.OnboardingScreen
import com.ixsanex.app.ui.screens.ResolveScreen
import com.ixsanex.app.ui.screens.SettingsScreen
import com.ixsanex.app.ui.screens.SupportScreen
import com.ixsanex.app.ui.screens.ThemeScreen
import com.ixsanex.app.ui.screens.UpdateDialog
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
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen() {
    // 用 rememberSaveable 让这些“页面开关”在屏幕旋转 / 进程被回收后仍然能恢复。
    var currentTab by rememberSaveable { mutableStateOf(MainTab.Resolve) }
    // When one of these login flags is true, MainScreen returns early with that login screen in
    // place of the tabs. The checks run in the order of the if blocks below, so if two flags were
    // true the earlier block wins: quark, uc, xunlei login, xunlei verify, baidu, c139, then
    // pan123.
    var showQuarkLogin by rememberSaveable { mutableStateOf(false) }
    var showUcLogin by rememberSaveable { mutableStateOf(false) }
    var showXunleiLogin by rememberSaveable { mutableStateOf(false) }
    // 验证码验证走 WebView 页。URL / deviceId 持久化,
    // 进程被杀回来能继续验证流程。
    var showXunleiVerify by rememberSaveable { mutableStateOf(false) }
    // The Xunlei login screen's verification callback fills these two values just before it turns
    // showXunleiVerify on. Only the verify screen reads them.
    var xunleiVerifyUrl by rememberSaveable { mutableStateOf("") }
    var xunleiVerifyDeviceId by rememberSaveable { mutableStateOf("") }
    var showBaiduLogin by rememberSaveable { mutableStateOf(false) }
    var showC139Login by rememberSaveable { mutableStateOf(false) }
    var showPan123Login by rememberSaveable { mutableStateOf(false) }
    // showSettingsPanel opens AboutScreen, not SettingsScreen. The three overlay flags are
    // independent of each other, so more than one overlay can be visible at once.
    var showSettingsPanel by rememberSaveable { mutableStateOf(false) }
    var showSupport by rememberSaveable { mutableStateOf(false) }
    var showTheme by rememberSaveable { mutableStateOf(false) }

    // The holder is declared before any early return, so it stays in composition while onboarding
    // or a login screen is shown. A tab's saved state therefore survives a trip through a login
    // screen.
    val saveableStateHolder = rememberSaveableStateHolder()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val config = LocalConfiguration.current
    // This value is read from LocalConfiguration, so a rotation recomposes MainScreen and switches
    // between the rail layout and the Scaffold layout below.
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

    // 首次启动引导
    var showOnboarding by remember {
        // This flag uses remember, not rememberSaveable, and starts as false. Until the effect
        // below has read the preference, the normal UI is composed.
        mutableStateOf(false)
    }
    LaunchedEffect(Unit) {
        // The same ixsanex_prefs file also holds ignored_version and battery_guide_shown. The
        // onboarding_shown key is written true when onboarding finishes and false from AboutScreen
        // when the user asks to see it again.
        val prefs = context.getSharedPreferences("ixsanex_prefs", Context.MODE_PRIVATE)
        // A missing key reads as false, so a fresh install gets onboarding.
        showOnboarding = !prefs.getBoolean("onboarding_shown", false)
    }

    // 启动时静默检查新版本
    var showUpdateDialog by remember { mutableStateOf(false) }
    // pendingRelease stays set after the dialog closes. Only showUpdateDialog decides whether
    // UpdateDialog is composed.
    var pendingRelease by remember { mutableStateOf<UpdateChecker.Release?>(null) }
    LaunchedEffect(Unit) {
        // A null release ends the check quietly: no dialog, and no retry within this effect.
        val release = UpdateChecker.fetchLatestRelease() ?: return@LaunchedEffect
        val current = UpdateChecker.currentVersion(context)
        val prefs = context.getSharedPreferences("ixsanex_prefs", Context.MODE_PRIVATE)
        val ignored = prefs.getString("ignored_version", "")
        // The dialog appears only when compareVersions ranks the release tag above the installed
        // version and the tag differs from the one stored by the ignore callback. Example: if that
        // exact tag is stored as ignored, the release is skipped, but a later tag is offered
        // again.
        if (UpdateChecker.compareVersions(release.tagName, current) > 0 &&
            release.tagName != ignored
        ) {
            pendingRelease = release
            showUpdateDialog = true
        }
    }

    // These clients and the database handle are remembered, so recompositions reuse one instance
    // of each. The repositories, providers and ViewModel factories below all share them.
    val quarkApi = remember { QuarkApi() }
    val ucApi = remember { UCApi() }
    val xunleiApi = remember { XunleiApi() }
    val baiduApi = remember { BaiduApi() }
    val c139Api = remember { C139Api() }
    val pan123Api = remember { Pan123Api() }
    val database = remember { AppDatabase.get(context) }
    val settingsRepository = remember { SettingsRepository(context) }

    // 启动时把"忽略 SSL"偏好同步到网络栈
    LaunchedEffect(Unit) {
        // This runs once when MainScreen enters composition. The download manager does not rely on
        // it; it reads ignoreSslCert through its own lambda.
        HttpClients.setIgnoreSsl(settingsRepository.ignoreSslCert)
    }

    val quarkRepository = remember {
        QuarkAccountRepository(database.quarkAccountDao(), quarkApi)
    }
    val ucRepository = remember {
        UCAccountRepository(database.ucAccountDao(), ucApi)
    }
    val xunleiRepository = remember {
        XunleiAccountRepository(database.xunleiAccountDao(), xunleiApi)
    }
    val baiduRepository = remember {
        BaiduAccountRepository(database.baiduAccountDao(), baiduApi)
    }
    // Unlike the other account repositories, this one is built from its DAO alone, with no API
    // client.
    val c139Repository = remember { C139AccountRepository(database.c139AccountDao()) }
    val pan123Repository = remember {
        Pan123AccountRepository(database.pan123AccountDao(), pan123Api)
    }

    // The manager receives the DAOs of all six account tables, and only SettingsScreen is handed
    // this manager.
    val authBackupManager = remember {
        AuthBackupManager(
            database.quarkAccountDao(),
            database.ucAccountDao(),
            database.xunleiAccountDao(),
            database.baiduAccountDao(),
            database.c139AccountDao(),
            database.pan123AccountDao()
        )
    }

    // 统一的下载管理器:各家云盘共用,下载设置实时从 SettingsRepository 读取。
    val downloadManager = remember {
        // Every setting after the context and the DAO is passed as a function, the first one as a
        // property reference. The manager therefore sees a changed setting on its next read
        // without being rebuilt.
        TurboDownloadManager(
            context,
            database.downloadTaskDao(),
            settingsRepository::downloadThreads,
            { settingsRepository.downloadDirUri },
            { settingsRepository.maxConcurrentDownloads },
            { settingsRepository.downloadSpeedLimit },
            { settingsRepository.downloadRetryCount },
            { settingsRepository.keepDownloadWhenLocked },
            { settingsRepository.notificationShowSpeed },
            { settingsRepository.ignoreSslCert },
            { settingsRepository.dohUrl },
            { settingsRepository.warmUpConnections },
            { settingsRepository.slowStart }
        )
    }

    // 存储权限申请:交给下载管理器在需要时调用
    var pendingStoragePermission by remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    // The launcher callback completes whichever deferred is pending at that moment with the user's
    // answer, then clears it. This lets the next request start a fresh system dialog.
    val storagePermissionRequester = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        pendingStoragePermission?.complete(granted)
        pendingStoragePermission = null
    }
    // The provider is rebuilt only when the context or the launcher changes. Callers get true at
    // once on Android Q and later, or when the permission is already held. Otherwise all callers
    // share one pending deferred: two downloads that ask together produce one system dialog, and
    // both resume with its answer.
    val storagePermissionProvider = remember(context, storagePermissionRequester) {
        val provider: suspend () -> Boolean = provider@{
            // Android 10+ 无需该权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) return@provider true

            // 已有申请在等结果时，一起等它
            pendingStoragePermission?.let { return@provider it.await() }
            // 用 CompletableDeferred 接收权限回调,挂起当前协程等待结果
            val deferred = CompletableDeferred<Boolean>()
            // The deferred is stored before the launch, so the result callback, and any caller
            // that arrives meanwhile, finds this one.
            pendingStoragePermission = deferred
            // 必须在主线程调起 launcher
            withContext(Dispatchers.Main) {
                storagePermissionRequester.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            // This suspends until the launcher callback completes the deferred; no other line
            // completes it.
            deferred.await()
        }
        provider
    }
    // This call runs in composition, so each recomposition hands the manager the same remembered
    // provider again.
    downloadManager.setStoragePermissionProvider(storagePermissionProvider)

    // 启动时恢复被中断的任务(进程被系统杀掉后的兜底)。
    LaunchedEffect(Unit) { downloadManager.recoverInterruptedTasks() }

    // 各云盘的 AccountViewModel
    val quarkAccountViewModel: QuarkAccountViewModel =
        viewModel(factory = QuarkAccountViewModel.Factory(quarkRepository))
    // viewModel returns the existing instance from the ViewModelStore when there is one and uses
    // the factory only to create the first. An existing ViewModel therefore keeps the repository
    // it was first built with.
    val ucAccountViewModel: UCAccountViewModel =
        viewModel(factory = UCAccountViewModel.Factory(ucRepository))
    val xunleiAccountViewModel: XunleiAccountViewModel =
        viewModel(factory = XunleiAccountViewModel.Factory(xunleiRepository))
    val baiduAccountViewModel: BaiduAccountViewModel =
        viewModel(factory = BaiduAccountViewModel.Factory(baiduRepository))
    val c139AccountViewModel: C139AccountViewModel =
        viewModel(factory = C139AccountViewModel.Factory(c139Repository))
    val pan123AccountViewModel: Pan123AccountViewModel =
        viewModel(factory = Pan123AccountViewModel.Factory(pan123Repository))

    // 各云盘的 CloudViewModel
    val quarkCookieProvider = remember {
        // The explicit suspend function type makes this a suspend lambda, so it can call the
        // repository. The browsing ViewModel gets a cookie from getFreshCookie on each call rather
        // than reading the stored cookie.
        val provider: suspend () -> String? = { quarkRepository.getFreshCookie() }
        provider
    }
    val quarkCloudViewModel: QuarkCloudViewModel =
        viewModel(factory = QuarkCloudViewModel.Factory(quarkApi, quarkCookieProvider, downloadManager))

    val ucCookieProvider = remember {
        val provider: suspend () -> String? = { ucRepository.getFreshCookie() }
        provider
    }
    val ucCloudViewModel: UCCoudViewModel =
        viewModel(factory = UCCoudViewModel.Factory(ucApi, ucCookieProvider, downloadManager))

    // 迅雷 token 过期时用 refreshToken 换新,并写回数据库
    val xunleiRefreshProvider = remember(xunleiRepository, xunleiApi) {
        // The provider returns null without a network call when no account is stored or its
        // refresh token is blank. Otherwise the new pair from refreshToken is written back through
        // updateTokens before it is returned, so later reads of the account see the new tokens. A
        // null result writes nothing.
        val provider: suspend (String) -> Pair<String, String>? = { deviceId ->
            val account = xunleiRepository.getAccount()
            if (account == null || account.refreshToken.isBlank()) null
            else {
                // The device id here is the one supplied by the caller, not the one stored with
                // the account.
                val result = xunleiApi.refreshToken(account.refreshToken, deviceId)
                if (result != null) xunleiRepository.updateTokens(result.first, result.second)
                result
            }
        }
        provider
    }
    // This is set during composition on every pass, always with the same remembered provider,
    // because its keys, the repository and the API, are themselves remembered.
    xunleiApi.setRefreshTokenProvider(xunleiRefreshProvider)

    val xunleiAccessTokenProvider = remember {
        // Each of these three providers reads the account again on every call, so tokens written
        // by a refresh are picked up by the next request.
        val provider: suspend () -> String? = { xunleiRepository.getAccount()?.accessToken }
        provider
    }
    val xunleiDeviceIdProvider = remember {
        val provider: suspend () -> String? = { xunleiRepository.getAccount()?.deviceId }
        provider
    }
    val xunleiCaptchaTokenProvider = remember {
        val provider: suspend () -> String? = { xunleiRepository.getAccount()?.captchaToken }
        provider
    }
    val xunleiCloudViewModel: XunleiCloudViewModel = viewModel(
        factory = XunleiCloudViewModel.Factory(
            xunleiApi,
            xunleiAccessTokenProvider,
            xunleiDeviceIdProvider,
            xunleiCaptchaTokenProvider,
            downloadManager
        )
    )

    val baiduCookieProvider = remember {
        val provider: suspend () -> String? = { baiduRepository.getAccount()?.cookie }
        provider
    }
    val baiduCloudViewModel: BaiduCloudViewModel = viewModel(
        factory = BaiduCloudViewModel.Factory(baiduApi, baiduCookieProvider, downloadManager)
    )

    val c139CookieProvider = remember {
        val provider: suspend () -> String? = { c139Repository.getAccount()?.cookie }
        provider
    }
    val c139CloudViewModel: C139CloudViewModel = viewModel(
        factory = C139CloudViewModel.Factory(c139Api, c139CookieProvider, downloadManager)
    )

    val pan123TokenProvider = remember {
        val provider: suspend () -> String? = { pan123Repository.getAccount()?.accessToken }
        provider
    }
    val pan123CloudViewModel: Pan123CloudViewModel = viewModel(
        factory = Pan123CloudViewModel.Factory(pan123Api, pan123TokenProvider, downloadManager)
    )

    // 网盘总览(统计)VM:各 repository 的 cookie / token 供应。
    val driveQuarkCookie = remember {
        // The overview reads the stored cookie directly, whereas quarkCookieProvider above calls
        // getFreshCookie.
        val provider: suspend () -> String? = { quarkRepository.getAccount()?.cookie }
        provider
    }
    val driveUcCookie = remember {
        val provider: suspend () -> String? = { ucRepository.getAccount()?.cookie }
        provider
    }
    val driveXunleiAccessToken = remember {
        val provider: suspend () -> String? = { xunleiRepository.getAccount()?.accessToken }
        provider
    }
    val driveXunleiDeviceId = remember {
        val provider: suspend () -> String? = { xunleiRepository.getAccount()?.deviceId }
        provider
    }
    val driveXunleiCaptchaToken = remember {
        val provider: suspend () -> String? = { xunleiRepository.getAccount()?.captchaToken }
        provider
    }
    val driveBaiduCookie = remember {
        val provider: suspend () -> String? = { baiduRepository.getAccount()?.cookie }
        provider
    }
    val driveC139Cookie = remember {
        val provider: suspend () -> String? = { c139Repository.getAccount()?.cookie }
        provider
    }
    val drivePan123AccessToken = remember {
        val provider: suspend () -> String? = { pan123Repository.getAccount()?.accessToken }
        provider
    }
    // The factory gets the same API clients as the browsing ViewModels, each followed by its own
    // credential readers, in the order the factory declares.
    val driveQuotaViewModel: DriveQuotaViewModel = viewModel(
        factory = DriveQuotaViewModel.Factory(
            quarkApi,
            driveQuarkCookie,
            ucApi,
            driveUcCookie,
            xunleiApi,
            driveXunleiAccessToken,
            driveXunleiDeviceId,
            driveXunleiCaptchaToken,
            baiduApi,
            driveBaiduCookie,
            c139Api,
            driveC139Cookie,
            pan123Api,
            drivePan123AccessToken
        )
    )

    val xunleiResolveRepository = remember {
        XunleiResolveRepository(
            xunleiApi,
            { xunleiRepository.getAccount()?.accessToken },
            { xunleiRepository.getAccount()?.deviceId },
            { xunleiRepository.getAccount()?.captchaToken },
            {
                // This follows the same refresh rule as xunleiRefreshProvider, but the device id
                // comes from the stored account instead of a caller argument.
                val account = xunleiRepository.getAccount()
                if (account == null || account.refreshToken.isBlank()) null
                else {
                    val result = xunleiApi.refreshToken(account.refreshToken, account.deviceId)
                    if (result != null) xunleiRepository.updateTokens(result.first, result.second)
                    result
                }
            }
        )
    }
    val baiduResolveRepository = remember { BaiduResolveRepository(baiduApi) }
    val c139ResolveRepository = remember { C139ResolveRepository(c139Api) }
    val pan123ResolveRepository = remember {
        // The token lambda is the trailing constructor argument and reads the account again on
        // each call.
        Pan123ResolveRepository(pan123Api) { pan123Repository.getAccount()?.accessToken }
    }

    // The resolve repositories written inline in this call are constructed each time this line
    // runs. The factory only uses them if the ViewModel does not exist yet.
    val resolveViewModel: ResolveViewModel =
        viewModel(
            factory = ResolveViewModel.Factory(
                quarkRepository,
                QuarkResolveRepository(quarkApi),
                ucRepository,
                UCResolveRepository(ucApi),
                xunleiRepository,
                xunleiResolveRepository,
                baiduRepository,
                baiduResolveRepository,
                c139Repository,
                c139ResolveRepository,
                pan123Repository,
                pan123ResolveRepository,
                downloadManager
            )
        )

    // DownloadViewModel, ResolveViewModel and every CloudViewModel receive the same
    // downloadManager instance built above.
    val downloadViewModel: DownloadViewModel =
        viewModel(factory = DownloadViewModel.Factory(downloadManager))

    // 观察各平台账号状态
    val quarkAccountState by quarkAccountViewModel.quarkAccount.collectAsState()
    // collectAsState makes MainScreen recompose whenever a stored account changes. These six
    // values are passed only to DrivesScreen.
    val ucAccountState by ucAccountViewModel.ucAccount.collectAsState()
    val xunleiAccountState by xunleiAccountViewModel.xunleiAccount.collectAsState()
    val baiduAccountState by baiduAccountViewModel.baiduAccount.collectAsState()
    val c139AccountState by c139AccountViewModel.c139Account.collectAsState()
    val pan123AccountState by pan123AccountViewModel.pan123Account.collectAsState()

    // 电池白名单引导:首次出现下载任务时弹一次窗口,提示加白以保证后台续传。
    // 已显示过就不再打扰。
    var batteryGuideShown by remember { mutableStateOf(false) }
    // batteryGuideShown is plain remember state, so it limits the check to once while MainScreen
    // stays in composition. The persisted battery_guide_shown key limits the dialog itself to once
    // for as long as that preference is kept.
    var showBatteryGuide by remember { mutableStateOf(false) }

    // 当 resolveViewModel 发出开始下载通知时，自动切成下载列表
    LaunchedEffect(resolveViewModel.downloadStarted) {
        // The effect restarts whenever downloadStarted changes. Example: when the flag goes from
        // false to true, this switches to the Download tab and consumes the flag. If
        // consumeDownloadStarted resets the flag, the restart that follows finds it false and does
        // nothing, which leaves it ready for the next true.
        if (resolveViewModel.downloadStarted) {
            currentTab = MainTab.Download
            resolveViewModel.consumeDownloadStarted()
        }
    }

    LaunchedEffect(Unit) {
        // Every emission of the task list is checked until the first non-empty one. After that,
        // batteryGuideShown stays true and later emissions return at once, even when the dialog
        // was not shown because keepDownloadWhenLocked was off.
        downloadViewModel.tasks.collect { tasks ->
            if (batteryGuideShown || tasks.isEmpty()) return@collect
            batteryGuideShown = true
            val prefs = context.getSharedPreferences("ixsanex_prefs", Context.MODE_PRIVATE)
            if (settingsRepository.keepDownloadWhenLocked &&
                !prefs.getBoolean("battery_guide_shown", false)
            ) {
                // The flag is saved before the dialog is shown, so closing the dialog with either
                // button still counts as shown.
                prefs.edit().putBoolean("battery_guide_shown", true).apply()
                showBatteryGuide = true
            }
        }
    }

    // Returning here skips everything below, so the tabs, the overlays, the battery guide and the
    // update dialog are not composed while onboarding is up. Their state variables above keep
    // their values until it closes.
    if (showOnboarding) {
        // Onboarding is marked as seen before it is hidden, so the next launch goes straight to
        // the tabs.
        OnboardingScreen({
            val prefs = context.getSharedPreferences("ixsanex_prefs", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("onboarding_shown", true).apply()
            showOnboarding = false
        })
        return
    }

    // Both callbacks only clear the flag. However the login screen exits, the next composition
    // falls through to the following checks and then to the tabs.
    if (showQuarkLogin) {
        QuarkLoginScreen(
            quarkAccountViewModel,
            { showQuarkLogin = false },
            { showQuarkLogin = false }
        )
        return
    }

    if (showUcLogin) {
        UCLoginScreen(
            ucAccountViewModel,
            { showUcLogin = false },
            { showUcLogin = false }
        )
        return
    }

    if (showXunleiLogin) {
        // The fourth callback hands over the verification URL and device id. The login flag and
        // the verify flag switch in the same callback, so the verify block below takes over on the
        // next composition.
        XunleiLoginScreen(
            xunleiAccountViewModel,
            { showXunleiLogin = false },
            { showXunleiLogin = false },
            { url, deviceId ->
                xunleiVerifyUrl = url
                xunleiVerifyDeviceId = deviceId
                showXunleiLogin = false
                showXunleiVerify = true
            }
        )
        return
    }

    // Both exits return to the login screen rather than the tabs, so the login can be retried.
    // Only a successful result first passes the captcha token to the account ViewModel.
    if (showXunleiVerify) {
        XunleiVerifyWebViewScreen(
            xunleiVerifyUrl,
            xunleiVerifyDeviceId,
            { success, captchaToken ->
                // WebView 验证完成后保存 captcha token,回到登录页重新登录。
                showXunleiVerify = false
                if (success) xunleiAccountViewModel.onCaptchaVerified(captchaToken)
                showXunleiLogin = true
            },
            {
                showXunleiVerify = false
                showXunleiLogin = true
            }
        )
        return
    }

    if (showBaiduLogin) {
        BaiduLoginScreen(
            baiduAccountViewModel,
            { showBaiduLogin = false },
            { showBaiduLogin = false }
        )
        return
    }

    if (showC139Login) {
        C139LoginScreen(
            c139AccountViewModel,
            { showC139Login = false },
            { showC139Login = false }
        )
        return
    }

    if (showPan123Login) {
        Pan123LoginScreen(
            pan123AccountViewModel,
            { showPan123Login = false },
            { showPan123Login = false }
        )
        return
    }

    // Everything from here on is composed only when none of the early returns above fired.
    val topAppBarState = rememberTopAppBarState()
    // One scroll behavior is passed to the top bar and to every tab. The large bar's collapsed
    // height is therefore shared state and carries over when the user switches tabs.
    val topAppBarScrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior(topAppBarState)
    // The same host state is placed in both layouts below, so the snackbar position follows the
    // orientation.
    val snackbarHostState = rememberGlobalSnackbarHostState()

    Box(modifier = Modifier.fillMaxSize()) {
        // The bar is built once as a slot, so the landscape column and the portrait Scaffold show
        // the same bar, titled by currentTab.title.
        val topBarContent: @Composable () -> Unit = {
            LargeTopAppBar(
                title = { Text(currentTab.title) },
                colors = TopAppBarDefaults.largeTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    scrolledContainerColor = MaterialTheme.colorScheme.surface
                ),
                scrollBehavior = topAppBarScrollBehavior
            )
        }

        // 常规 tab 渲染(切换时保留各 tab 的可保存状态)
        val tabContent: @Composable () -> Unit = {
            saveableStateHolder.SaveableStateProvider(key = currentTab) {
                // Every branch gets the same scroll behavior. The CloudDisk login callbacks only
                // set flags; the login screen then replaces the whole UI through the early returns
                // above.
                when (currentTab) {
                    MainTab.Download -> DownloadScreen(
                        viewModel = downloadViewModel,
                        scrollBehavior = topAppBarScrollBehavior
                    )
                    MainTab.Drives -> DrivesScreen(
                        driveQuotaViewModel = driveQuotaViewModel,
                        quarkAccount = quarkAccountState,
                        ucAccount = ucAccountState,
                        xunleiAccount = xunleiAccountState,
                        baiduAccount = baiduAccountState,
                        c139Account = c139AccountState,
                        pan123Account = pan123AccountState,
                        scrollBehavior = topAppBarScrollBehavior
                    )
                    MainTab.Resolve -> ResolveScreen(
                        viewModel = resolveViewModel,
                        scrollBehavior = topAppBarScrollBehavior
                    )
                    MainTab.CloudDisk -> CloudDiskScreen(
                        quarkAccountViewModel = quarkAccountViewModel,
                        ucAccountViewModel = ucAccountViewModel,
                        xunleiAccountViewModel = xunleiAccountViewModel,
                        baiduAccountViewModel = baiduAccountViewModel,
                        c139AccountViewModel = c139AccountViewModel,
                        pan123AccountViewModel = pan123AccountViewModel,
                        quarkCloudViewModel = quarkCloudViewModel,
                        ucCloudViewModel = ucCloudViewModel,
                        xunleiCloudViewModel = xunleiCloudViewModel,
                        baiduCloudViewModel = baiduCloudViewModel,
                        c139CloudViewModel = c139CloudViewModel,
                        pan123CloudViewModel = pan123CloudViewModel,
                        onQuarkLoginRequired = { showQuarkLogin = true },
                        onUcLoginRequired = { showUcLogin = true },
                        onXunleiLoginRequired = { showXunleiLogin = true },
                        onBaiduLoginRequired = { showBaiduLogin = true },
                        onC139LoginRequired = { showC139Login = true },
                        onPan123LoginRequired = { showPan123Login = true },
                        scrollBehavior = topAppBarScrollBehavior
                    )
                    // The navigation callbacks from Settings open overlays rather than tabs.
                    // onNavigateToAbout sets showSettingsPanel, which shows AboutScreen.
                    MainTab.Settings -> SettingsScreen(
                        settings = settingsRepository,
                        authBackupManager = authBackupManager,
                        downloadManager = downloadManager,
                        scope = scope,
                        onNavigateToTheme = { showTheme = true },
                        onNavigateToAbout = { showSettingsPanel = true },
                        onNavigateToSupport = { showSupport = true },
                        scrollBehavior = topAppBarScrollBehavior
                    )
                }
            }
        }

        // Landscape has no Scaffold. The top bar and the content are stacked by hand in a Column
        // beside the rail, and the snackbar host is aligned to the bottom of the outer Box.
        if (isLandscape) {
            // 横屏:侧边导航 + 内容区
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
            ) {
                Row(modifier = Modifier.fillMaxSize()) {
                    MainNavigationRail(currentTab) { currentTab = it }

                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                    ) {
                        topBarContent()
                        // weight(1f) gives the content whatever height the top bar leaves.
                        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                            tabContent()
                        }
                    }
                }
                SnackbarHost(
                    snackbarHostState,
                    Modifier.align(Alignment.BottomCenter)
                )
            }
        } else {
            // 竖屏:底部导航栏
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = { topBarContent() },
                bottomBar = { MainBottomBar(currentTab) { currentTab = it } },
                snackbarHost = { SnackbarHost(snackbarHostState) }
            ) { innerPadding ->
                Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                    // The innerPadding from the Scaffold keeps the content clear of the top and
                    // bottom bars.
                    tabContent()
                }
            }
        }

        // 二级页面:淡入 + 轻微放大进入,淡出 + 轻微缩小退出,盖在常规 tab 之上。
        AnimatedVisibility(
            visible = showSettingsPanel,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.96f),
            exit = fadeOut(tween(160)) + scaleOut(tween(160), targetScale = 0.96f)
        ) {
            // onShowOnboarding resets onboarding_shown, hides this overlay and raises
            // showOnboarding. The next composition then returns early into onboarding. These
            // overlays come after the tab layout in the outer Box, so they draw on top of it.
            AboutScreen(
                onBack = { showSettingsPanel = false },
                onShowOnboarding = {
                    context.getSharedPreferences("ixsanex_prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("onboarding_shown", false).apply()
                    showSettingsPanel = false
                    showOnboarding = true
                }
            )
        }

        // This overlay is declared after the About overlay, so if both are visible it draws above
        // it.
        AnimatedVisibility(
            visible = showSupport,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.96f),
            exit = fadeOut(tween(160)) + scaleOut(tween(160), targetScale = 0.96f)
        ) {
            SupportScreen({ showSupport = false })
        }

        AnimatedVisibility(
            visible = showTheme,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.96f),
            exit = fadeOut(tween(160)) + scaleOut(tween(160), targetScale = 0.96f)
        ) {
            // ThemeScreen is declared last of the three overlays, so it draws above the other two
            // when several are visible.
            ThemeScreen({ showTheme = false })
        }
    }

    // The dialog is composed outside the Box, after the tab layout, and is shown in its own dialog
    // window above the screen.
    if (showBatteryGuide) {
        AlertDialog(
            onDismissRequest = { showBatteryGuide = false },
            confirmButton = {
                TextButton(onClick = {
                    showBatteryGuide = false
                    runCatching {
                        // runCatching swallows the failure if no activity handles this settings
                        // action. The dialog has already been closed either way.
                        context.startActivity(
                            Intent(
                                "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                                Uri.parse("package:" + context.packageName)
                            )
                        )
                    }
                }) {
                    Text("去设置")
                }
            },
            dismissButton = {
                TextButton(onClick = { showBatteryGuide = false }) {
                    Text("以后再说")
                }
            },
            title = { Text("后台下载提示") },
            text = { Text("为保证后台下载不被系统中断，建议允许本应用忽略电池优化。") }
        )
    }

    // pendingRelease is copied into a local val so the compiler can smart-cast it to non-null; a
    // delegated var cannot be smart-cast.
    val release = pendingRelease
    if (release != null) {
        if (showUpdateDialog) {
            UpdateDialog(
                UpdateChecker.currentVersion(context),
                release,
                {
                    // This callback enqueues the update on the composition scope and jumps to the
                    // Download tab. onDownloadInBackground below does the same without switching
                    // tabs.
                    showUpdateDialog = false
                    scope.launch { downloadManager.enqueueUpdate(release) }
                    currentTab = MainTab.Download
                },
                { showUpdateDialog = false },
                {
                    // Storing the tag makes the startup check skip exactly this release on later
                    // launches. The dismiss callback above only hides the dialog for this run.
                    context.getSharedPreferences("ixsanex_prefs", Context.MODE_PRIVATE).edit()
                        .putString("ignored_version", release.tagName).apply()
                    showUpdateDialog = false
                },
                onDownloadInBackground = {
                    showUpdateDialog = false
                    scope.launch { downloadManager.enqueueUpdate(release) }
                }
            )
        }
    }
}

/**
 * These read and write helpers only get or set value on the holder they are given; none of them
 * composes anything.
 */
fun readTab(state: MutableState<MainTab>): MainTab = state.value

fun writeTab(state: MutableState<MainTab>, tab: MainTab) {
    state.value = tab
}

private fun readShowQuarkLogin(state: MutableState<Boolean>): Boolean = state.value

fun writeShowQuarkLogin(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowUcLogin(state: MutableState<Boolean>): Boolean = state.value

fun writeShowUcLogin(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowXunleiLogin(state: MutableState<Boolean>): Boolean = state.value

fun writeShowXunleiLogin(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowXunleiVerify(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowXunleiVerify(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readXunleiVerifyUrl(state: MutableState<String>): String = state.value

private fun writeXunleiVerifyUrl(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readXunleiVerifyDeviceId(state: MutableState<String>): String = state.value

private fun writeXunleiVerifyDeviceId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readShowBaiduLogin(state: MutableState<Boolean>): Boolean = state.value

fun writeShowBaiduLogin(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowC139Login(state: MutableState<Boolean>): Boolean = state.value

fun writeShowC139Login(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowPan123Login(state: MutableState<Boolean>): Boolean = state.value

fun writeShowPan123Login(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowSettingsPanel(state: MutableState<Boolean>): Boolean = state.value

fun writeShowSettingsPanel(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowSupport(state: MutableState<Boolean>): Boolean = state.value

fun writeShowSupport(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowTheme(state: MutableState<Boolean>): Boolean = state.value

fun writeShowTheme(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowOnboarding(state: MutableState<Boolean>): Boolean = state.value

fun writeShowOnboarding(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowUpdateDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowUpdateDialog(state: MutableState<Boolean>, value: Boolean) {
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

private fun readBatteryGuideShown(state: MutableState<Boolean>): Boolean = state.value

fun writeBatteryGuideShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readShowBatteryGuide(state: MutableState<Boolean>): Boolean = state.value

fun writeShowBatteryGuide(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * 底部导航栏
 */
@Composable
private fun MainBottomBar(
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
) {
    // The items follow the declaration order of MainTab.entries. Each click lambda is remembered
    // per tab and callback, so it is rebuilt only when onTabSelected or the tab changes.
    NavigationBar {
        MainTab.entries.forEach { tab ->
            val selected = currentTab == tab
            // remember 键含 onTabSelected 与 tab
            val onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } }
            NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = { MainBottomBarIcon(currentTab, tab) },
                label = { MainBottomBarLabel(tab) },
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
            // The rail caches its click lambdas the same way as the bottom bar. Because
            // alwaysShowLabel is tied to selection, only the selected rail item keeps its label.
            val onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } }
            NavigationRailItem(
                selected = selected,
                onClick = onClick,
                icon = { MainNavigationRailIcon(currentTab, tab) },
                label = { MainNavigationRailLabel(tab) },
                alwaysShowLabel = selected,
            )
        }
    }
}

/**
 * Each of these helpers returns the state's current value, null included. Reading it inside
 * composition subscribes the caller to changes.
 */
fun quarkAccountOf(state: State<QuarkAccountEntity?>): QuarkAccountEntity? = state.value

fun ucAccountOf(state: State<UCAccountEntity?>): UCAccountEntity? = state.value

fun xunleiAccountOf(state: State<XunleiAccountEntity?>): XunleiAccountEntity? = state.value

fun baiduAccountOf(state: State<BaiduAccountEntity?>): BaiduAccountEntity? = state.value

fun c139AccountOf(state: State<C139AccountEntity?>): C139AccountEntity? = state.value

fun pan123AccountOf(state: State<Pan123AccountEntity?>): Pan123AccountEntity? = state.value

@Composable
private fun MainBottomBarIcon(currentTab: MainTab, tab: MainTab) {
    // The icon has no content description; the text label of the same item carries the tab name.
    Icon(tabIcon(tab, currentTab == tab), contentDescription = null)
}

@Composable
private fun MainBottomBarLabel(tab: MainTab) {
    Text(tab.title)
}

@Composable
private fun MainNavigationRailIcon(currentTab: MainTab, tab: MainTab) = MainBottomBarIcon(currentTab, tab)

@Composable
private fun MainNavigationRailLabel(tab: MainTab) = MainBottomBarLabel(tab)

/** The selected tab shows the filled icon, the others the outlined one. */
private fun tabIcon(tab: MainTab, selected: Boolean): ImageVector = when (tab) {
    // The when expression covers every MainTab entry with no else branch. A new tab therefore
    // fails to compile until it gets an icon pair here.
    MainTab.Resolve -> if (selected) Icons.Filled.Link else Icons.Outlined.Link
    MainTab.Download -> if (selected) Icons.Filled.Download else Icons.Outlined.Download
    MainTab.Drives -> if (selected) Icons.Filled.Storage else Icons.Outlined.Storage
    MainTab.CloudDisk -> if (selected) Icons.Filled.Cloud else Icons.Outlined.Cloud
    MainTab.Settings -> if (selected) Icons.Filled.Settings else Icons.Outlined.Settings
}
