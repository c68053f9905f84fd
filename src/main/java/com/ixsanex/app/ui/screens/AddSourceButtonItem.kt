/*
 * Renders a full-width outlined button, 44 dp tall with 14 dp rounded corners, whose click only
 * sets the shared showAddSheet flag to true.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class AddSourceButtonItem(
    private val showAddSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The click never sets the flag back to false, so whatever reads showAddSheet must clear
        // it.
        OutlinedButton(
            onClick = { showAddSheet.value = true },
            modifier = Modifier.fillMaxWidth().height(44.dp),
            shape = RoundedCornerShape(14.dp),
        ) { Text("添加市场源") }
    }
}
