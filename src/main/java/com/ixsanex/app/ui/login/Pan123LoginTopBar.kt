/*
 * Builds the login screen's top app bar with a fixed title, a navigation icon and the trailing
 * actions, on the theme's surface color. The saving flags, the token dialog flag, the WebView, the
 * view model and the callbacks are passed down unchanged. The back icon and the actions therefore
 * read and write the same state objects that the screen owns.
 */
package com.ixsanex.app.ui.login

import android.webkit.WebView
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixsanex.app.ui.viewmodel.Pan123AccountViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun Pan123LoginTopBar(
    onBack: () -> Unit,
    isSaving: MutableState<Boolean>,
    isSavingManual: MutableState<Boolean>,
    scope: CoroutineScope,
    webView: WebView,
    viewModel: Pan123AccountViewModel,
    onSaved: () -> Unit,
    showTokenDialog: MutableState<Boolean>,
) {
    TopAppBar(
        title = { Text("登录123云盘") },
        navigationIcon = {
            TopBarNavigationIcon(onBack, isSaving, isSavingManual)
        },
        actions = {
            Pan123LoginTopBarActions(scope, webView, viewModel, onSaved, isSaving, isSavingManual, showTokenDialog)
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface
        )
    )
}
