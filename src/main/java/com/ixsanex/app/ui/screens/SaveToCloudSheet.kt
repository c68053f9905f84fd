/*
 * Shows a modal bottom sheet where the user browses Quark cloud folders one level at a time and
 * saves the resolve view model's target into the folder currently shown. Folder state comes from
 * the cloud view model's uiState flow, while save progress and result messages come from the
 * resolve view model. The sheet loads the root when it first appears. Crumb clicks, the back item
 * and folder rows each call a navigation method that emits new state, and that state redraws the
 * crumb bar, list and button label together. The save button reads the folder id from the state at
 * click time, and each save message is shown once through SnackbarController and then consumed.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.app.ui.rememberGlobalSnackbarHostState
import com.ixsanex.app.ui.components.IxsaNexLoading
import com.ixsanex.app.ui.resolve.BackToParentItem
import com.ixsanex.app.ui.resolve.CrumbBar
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.theme.listGroupGap
import com.ixsanex.app.ui.theme.listGroupShape
import com.ixsanex.app.ui.viewmodel.QuarkCloudUiState
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel
import com.ixsanex.app.ui.viewmodel.ResolveViewModel

/**
 * 转存到夸克网盘 —— 文件夹选择器模式
 *
 * 逐层展示夸克网盘的文件夹树, 用户导航到目标目录后点击
 * "转存到此目录" 即触发 save 操作.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SaveToCloudSheet(
    resolveViewModel: ResolveViewModel,
    cloudViewModel: QuarkCloudViewModel,
    onDismiss: () -> Unit,
) {
    // collectAsState recomposes the sheet on every emission, so all the `state as?
    // QuarkCloudUiState.Loaded` reads below see the same snapshot within one composition.
    val state by cloudViewModel.uiState.collectAsState()
    val saving = resolveViewModel.isSaving
    val saveMessage = resolveViewModel.saveMessage

    // 首次进入自动加载根节点
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the sheet enters composition and not on
        // recomposition; reopening the sheet starts again at the root.
        cloudViewModel.loadRoot()
    }

    // 保存反馈 -> snackbar
    LaunchedEffect(saveMessage) {
        // The effect restarts whenever saveMessage changes and does nothing when it is null;
        // consumeSaveMessage is called right after show to mark the message as handled.
        if (saveMessage != null) {
            SnackbarController.show(saveMessage)
            resolveViewModel.consumeSaveMessage()
        }
    }

    // The host sits at the end of the sheet's own column, so save feedback appears inside the
    // sheet.
    val snackbarHostState = rememberGlobalSnackbarHostState()

    // skipPartiallyExpanded opens the sheet fully expanded; dismissal by swipe or scrim only calls
    // onDismiss, so the caller must remove the sheet from composition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 4.dp, end = 24.dp, bottom = 32.dp),
        ) {
            // 标题 + 源文件信息
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    Icon(Icons.Outlined.SaveAlt, null, Modifier.padding(10.dp))
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the title column whatever width is left after the 40dp icon and
                // 12dp spacer.
                Column(Modifier.weight(1f)) {
                    Text("转存到夸克网盘", fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.titleMedium)
                    // Shows an empty line when no saveTarget is set; maxLines = 1 keeps long file
                    // names to a single row.
                    Text(
                        resolveViewModel.saveTarget?.fname ?: "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // 目录面包屑
            CrumbBar(
                rootLabel = "根目录",
                pathNames = (state as? QuarkCloudUiState.Loaded)?.pathNames ?: emptyList(),
                onNavigate = { idx -> cloudViewModel.navigateToLevel(idx) },
            )

            Spacer(Modifier.height(8.dp))

            // "返回上级目录" 按钮（在面包屑下方）
            val loaded = state as? QuarkCloudUiState.Loaded
            // pathNames is empty at the root, so the back item appears only one or more levels
            // deep and never while loading or on error.
            if (loaded != null && loaded.pathNames.isNotEmpty()) {
                BackToParentItem(onClick = { cloudViewModel.back() })
                Spacer(Modifier.height(4.dp))
            }

            // 内容区域: loading / error / folder list
            AnimatedContent(
                targetState = state,
                transitionSpec = {
                    fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast())
                },
                label = "quarkSaveState",
            ) { s ->
                when (s) {
                    is QuarkCloudUiState.Loading -> Box(
                        Modifier.fillMaxWidth().height(200.dp),
                        Alignment.Center,
                    ) {
                        // AnimatedContent is keyed on the whole state object, so every new state
                        // crossfades, including a new Loaded state for another folder.
                        IxsaNexLoading()
                    }

                    is QuarkCloudUiState.Error -> Box(
                        Modifier.fillMaxWidth().height(200.dp),
                        Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                s.message,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Spacer(Modifier.height(8.dp))
                            // Retry always reloads the root, not the folder that failed, so the
                            // user's position in the tree is lost.
                            TextButton(onClick = { cloudViewModel.loadRoot() }) {
                                Text("重试", color = MaterialTheme.colorScheme.primary)
                            }
                        }
                    }

                    is QuarkCloudUiState.Loaded -> {
                        // Only directories are listed, because the save target must be a folder;
                        // plain files in the folder stay hidden.
                        val dirs = s.files.filter { it.isdir }
                        // An empty folder still shows a message rather than a blank area, and the
                        // save button below stays usable for this folder.
                        if (dirs.isEmpty()) {
                            Box(
                                Modifier.fillMaxWidth().height(120.dp),
                                Alignment.Center,
                            ) {
                                Text(
                                    "当前目录没有子文件夹，可直接转存到此目录",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        } else {
                            // heightIn(max = 280.dp) caps the list, so long folders scroll inside
                            // the sheet instead of pushing the button off screen.
                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 280.dp),
                                verticalArrangement = Arrangement.spacedBy(
                                    listGroupGap,
                                ),
                            ) {
                                // fid is the item key, so rows keep their identity as the list
                                // changes; LazyColumn requires keys to be unique and fails on
                                // duplicate fids.
                                itemsIndexed(
                                    dirs,
                                    key = { _, d -> d.fid },
                                ) { index, file ->
                                    val shape = listGroupShape(index, dirs.size)
                                    ShareFileRow(
                                        file = file,
                                        onClick = { cloudViewModel.openFolder(file) },
                                        shape = shape,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // 底部操作栏: 转存按钮
            val currentDirName = (state as? QuarkCloudUiState.Loaded)
                ?.pathNames?.lastOrNull() ?: "根目录"
            // dirFid is read inside onClick, so the save uses the folder shown at the moment of
            // the tap; when no Loaded state exists it falls back to "0", which pairs with the 根目录
            // label fallback.
            Button(
                onClick = {
                    val dirFid = (state as? QuarkCloudUiState.Loaded)?.dirFid ?: "0"
                    resolveViewModel.saveToCloud(dirFid)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = !saving,
            ) {
                // While saving, a 20dp spinner replaces the icon and label, and enabled = !saving
                // blocks repeat taps until isSaving clears.
                if (saving) {
                    IxsaNexLoading(Modifier.size(20.dp))
                } else {
                    Icon(
                        Icons.Outlined.Folder,
                        null,
                        Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // currentDirName is the last crumb, or 根目录 at the root and while loading or on
                    // error; for example, a path of [A, B] gives the label 转存到此目录（B）.
                    Text("转存到此目录（$currentDirName）")
                }
            }

            // Snackbar 插槽（用于保存结果反馈）
            SnackbarHost(hostState = snackbarHostState)
        }
    }
}
