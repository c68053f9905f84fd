/*
 * Draws the Material 3 top bar of the 115 login screen from state objects that the caller owns.
 * Because invoke reads isSaving and isSavingManual during composition, the bar recomposes whenever
 * either one changes. While either flag is true, the back, refresh and save controls are all
 * disabled. Refresh only sets showCookieDialog. Save passes viewModel, onSaved and isSaving to
 * saveAccountSuspend inside the given scope.
 */
package com.ixsanex.app.ui.login

import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.viewmodel.Pan115AccountViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 顶栏标题 + 重新获取/保存按钮
 */
internal class Pan115LoginTopBar(
    private val onBack: () -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val isSavingManual: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val viewModel: Pan115AccountViewModel,
    private val onSaved: () -> Unit,
    private val showCookieDialog: MutableState<Boolean>
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * topBar(), so it must be called from composition.
     */
    @Composable
    operator fun invoke() {
        // 顶栏 - 标准 Material 3
        TopAppBar(
            title = {
                Text(
                    text = "登录 115 网盘",
                    style = MaterialTheme.typography.titleLarge
                )
            },
            navigationIcon = {
                IconButton(
                    onClick = onBack,
                    enabled = !isSaving.value && !isSavingManual.value
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
            },
            actions = {
                // 重新获取按钮：未在保存时弹出 Cookie 对话框
                val canReload = !isSaving.value && !isSavingManual.value
                IconButton(
                    onClick = {
                        if (!isSaving.value && !isSavingManual.value) {
                            // The flags are read again when the click happens, so a click handled
                            // after a save has started leaves showCookieDialog unchanged. This bar
                            // only sets the state and never renders a dialog itself.
                            showCookieDialog.value = true
                        }
                    },
                    enabled = canReload
                ) {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "重新获取"
                    )
                }
                TextButton(
                    onClick = {
                        scope.launch { saveAccountSuspend(viewModel, onSaved, isSaving) }
                    },
                    enabled = !isSaving.value && !isSavingManual.value
                ) {
                    // Only isSaving swaps the label for a spinner. When only isSavingManual is
                    // true, the button is disabled but still shows 保存.
                    if (isSaving.value) {
                        // Only the height is set, to 20.dp, and the stroke is 2.dp.
                        CircularProgressIndicator(
                            modifier = Modifier.height(20.dp),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("保存", color = MaterialTheme.colorScheme.primary)
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        )
    }
}
