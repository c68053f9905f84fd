/*
 * Resolves a share link by showing one of three views picked from ResolveViewModel.uiState: an
 * input form, a loading spinner or the share contents. While the screen is composed it watches the
 * clipboard and lifecycle resumes, and it prefills the link and extraction code from a recognised
 * share text. View-model messages go to the snackbar and are then consumed. ShareDetail handles
 * back navigation, folder browsing, selection and the download bar. A save sheet opens on top of
 * any view whenever saveTarget is set.
 */
package com.ixsanex.app.ui.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.app.ui.components.IxsaNexLoading
import com.ixsanex.app.ui.items.MultiSelectAction
import com.ixsanex.app.ui.items.MultiSelectBar
import com.ixsanex.app.ui.resolve.BackToParentItem
import com.ixsanex.app.ui.resolve.CrumbBar
import com.ixsanex.app.ui.resolve.SelectAllButtonContent
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.theme.listGroupGap
import com.ixsanex.app.ui.theme.listGroupShape
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel
import com.ixsanex.app.ui.viewmodel.ResolveUiState
import com.ixsanex.app.ui.viewmodel.ResolveViewModel
import com.ixsanex.app.ui.viewmodel.ShareDrive

/**
 * 解析页：输入分享链接与提取码 -> 分享内容列表（进出文件夹、多选、下载，夸克分享可转存）。
 * 剪贴板里有认得的分享链接、而链接框为空时自动填入。
 */
