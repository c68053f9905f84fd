/*
 * Shows one Xunlei account row in a lazy list, passing DriveAccountCard the live Xunlei quota and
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
fun LazyItemScope.XunleiAccountItem(
    account: DriveAccount,
    driveQuotaViewModel: DriveQuotaViewModel,
    showXunleiCloud: MutableState<Boolean>,
    onXunleiLogin: () -> Unit,
    showXunleiSheet: MutableState<Boolean>
) {
    val xunleiQuota = driveQuotaViewModel.xunleiQuota.collectAsState().value
    DriveAccountCard(
        account,
        xunleiQuota,
        if (account.isLoggedIn()) remember(showXunleiCloud) { { showXunleiCloud.value = true } }
                       else onXunleiLogin,
        if (account.isLoggedIn()) remember { { showXunleiSheet.value = true } } else null
    )
}
