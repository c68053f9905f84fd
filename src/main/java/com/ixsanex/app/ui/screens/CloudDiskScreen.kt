/*
 * Shows the cloud-disk tab. It either lists six drives with their login status or gives the whole
 * tab to one drive's browser screen. A single saveable key, open, chooses between them: null shows
 * the list, and a drive key shows that drive's browser, which gets exit to come back. The account
 * view models supply the login flags through their flows. Each time a browser enters composition
 * its cloud view model is told to load the root. Tapping a drive that has no account calls that
 * drive's login callback and does not open it.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.viewmodel.BaiduAccountViewModel
import com.ixsanex.app.ui.viewmodel.BaiduCloudViewModel
import com.ixsanex.app.ui.viewmodel.BaiduCloudViewModelCollector
import com.ixsanex.app.ui.viewmodel.C139AccountViewModel
import com.ixsanex.app.ui.viewmodel.C139CloudViewModel
import com.ixsanex.app.ui.viewmodel.Pan123AccountViewModel
import com.ixsanex.app.ui.viewmodel.Pan123CloudViewModel
import com.ixsanex.app.ui.viewmodel.QuarkAccountViewModel
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel
import com.ixsanex.app.ui.viewmodel.UCAccountViewModel
import com.ixsanex.app.ui.viewmodel.UCCoudViewModel
import com.ixsanex.app.ui.viewmodel.XunleiAccountViewModel
import com.ixsanex.app.ui.viewmodel.XunleiCloudViewModel
import kotlinx.coroutines.flow.map

/** One drive in the list: its name, whether an account is stored, and what a tap does without one. */
private class DiskEntry(val key: String, val title: String, val loggedIn: Boolean, val onLoginRequired: () -> Unit)

/**
 * 云盘 tab: the six drives; a drive with an account opens its browser, one without asks for its login page.
 * A browser reloads its root each time it is opened, so an account added since shows at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudDiskScreen(
    quarkAccountViewModel: QuarkAccountViewModel,
    ucAccountViewModel: UCAccountViewModel,
    xunleiAccountViewModel: XunleiAccountViewModel,
    baiduAccountViewModel: BaiduAccountViewModel,
    c139AccountViewModel: C139AccountViewModel,
    pan123AccountViewModel: Pan123AccountViewModel,
    quarkCloudViewModel: QuarkCloudViewModel,
    ucCloudViewModel: UCCoudViewModel,
    xunleiCloudViewModel: XunleiCloudViewModel,
    baiduCloudViewModel: BaiduCloudViewModel,
    c139CloudViewModel: C139CloudViewModel,
    pan123CloudViewModel: Pan123CloudViewModel,
    onQuarkLoginRequired: () -> Unit,
    onUcLoginRequired: () -> Unit,
    onXunleiLoginRequired: () -> Unit,
    onBaiduLoginRequired: () -> Unit,
    onC139LoginRequired: () -> Unit,
    onPan123LoginRequired: () -> Unit,
    scrollBehavior: TopAppBarScrollBehavior,
) {
    /**
     * Survives configuration changes and saved-state restore. Its value is null or one of the keys
     * used in entries below, and those keys must match the branch labels of this when.
     */
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    /**
     * One lambda shared by all six browsers. Setting open to null recomposes into the list branch
     * and disposes the browser.
     */
    val exit = { open = null }
    when (open) {
        "quark" -> {
            // LaunchedEffect(Unit) starts each time this branch enters composition and is
            // cancelled when it leaves. Leaving the browser and reopening it therefore reloads the
            // root.
            LaunchedEffect(Unit) { quarkCloudViewModel.loadRoot() }
            CloudDriveScreen(quarkCloudViewModel, scrollBehavior, exit)
        }
        "uc" -> {
            LaunchedEffect(Unit) { ucCloudViewModel.loadRoot() }
            UCCoudScreen(ucCloudViewModel, scrollBehavior, exit)
        }
        "xunlei" -> {
            LaunchedEffect(Unit) { xunleiCloudViewModel.loadRoot() }
            XunleiCloudScreen(xunleiCloudViewModel, scrollBehavior, exit)
        }
        "baidu" -> {
            // Baidu differs from the others: there is no one-shot load. For as long as the browser
            // is shown, the account flow is mapped to a logged-in boolean and each value is handed
            // to BaiduCloudViewModelCollector. The collection is cancelled when the branch leaves
            // composition.
            LaunchedEffect(Unit) {
                baiduAccountViewModel.baiduAccount.map { it != null }.collect(BaiduCloudViewModelCollector(baiduCloudViewModel))
            }
            BaiduCloudScreen(baiduCloudViewModel, scrollBehavior, exit)
        }
        "c139" -> {
            LaunchedEffect(Unit) { c139CloudViewModel.loadRoot() }
            C139CloudScreen(c139CloudViewModel, scrollBehavior, exit)
        }
        "pan123" -> {
            LaunchedEffect(Unit) { pan123CloudViewModel.loadRoot() }
            Pan123CloudScreen(pan123CloudViewModel, scrollBehavior, exit)
        }
        else -> {
            // These flows are collected only while the list is shown. Only whether each account is
            // null matters here.
            val quark by quarkAccountViewModel.quarkAccount.collectAsState()
            val uc by ucAccountViewModel.ucAccount.collectAsState()
            val xunlei by xunleiAccountViewModel.xunleiAccount.collectAsState()
            val baidu by baiduAccountViewModel.baiduAccount.collectAsState()
            val c139 by c139AccountViewModel.c139Account.collectAsState()
            val pan123 by pan123AccountViewModel.pan123Account.collectAsState()
            // The order of this list sets the display order. Each entry pairs its key with the
            // login callback used when its account is null.
            val entries = listOf(
                DiskEntry("quark", "夸克网盘", quark != null, onQuarkLoginRequired),
                DiskEntry("uc", "UC 网盘", uc != null, onUcLoginRequired),
                DiskEntry("xunlei", "迅雷云盘", xunlei != null, onXunleiLoginRequired),
                DiskEntry("baidu", "百度网盘", baidu != null, onBaiduLoginRequired),
                DiskEntry("c139", "移动云盘", c139 != null, onC139LoginRequired),
                DiskEntry("pan123", "123云盘", pan123 != null, onPan123LoginRequired),
            )
            // nestedScroll links this list's scrolling to the top app bar's scroll behavior, and
            // the browsers receive the same scrollBehavior.
            LazyColumn(
                modifier = Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                // The drive key is stable across recompositions, so rows keep their identity when
                // login flags change.
                items(entries, key = { it.key }) { entry ->
                    ListItem(
                        headlineContent = { Text(entry.title) },
                        supportingContent = { Text(if (entry.loggedIn) "已登录" else "未登录，点按登录") },
                        leadingContent = { Icon(Icons.Outlined.Cloud, contentDescription = null) },
                        trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
                        modifier = Modifier.clickable {
                            // With an account, setting open swaps this list for the browser on the
                            // next recomposition. Without one, open stays null and only the login
                            // callback runs.
                            if (entry.loggedIn) open = entry.key else entry.onLoginRequired()
                        },
                    )
                }
            }
        }
    }
}
