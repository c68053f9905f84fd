/*
 * Runs a three-page first-launch pager (welcome, terms, storage permission) whose bottom bar steps
 * back and forth and, on the last page, calls onFinish. Storage access is held in two states.
 * storageGranted is seeded from the platform check and refreshed both by the permission launcher's
 * result and on every ON_RESUME. storageDenied is set only by the launcher's result. The
 * remembered OnboardingPagerPage receives both states and a callback that launches
 * requestStoragePermission in the screen's coroutine scope, so the permission page can read and
 * drive them. Each page lays out its content through OnboardingPageColumn.
 */
package com.ixsanex.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixsanex.app.R
import com.ixsanex.app.data.update.UpdateChecker
import com.ixsanex.app.ui.requestStoragePermission
import kotlinx.coroutines.launch

/**
 * The pager's page count; the last index, ONBOARDING_PAGES - 1, decides when the main button
 * finishes instead of advancing.
 */
private const val ONBOARDING_PAGES = 3

/**
 * 首次启动引导：欢迎、使用条款、存储权限三页。最后一页的「开始使用」调用 [onFinish]。
 */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pagerState = rememberPagerState { ONBOARDING_PAGES }
    // Seeded once on first composition; after that only the launcher callback and the resume
    // observer change it. On API 29 and up the check always yields true.
    val storageGranted = remember { mutableStateOf(storageGranted(context)) }
    // Starts false, so the refusal message stays hidden until a request has actually been refused.
    val storageDenied = remember { mutableStateOf(false) }
    // A grant sets granted and clears denied; a refusal does the reverse, e.g. granted=false gives
    // storageGranted=false and storageDenied=true.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        storageGranted.value = granted
        storageDenied.value = !granted
    }
    // 从系统设置回来时重新读取权限状态。
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a different owner re-runs the effect and registers a fresh
    // observer on its lifecycle.
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME re-reads the grant and storageDenied is left as is; PermissionPage tests
        // granted first, so a stale denied flag is not shown once access is granted.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) storageGranted.value = storageGranted(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect block must end in a DisposableEffectResult; this object gets the owner and
        // the observer registered just above.
        OnboardingLifecycleDisposable(lifecycleOwner, observer)
    }
    // Remembered per pagerState, so the callback and state holders it captures are those of the
    // composition that created it.
    val pagerPage = remember(pagerState) {
        OnboardingPagerPage(
            pagerState, context,
            { scope.launch { requestStoragePermission(launcher) } },
            storageGranted, storageDenied,
        )
    }
    val page = pagerState.currentPage
    // With three pages, page 2 makes last true, and the main button then calls onFinish directly
    // instead of launching a page change.
    val last = page == ONBOARDING_PAGES - 1
    Scaffold(
        bottomBar = {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The first page has no previous button; the spacer below still pushes the main
                // button to the end of the row.
                if (page > 0) {
                    // The page index is captured at composition and handed to the action, which
                    // runs inside a coroutine launched in the screen scope.
                    TextButton(onClick = { scope.launch { OnboardingPreviousPageAction(pagerState, page)() } }) {
                        Text("上一步")
                    }
                }
                Spacer(Modifier.weight(1f))
                Button(onClick = {
                    if (last) onFinish() else scope.launch { OnboardingNextPageAction(pagerState, page)() }
                }) {
                    // The button's content depends only on whether this is the last page.
                    with(OnboardingBottomBarButtonContent(last)) { Content() }
                }
            }
        },
    ) { padding ->
        HorizontalPager(pagerState, Modifier.fillMaxSize().padding(padding)) { index ->
            with(pagerPage) { Content(index) }
        }
    }
}

/** Android 10 起下载不需要存储权限。 */
private fun storageGranted(context: Context): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
        PackageManager.PERMISSION_GRANTED

@Composable
private fun OnboardingPageColumn(content: @Composable () -> Unit) {
    // Vertical scrolling lets long text on short screens scroll instead of being clipped inside
    // the full-size column.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) { content() }
}

@Composable
internal fun WelcomePage(context: Context) {
    OnboardingPageColumn {
        Image(
            painterResource(R.drawable.icon), contentDescription = null,
            modifier = Modifier.size(88.dp).clip(RoundedCornerShape(24.dp)),
        )
        Text("欢迎使用 ${context.getString(R.string.app_name)}", style = MaterialTheme.typography.headlineMedium)
        Text(
            "粘贴夸克、UC、迅雷、百度、139、123 云盘的分享链接即可解析下载；登录后还能管理自己的网盘文件，" +
                "多线程下载，断点续传。",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "版本 ${UpdateChecker.currentVersion(context)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun TermsPage() {
    OnboardingPageColumn {
        Text("使用条款", style = MaterialTheme.typography.headlineMedium)
        // Lines are numbered from one through i + 1, so index 0 is shown as 1.
        listOf(
            "本应用只是网盘客户端工具，不提供、不存储任何文件，所有内容均来自各网盘服务。",
            "你的网盘登录凭据经加密后只保存在本机，不会上传到任何第三方。",
            "请遵守法律法规和各网盘的服务条款，下载内容的版权责任由使用者自行承担。",
            "继续使用即表示你已阅读并同意以上条款。",
        ).forEachIndexed { i, line ->
            Text("${i + 1}. $line", style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
internal fun PermissionPage(granted: Boolean, denied: Boolean, onRequest: () -> Unit) {
    OnboardingPageColumn {
        Icon(
            if (granted) Icons.Outlined.CheckCircle else Icons.Outlined.FolderOpen, contentDescription = null,
            modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary,
        )
        Text("存储权限", style = MaterialTheme.typography.headlineMedium)
        Text(
            "下载的文件要写入手机存储。Android 10 以下需要授予存储权限，Android 10 起无需授权。",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // granted is tested first, so the request button and the refusal text appear only while
        // access is missing.
        when {
            granted -> Text("存储权限已就绪", color = MaterialTheme.colorScheme.primary)
            else -> {
                if (denied) {
                    Text("存储权限被拒绝，可稍后在系统设置中开启；开始下载时也会再次询问。", color = MaterialTheme.colorScheme.error)
                }
                Button(onClick = onRequest) { StorageGrantContent(needAllFiles = false) }
            }
        }
    }
}
