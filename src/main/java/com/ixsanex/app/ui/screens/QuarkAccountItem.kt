/*
 * Shows one Quark account row in a lazy list, passing DriveAccountCard the live Quark quota and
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
fun LazyItemScope.QuarkAccountItem(
    account: DriveAccount,
    driveQuotaViewModel: DriveQuotaViewModel,
    showCloud: MutableState<Boolean>,
    onQuarkLogin: () -> Unit,
    showQuarkSheet: MutableState<Boolean>
) {
    val quota = driveQuotaViewModel.quarkQuota.collectAsState().value
    DriveAccountCard(
        account,
        quota,
        if (account.isLoggedIn()) remember(showCloud) { { showCloud.value = true } }
                       else onQuarkLogin,
        if (account.isLoggedIn()) remember { { showQuarkSheet.value = true } } else null
    )
}
