/*
 * Renders the drive-account screen as a scrolling list: six fixed accounts, each paired with its
 * own quota flow, login callback and two visibility flags, followed by any extra accounts. The
 * caller builds the class with all of these and invokes it with a box scope, which the body never
 * uses. Each fixed card picks its click action from the account's login state at composition time.
 * When logged in, the card sets one of the caller-owned MutableState flags to true, and nothing
 * here sets them back to false.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp

import com.ixsanex.app.ui.viewmodel.DriveQuotaViewModel

/**
 * The cloud and sheet flags are passed as MutableState rather than plain values, so the writes
 * made by the click lambdas reach whoever holds the same state objects.
 */
@OptIn(ExperimentalMaterial3Api::class)
private class DriveScreenPullToRefreshContent(
    private val modifier: Modifier,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val quark: DriveAccount,
    private val driveQuotaViewModel: DriveQuotaViewModel,
    private val showCloud: MutableState<Boolean>,
    private val onQuarkLogin: () -> Unit,
    private val uc: DriveAccount,
    private val showUCCloud: MutableState<Boolean>,
    private val onUCLogin: () -> Unit,
    private val xunlei: DriveAccount,
    private val showXunleiCloud: MutableState<Boolean>,
    private val onXunleiLogin: () -> Unit,
    private val baidu: DriveAccount,
    private val showBaiduCloud: MutableState<Boolean>,
    private val onBaiduLogin: () -> Unit,
    private val c139: DriveAccount,
    private val showC139Cloud: MutableState<Boolean>,
    private val onC139Login: () -> Unit,
    private val pan123: DriveAccount,
    private val showPan123Cloud: MutableState<Boolean>,
    private val onPan123Login: () -> Unit,
    private val others: List<DriveAccount>,
    private val showQuarkSheet: MutableState<Boolean>,
    private val showUCSheet: MutableState<Boolean>,
    private val showXunleiSheet: MutableState<Boolean>,
    private val showBaiduSheet: MutableState<Boolean>,
    private val showC139Sheet: MutableState<Boolean>,
    private val showPan123Sheet: MutableState<Boolean>,
) {

    // Logged-in cards open the cloud view and the sheet; logged-out cards trigger the login callback.
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // nestedScroll hands the list's scroll deltas to the top app bar's scroll behavior, so the
        // bar can collapse and expand as the list moves.
        LazyColumn(
            modifier = modifier
                .fillMaxSize()
                .nestedScroll(scrollBehavior.nestedScrollConnection),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This item has no content and so no height, but spacedBy still adds 12dp after it.
            // The first card therefore starts 28dp below the list top: 16dp of padding plus 12dp
            // of spacing.
            item { }

            // Keying by account id keeps each card's remembered state attached to its account.
            // Every id used here and in others must be distinct, since LazyColumn rejects
            // duplicate keys.
            item(key = quark.id) {
                // The quota is collected inside the item, so a quota change recomposes only this
                // card and not the whole list.
                val quarkQuota by driveQuotaViewModel.quarkQuota.collectAsState()
                val onQuarkClick = if (quark.isLoggedIn()) {
                    // Keyed on the state object, so the same lambda instance is reused across
                    // recompositions unless a different flag object is passed in.
                    remember(showCloud) { { showCloud.value = true } }
                } else {
                    onQuarkLogin
                }

                // A null sheet action gives the card nothing to open while the account is logged
                // out.
                val sheetShow = if (quark.isLoggedIn()) {
                    remember { { showQuarkSheet.value = true } }
                } else {
                    null
                }

                DriveAccountCard(quark, quarkQuota, onQuarkClick, sheetShow)
            }

            // Same login check as the first card, using the UC quota, flags and login callback.
            item(key = uc.id) {
                val ucQuota by driveQuotaViewModel.ucQuota.collectAsState()
                val onUCClick = if (uc.isLoggedIn()) {
                    remember(showUCCloud) { { showUCCloud.value = true } }
                } else {
                    onUCLogin
                }

                val sheetShow = if (uc.isLoggedIn()) {
                    remember { { showUCSheet.value = true } }
                } else {
                    null
                }

                DriveAccountCard(uc, ucQuota, onUCClick, sheetShow)
            }

            item(key = xunlei.id) {
                val xunleiQuota by driveQuotaViewModel.xunleiQuota.collectAsState()
                val onXunleiClick = if (xunlei.isLoggedIn()) {
                    remember(showXunleiCloud) { { showXunleiCloud.value = true } }
                } else {
                    onXunleiLogin
                }

                val sheetShow = if (xunlei.isLoggedIn()) {
                    remember { { showXunleiSheet.value = true } }
                } else {
                    null
                }

                DriveAccountCard(xunlei, xunleiQuota, onXunleiClick, sheetShow)
            }

            // Same login check again, wired to the Baidu quota, flags and login callback.
            item(key = baidu.id) {
                val baiduQuota by driveQuotaViewModel.baiduQuota.collectAsState()
                val onBaiduClick = if (baidu.isLoggedIn()) {
                    remember(showBaiduCloud) { { showBaiduCloud.value = true } }
                } else {
                    onBaiduLogin
                }

                val sheetShow = if (baidu.isLoggedIn()) {
                    remember { { showBaiduSheet.value = true } }
                } else {
                    null
                }

                DriveAccountCard(baidu, baiduQuota, onBaiduClick, sheetShow)
            }

            item(key = c139.id) {
                val c139Quota by driveQuotaViewModel.c139Quota.collectAsState()
                val onC139Click = if (c139.isLoggedIn()) {
                    remember(showC139Cloud) { { showC139Cloud.value = true } }
                } else {
                    onC139Login
                }

                val sheetShow = if (c139.isLoggedIn()) {
                    remember { { showC139Sheet.value = true } }
                } else {
                    null
                }

                DriveAccountCard(c139, c139Quota, onC139Click, sheetShow)
            }

            // Last fixed card, following the same login check with its own quota, flags and login
            // callback.
            item(key = pan123.id) {
                val pan123Quota by driveQuotaViewModel.pan123Quota.collectAsState()
                val onPan123Click = if (pan123.isLoggedIn()) {
                    remember(showPan123Cloud) { { showPan123Cloud.value = true } }
                } else {
                    onPan123Login
                }

                val sheetShow = if (pan123.isLoggedIn()) {
                    remember { { showPan123Sheet.value = true } }
                } else {
                    null
                }

                DriveAccountCard(pan123, pan123Quota, onPan123Click, sheetShow)
            }

            // Extra accounts get only the account itself, with no quota, click or sheet action.
            // They appear in the order of the others list.
            items(others, key = { it.id }) { account ->
                DriveAccountCard(account)
            }
        }
    }
}
