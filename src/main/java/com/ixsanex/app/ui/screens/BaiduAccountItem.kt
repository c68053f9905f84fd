/*
 * Shows one Baidu account row in a lazy list, passing DriveAccountCard the live Baidu quota and
 * click actions chosen by login state.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember

import com.ixsanex.app.ui.viewmodel.DriveQuotaViewModel

@Composable
fun LazyItemScope.BaiduAccountItem(
    account: DriveAccount,
    driveQuotaViewModel: DriveQuotaViewModel,
    showBaiduCloud: MutableState<Boolean>,
    onBaiduLogin: () -> Unit,
    showBaiduSheet: MutableState<Boolean>
) {
    // Reading the collected state value makes this row recompose whenever the Baidu quota changes.
    val baiduQuota = driveQuotaViewModel.baiduQuota.collectAsState().value
    // When logged out, the login callback replaces the cloud action and null replaces the sheet
    // action.
    DriveAccountCard(
        account,
        baiduQuota,
        if (account.isLoggedIn()) remember(showBaiduCloud) { { showBaiduCloud.value = true } }
                       else onBaiduLogin,
        if (account.isLoggedIn()) remember { { showBaiduSheet.value = true } } else null
    )
}
