/*
 * This file builds the drives list page. Six fixed entries combine each account entity's nickname
 * with that drive's quota from DriveQuotaViewModel. They are split into logged-in and logged-out
 * groups and shown in a pull-to-refresh LazyColumn, with a group label before the logged-out
 * cards. Item keys and content types come from index-lookup helpers over the same partitioned
 * lists, using driveKey and driveContentType. DriveAccountCard draws one card from an account, an
 * optional quota and optional click callbacks. Quota is refreshed on first composition, whenever
 * any account changes, and on pull.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixsanex.app.data.db.BaiduAccountEntity
import com.ixsanex.app.data.db.C139AccountEntity
import com.ixsanex.app.data.db.Pan123AccountEntity
import com.ixsanex.app.data.db.QuarkAccountEntity
import com.ixsanex.app.data.db.UCAccountEntity
import com.ixsanex.app.data.db.XunleiAccountEntity
import com.ixsanex.app.ui.resolve.formatSize
import com.ixsanex.app.ui.viewmodel.DriveQuota
import com.ixsanex.app.ui.viewmodel.DriveQuotaViewModel

/** 一个网盘与其账号：[nickname] 为 null 即未登录（空串为已登录但无昵称）。 */
data class DriveAccount(val id: String, val name: String, val nickname: String?) {
    /**
     * Only null counts as logged out, so an empty or blank nickname still counts as logged in.
     */
    fun isLoggedIn() = nickname != null
}

/** 列表里的一张网盘卡片：账号、容量与点按动作（没有动作的为 null）。 */
data class DriveEntry(
    val account: DriveAccount,
    val quota: DriveQuota?,
    val onClick: (() -> Unit)? = null,
    val onMoreClick: (() -> Unit)? = null,
    val onLogin: (() -> Unit)? = null,
)

/**
 * The cast assumes every item is a DriveEntry; any other type throws. The six fixed ids are
 * distinct, which LazyColumn needs for keys.
 */
private val driveKey: (Any?) -> Any = { (it as DriveEntry).account.id }
/**
 * Every card has the same content type, so item layouts can be reused across both groups.
 */
private val driveContentType: (Any?) -> Any = { "drive" }

/**
 * 网盘页：每个网盘一张卡片，已登录的在前并显示容量，未登录的在分组标题之后。
 * 账号变化时与下拉时重新取容量。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DrivesScreen(
    driveQuotaViewModel: DriveQuotaViewModel,
    quarkAccount: QuarkAccountEntity?,
    ucAccount: UCAccountEntity?,
    xunleiAccount: XunleiAccountEntity?,
    baiduAccount: BaiduAccountEntity?,
    c139Account: C139AccountEntity?,
    pan123Account: Pan123AccountEntity?,
    scrollBehavior: TopAppBarScrollBehavior,
) {
    // The effect runs on first composition and again whenever any of the six account values
    // changes, for example on login or logout.
    LaunchedEffect(quarkAccount, ucAccount, xunleiAccount, baiduAccount, c139Account, pan123Account) {
        driveQuotaViewModel.refresh()
    }
    // isRefreshing drives the pull-to-refresh indicator, including refreshes started by the effect
    // above.
    val refreshing by driveQuotaViewModel.isRefreshing.collectAsState()
    // Quota is collected for all six drives, even logged-out ones; the card only shows it when
    // logged in. These entries pass no click callbacks, so their action fields stay null.
    val entries = listOf(
        DriveEntry(DriveAccount("quark", "夸克网盘", quarkAccount?.nickname), driveQuotaViewModel.quarkQuota.collectAsState().value),
        DriveEntry(DriveAccount("uc", "UC 网盘", ucAccount?.nickname), driveQuotaViewModel.ucQuota.collectAsState().value),
        DriveEntry(DriveAccount("xunlei", "迅雷网盘", xunleiAccount?.nickname), driveQuotaViewModel.xunleiQuota.collectAsState().value),
        DriveEntry(DriveAccount("baidu", "百度网盘", baiduAccount?.nickname), driveQuotaViewModel.baiduQuota.collectAsState().value),
        DriveEntry(DriveAccount("c139", "移动云盘", c139Account?.nickname), driveQuotaViewModel.c139Quota.collectAsState().value),
        DriveEntry(DriveAccount("pan123", "123云盘", pan123Account?.nickname), driveQuotaViewModel.pan123Quota.collectAsState().value),
    )
    // partition keeps list order within each group. Example: with only UC and Baidu logged in,
    // loggedIn is [uc, baidu] and loggedOut holds the other four in their list order.
    val (loggedIn, loggedOut) = entries.partition { it.account.isLoggedIn() }

    PullToRefreshBox(refreshing, { driveQuotaViewModel.refresh() }, Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The count, key lookup and content-type lookup all index the same loggedIn list, so
            // the indices line up.
            val card = DriveEntryItemContent(loggedIn)
            items(loggedIn.size, DriveItemKeyAt(driveKey, loggedIn), DriveItemContentTypeAt(driveContentType, loggedIn)) { card(this, it) }
            // The label and login cards appear only when some drive is logged out; if none are
            // logged in, the label is the first row.
            if (loggedOut.isNotEmpty()) {
                val label = DriveGroupLabelItem(loggedIn)
                // The key "label" differs from every drive id, so it cannot clash with a card key.
                item(key = "label") { label(this) }
                val loginCard = DriveEntryLoginItemContent(loggedOut)
                items(loggedOut.size, DriveLoginItemKeyAt(driveKey, loggedOut), DriveLoginItemContentTypeAt(driveContentType, loggedOut)) { loginCard(this, it) }
            }
        }
    }
}

/**
 * The top padding adds to the list's 12 dp item spacing, so the label sits further from the cards
 * above it.
 */
@Composable
internal fun DriveGroupLabel(text: String) {
    Text(
        text, Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary,
    )
}

/** 网盘卡片：名称、昵称（或"未登录"），已登录时的容量条或取容量的错误。 */
@Composable
internal fun DriveAccountCard(
    account: DriveAccount,
    quota: DriveQuota? = null,
    onClick: (() -> Unit)? = null,
    onMoreClick: (() -> Unit)? = null,
) {
    // clickable is added only with an onClick, so cards without one get no click handling or
    // ripple.
    ElevatedCard(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Cloud, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(account.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
                    // null shows "未登录", an empty or blank nickname shows "已登录", and anything else
                    // shows the nickname itself.
                    Text(
                        account.nickname?.ifBlank { "已登录" } ?: "未登录",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (onMoreClick != null) {
                    IconButton(onClick = onMoreClick) { Icon(Icons.Outlined.MoreVert, contentDescription = "更多") }
                }
            }
            // Quota appears only for logged-in accounts with a quota value, and an error message
            // replaces the bar.
            if (account.isLoggedIn() && quota != null) {
                if (quota.error != null) {
                    Text(quota.error, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                } else {
                    // Example: 30 GB used of 100 GB gives 0.3; used above total is clamped to 1; a
                    // total of 0 or less gives 0 and avoids dividing by zero.
                    val fraction = if (quota.total > 0) (quota.used.toFloat() / quota.total).coerceIn(0f, 1f) else 0f
                    LinearProgressIndicator(progress = { fraction }, Modifier.fillMaxWidth().padding(vertical = 8.dp))
                    Text(
                        "已用 ${formatSize(quota.used)} / 共 ${formatSize(quota.total)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
