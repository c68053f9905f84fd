/*
 * Shows one C139 account row in a lazy list, passing DriveAccountCard the live C139 quota and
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
fun LazyItemScope.C139AccountItem(
    account: DriveAccount,
    driveQuotaViewModel: DriveQuotaViewModel,
    showC139Cloud: MutableState<Boolean>,
    onC139Login: () -> Unit,
    showC139Sheet: MutableState<Boolean>
) {
    val c139Quota = driveQuotaViewModel.c139Quota.collectAsState().value
    DriveAccountCard(
        account,
        c139Quota,
        if (account.isLoggedIn()) remember(showC139Cloud) { { showC139Cloud.value = true } }
                       else onC139Login,
        if (account.isLoggedIn()) remember { { showC139Sheet.value = true } } else null
    )
}
