/*
 * Shows the aria2 check label, switching to a busy text while a check runs.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.Aria2CheckLabel(aria2Checking: MutableState<Boolean>) {
    // Reading the flag's value makes the label recompose whenever it changes, for example when
    // checkAria2 sets it false.
    Text(if (aria2Checking.value) "检测中…" else "检测 aria2 是否可用")
}
