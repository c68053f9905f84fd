/*
 * Shows one UC account row in a lazy list, passing DriveAccountCard the live UC quota and click
 * actions chosen by login state.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember

import com.ixsanex.app.ui.viewmodel.DriveQuotaViewModel

@Composable
fun LazyItemScope.UcAccountItem(
    account: DriveAccount,
    driveQuotaViewModel: DriveQuotaViewModel,
    showUcCloud: MutableState<Boolean>,
    onUcLogin: () -> Unit,
    showUcSheet: MutableState<Boolean>
) {
    // Only the UC quota flow is read here, while the other providers' quotas sit in separate flows
    // on the same view model.
    val ucQuota = driveQuotaViewModel.ucQuota.collectAsState().value
    DriveAccountCard(
        account,
        ucQuota,
        if (account.isLoggedIn()) remember(showUcCloud) { { showUcCloud.value = true } }
                       else onUcLogin,
        if (account.isLoggedIn()) remember { { showUcSheet.value = true } } else null
    )
}
