package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The label depends only on whether loggedIn is empty; its entries are never read.
 */
internal class DriveGroupLabelItem(private val loggedIn: List<DriveEntry>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // With no logged-in drives, this group lists every drive.
        DriveGroupLabel(if (loggedIn.isEmpty()) "全部网盘" else "未登录")
    }
}
