/*
 * Wires the 139 drive browser into the shared DriveBrowserScreen and supplies its move-target
 * picker. C139CloudScreen passes the view model's share functions and a move-step builder. In the
 * content slot it cross-fades between uiState values and hands each one, with the sheet flags, to
 * C139CloudScreenContent. C139MoveStep browses moveUiState from the root. It then moves either the
 * selection or the single action file to the folder being shown.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.components.IxsaNexLoading
import com.ixsanex.app.ui.resolve.BackToParentItem
import com.ixsanex.app.ui.resolve.CrumbBar
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.theme.listGroupGap
import com.ixsanex.app.ui.viewmodel.C139CloudUiState
import com.ixsanex.app.ui.viewmodel.C139CloudViewModel

/**
 * 移动云盘浏览器。列表、多选栏见 [C139CloudScreenContent]；它举起的面板开关与由此显示的
 * 单个文件的操作面板、多选的分享 / 移动面板与删除确认，以及消息、下载直链与分享结果见 [DriveBrowserScreen]。
 */
@Composable
fun C139CloudScreen(
    viewModel: C139CloudViewModel,
    scrollBehavior: TopAppBarScrollBehavior,
    onExit: () -> Unit,
    onDownloadStarted: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // uiState is delegated, and the inFolder lambda reads it when called, so it sees the latest
    // state.
    val uiState by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    DriveBrowserScreen(
        viewModel,
        inFolder = { (uiState as? C139CloudUiState.Loaded)?.pathNames?.isNotEmpty() == true },
        onExit, onDownloadStarted, modifier,
        shareFile = viewModel::shareFile,
        shareSelected = viewModel::shareSelected,
        moveStep = { itemLabel, onBack, onDone -> C139MoveStep(itemLabel, viewModel, onBack, onDone) },
    ) { showActionSheet, showShare, showMove, showDeleteConfirm ->
        AnimatedContent(
            targetState = uiState,
            transitionSpec = { fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast()) },
            contentKey = { it::class },
            label = "c139CloudState",
        ) { state ->
            C139CloudScreenContent(state, onExit, viewModel, listState, scrollBehavior, showActionSheet, showShare, showMove, showDeleteConfirm)
        }
    }
}

/**
 * 移动步骤（嵌在操作面板内）：逐层选目标文件夹（行见 [MoveFolderItem]），移动 [itemLabel] 所指的文件
 * （多选时为选中项）。目录状态是 [C139CloudViewModel.moveUiState]，每次进入从根目录开始。
 */
@Composable
private fun C139MoveStep(itemLabel: String, viewModel: C139CloudViewModel, onBack: () -> Unit, onConfirm: () -> Unit) {
    val moveState by viewModel.moveUiState.collectAsState()
    val loaded = moveState as? C139CloudUiState.Loaded
    // This effect runs on each entry into composition, so the picker always restarts at the root.
    LaunchedEffect(Unit) { viewModel.openMoveRoot() }
    Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 32.dp)) {
        StepHeader("移动到", itemLabel, onBack)
        // Breadcrumb levels go to the move-state navigation, not the main browser's.
        CrumbBar("移动云盘", loaded?.pathNames ?: emptyList()) { viewModel.moveNavigateToLevel(it) }
        if (loaded?.pathNames?.isNotEmpty() == true) BackToParentItem { viewModel.moveBack() }
        // The 90dp minimum keeps the area from collapsing while loading or showing an error. The
        // 240dp maximum bounds the folder list.
        Box(Modifier.fillMaxWidth().heightIn(min = 90.dp, max = 240.dp), contentAlignment = Alignment.Center) {
            when (val state = moveState) {
                is C139CloudUiState.Loading -> IxsaNexLoading()
                is C139CloudUiState.Error -> Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
                is C139CloudUiState.Loaded -> {
                    // Only folders are listed as possible targets.
                    val folders = state.files.filter { it.isdir }
                    LazyColumn(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(listGroupGap)) {
                        // Folder fids serve as keys and must be unique.
                        items(folders.size, key = { folders[it].fid }) { MoveFolderItem(folders, viewModel)(this, it) }
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // loaded!! relies on the button being enabled only when loaded is non-null. Multi-select
        // mode moves the selection, otherwise the single file is moved. onConfirm runs right after
        // the move starts.
        Button(
            onClick = {
                val dirId = loaded!!.dirId
                if (viewModel.multiSelectMode) viewModel.moveSelected(dirId) else viewModel.moveFile(dirId)
                onConfirm()
            },
            enabled = !viewModel.isOperating && loaded != null,
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) { Text("移动到此处（${loaded?.pathNames?.lastOrNull() ?: "根目录"}）") }
    }
}