@Composable
fun ResolveScreen(viewModel: ResolveViewModel, scrollBehavior: TopAppBarScrollBehavior) {
    val state by viewModel.uiState.collectAsState()
    // link and pwd are held above AnimatedContent and are saveable. The typed values therefore
    // survive configuration changes and are still there when the user goes from the detail view
    // back to the form.
    var link by rememberSaveable { mutableStateOf("") }
    var pwd by rememberSaveable { mutableStateOf("") }
    // 手动改过提取码后，剪贴板不再覆盖它
    var pwdEdited by rememberSaveable { mutableStateOf(false) }

    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // readClip reads the delegated state each time it runs, so it sees the current link and
        // pwdEdited. It fills the link only when the link field is blank and ShareDrive.of
        // recognises the text, so a typed link is never overwritten.
        val readClip = {
            val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
            if (text != null && link.isBlank() && ShareDrive.of(text) != null) {
                // The first http or https run of non-space characters becomes the link. If the
                // text has none, the whole trimmed text is used.
                link = Regex("https?://\\S+").find(text)?.value ?: text.trim()
                // The code is the run of ASCII letters and digits after 提取码 or 密码, with an
                // optional ASCII or full-width colon and spaces. For example, "提取码：ab12" gives
                // "ab12".
                val code = Regex("(?:提取码|密码)[:：]?\\s*([A-Za-z0-9]+)").find(text)?.groupValues?.get(1)
                if (code != null && !pwdEdited) pwd = code
            }
        }
        // There are two triggers: a clipboard change while the screen is composed, and every
        // ON_RESUME. The resume trigger also catches text copied in another app before the user
        // returns.
        val clipListener = ClipboardManager.OnPrimaryClipChangedListener { readClip() }
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) readClip() }
        clipboard.addPrimaryClipChangedListener(clipListener)
        lifecycleOwner.lifecycle.addObserver(observer)
        // This receives the listener and the observer registered above, and its result is this
        // effect's dispose result. Because the effect is keyed on lifecycleOwner, a new owner
        // registers both again.
        ResolveScreenClipboardDispose(clipboard, clipListener, lifecycleOwner, observer)
    }

    // The effect is keyed on the message. After consumeMessage clears it, a later message with the
    // same text still changes the key and is shown again.
    LaunchedEffect(viewModel.message) {
        viewModel.message?.let { SnackbarController.show(it); viewModel.consumeMessage() }
    }

    // contentKey uses the state's class, so only a change of state type cross-fades. Updates
    // inside Detail, such as opening a folder or loading, do not animate the whole screen.
    AnimatedContent(
        targetState = state,
        contentKey = { it::class },
        transitionSpec = { fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast()) },
        label = "resolveState",
    ) { s ->
        when (s) {
            is ResolveUiState.Detail -> ShareDetail(viewModel, s, scrollBehavior)
            is ResolveUiState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { IxsaNexLoading() }
            else -> Column(
                Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection)
                    .verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // This branch covers every state other than Detail and Loading, including Error,
                // so an error shows with the form still filled in.
                OutlinedTextField(
                    link, { link = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("分享链接") },
                    trailingIcon = {
                        if (link.isNotEmpty()) IconButton(onClick = { link = ""; pwd = ""; pwdEdited = false }) {
                            // Clearing also resets pwdEdited, so the clipboard can fill the code
                            // again.
                            Icon(Icons.Outlined.Close, "清空")
                        }
                    },
                )
                // Any edit to the code, even deleting it, marks it as edited by hand.
                OutlinedTextField(
                    pwd, { pwd = it; pwdEdited = true },
                    Modifier.fillMaxWidth(),
                    label = { Text("提取码（可选）") },
                    singleLine = true,
                )
                if (s is ResolveUiState.Error) Text(s.message, color = MaterialTheme.colorScheme.error)
                // Only the link must be non-blank. pwd is passed as typed and may be empty.
                Button(
                    onClick = { viewModel.resolve(link, pwd) },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = link.isNotBlank(),
                ) { Text("解析") }
                // The list is built from ShareDrive.entries, so it follows whatever drives that
                // enum defines.
                Text(
                    "支持：" + ShareDrive.entries.joinToString("、") { it.label },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // The sheet sits outside AnimatedContent, so it can open over any state. The
    // QuarkCloudViewModel comes from viewModel() and is scoped to the nearest ViewModelStoreOwner.
    if (viewModel.saveTarget != null) {
        SaveToCloudSheet(
            viewModel,
            androidx.lifecycle.viewmodel.compose.viewModel<QuarkCloudViewModel>(),
            onDismiss = { viewModel.dismissSave() },
        )
    }
}

/** 分享内容：面包屑、文件列表；长按或点文件进入多选，点文件夹打开；多选时底部可下载。 */
@Composable
private fun ShareDetail(viewModel: ResolveViewModel, state: ResolveUiState.Detail, scrollBehavior: TopAppBarScrollBehavior) {
    // There is no separate mode flag: multi-select means at least one file is selected.
    // Deselecting the last file therefore leaves multi-select.
    val selecting = viewModel.selected.isNotEmpty()
    // Back first clears the selection, then goes up one folder, and only at the share root returns
    // to the input form.
    BackHandler {
        when {
            selecting -> viewModel.clearSelection()
            state.pathNames.isNotEmpty() -> viewModel.back()
            else -> viewModel.backToInput()
        }
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Unlike system back, this button returns to the form from any folder depth and
                // ignores the selection.
                IconButton(onClick = { viewModel.backToInput() }) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, "重新输入链接")
                }
                Text(state.drive.label, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                if (viewModel.isDownloading) IxsaNexLoading(Modifier.size(24.dp))
                // Select-all is offered only when the current level has files.
                if (state.files.isNotEmpty()) {
                    TextButton(onClick = { viewModel.toggleSelectAll(state.files) }) {
                        SelectAllButtonContent(viewModel, state.files).invoke(this)
                    }
                }
            }
            CrumbBar("分享", state.pathNames) { viewModel.navigateToLevel(it) }
            // The 96dp bottom padding lets the last rows scroll above the MultiSelectBar, which is
            // aligned to the bottom.
            LazyColumn(
                Modifier.weight(1f).nestedScroll(scrollBehavior.nestedScrollConnection),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(listGroupGap),
            ) {
                if (state.pathNames.isNotEmpty()) item { BackToParentItem { viewModel.back() } }
                // While loading, a spinner row is added. When not loading and there are no files,
                // the empty-folder text shows instead.
                if (state.loading) item { Box(Modifier.fillMaxWidth().height(200.dp), Alignment.Center) { IxsaNexLoading() } }
                else if (state.files.isEmpty()) item {
                    Text("空文件夹", Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // A tap toggles selection for files, and for any entry while selecting. Folders
                // open only outside multi-select, and a long press always toggles selection. The
                // more button exists only when canSave is true. fids must be unique within a
                // listing, because LazyColumn rejects duplicate keys.
                itemsIndexed(state.files, key = { _, f -> f.fid }) { index, file ->
                    ShareFileRow(
                        file = file,
                        onClick = { if (selecting || !file.isdir) viewModel.toggleSelect(file) else viewModel.openFolder(file) },
                        onMoreClick = if (viewModel.canSave) { { viewModel.openSave(file) } } else null,
                        onLongClick = { viewModel.toggleSelect(file) },
                        selected = file in viewModel.selected,
                        multiSelectMode = selecting,
                        shape = listGroupShape(index, state.files.size),
                    )
                }
            }
        }
        // The bar animates in and out together with selecting and overlays the bottom of the list.
        AnimatedVisibility(selecting, Modifier.align(Alignment.BottomCenter)) {
            // Download is the only bulk action, and it works on the whole current selection.
            MultiSelectBar(
                viewModel.selected.size,
                listOf(MultiSelectAction("下载", Icons.Outlined.Download, MaterialTheme.colorScheme.primary) { viewModel.downloadSelected() }),
            )
        }
    }
}
