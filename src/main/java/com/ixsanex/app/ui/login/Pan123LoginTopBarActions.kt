/*
 * Provides the login screen's two top-bar actions: a button that opens manual token entry and a
 * save button. Both buttons are disabled while either saving flag is true.
 */
package com.ixsanex.app.ui.login

import android.webkit.WebView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixsanex.app.ui.viewmodel.Pan123AccountViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.Pan123LoginTopBarActions(
    scope: CoroutineScope,
    webView: WebView,
    viewModel: Pan123AccountViewModel,
    onSaved: () -> Unit,
    isSaving: MutableState<Boolean>,
    isSavingManual: MutableState<Boolean>,
    showTokenDialog: MutableState<Boolean>,
) {
    IconButton(
        onClick = {
            if (!isSaving.value && !isSavingManual.value) {
                showTokenDialog.value = true
            }
        },
        enabled = !isSaving.value && !isSavingManual.value
    ) {
        Icon(Icons.Default.Edit, contentDescription = "手动输入 Token")
    }

    TextButton(
        onClick = {
            scope.launch {
                // Launched in the screen's scope, with isSaving passed along to the save call.
                saveToken(webView, viewModel, onSaved, isSaving)
            }
        },
        enabled = !isSaving.value && !isSavingManual.value
    ) {
        with(SaveTextButtonContent(isSaving)) { invoke() }
    }
}
