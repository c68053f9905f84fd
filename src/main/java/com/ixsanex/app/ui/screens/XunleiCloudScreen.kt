/*
 * Shows the Xunlei drive page by handing XunleiCloudViewModel to DriveBrowserScreen along with the
 * Xunlei share and move functions. The shared screen supplies four MutableState<Boolean> flags for
 * the action sheet and the share, move and delete dialogs, and the page body is built from them.
 * XunleiCloudContent draws one XunleiCloudUiState: a spinner, an error with retry and back, or a
 * pull-to-refresh list with a multi-select bar. XunleiMoveStep browses moveUiState, which is kept
 * apart from the main list, to pick a destination and then starts the move.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.components.IxsaNexLoading
import com.ixsanex.app.ui.resolve.BackToParentItem
import com.ixsanex.app.ui.resolve.CrumbBar
import com.ixsanex.app.ui.theme.listGroupGap
import com.ixsanex.app.ui.viewmodel.XunleiCloudUiState
import com.ixsanex.app.ui.viewmodel.XunleiCloudViewModel

/** 迅雷云盘页：文件列表、多选操作栏，以及单个文件的操作面板、批量分享 / 移动、删除确认（见 [DriveBrowserScreen]）。 */
@Composable
fun XunleiCloudScreen(
    viewModel: XunleiCloudViewModel,
    scrollBehavior: TopAppBarScrollBehavior,
    onExit: () -> Unit,
    onDownloadStarted: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Kept as a State holder and read inside the inFolder lambda, so the answer reflects the state
    // at the moment DriveBrowserScreen asks.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    // inFolder is true only for a Loaded state below the root; while loading or after an error it
    // is false.
    DriveBrowserScreen(
        viewModel,
        inFolder = { (uiStateHolder.value as? XunleiCloudUiState.Loaded)?.pathNames?.isNotEmpty() == true },
        onExit, onDownloadStarted, modifier,
        shareFile = viewModel::shareFile,
        shareSelected = viewModel::shareSelected,
        moveStep = { itemLabel, onBack, onDone -> XunleiMoveStep(itemLabel, viewModel, onBack, onDone) },
        operatingTitle = "正在处理",
    ) { showActionSheet, showShare, showMove, showDeleteConfirm ->
        XunleiCloudBodyContent(
            uiStateHolder, onExit, viewModel, listState, scrollBehavior, showActionSheet, showShare, showMove, showDeleteConfirm,
        )()
    }
}

/** 一个状态的页面：加载中、出错（可重试）、或下拉刷新中的列表与多选操作栏。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun XunleiCloudContent(
    state: XunleiCloudUiState,
    onExit: () -> Unit,
    viewModel: XunleiCloudViewModel,
    listState: LazyListState,
    scrollBehavior: TopAppBarScrollBehavior,
    showActionSheet: MutableState<Boolean>,
    showShare: MutableState<Boolean>,
    showMove: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    when (state) {
        is XunleiCloudUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { IxsaNexLoading() }
        is XunleiCloudUiState.Error -> Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            Button(onClick = { viewModel.refresh() }, content = retryTextLambda)
            TextButton(onClick = onExit) { Text("返回") }
        }
        is XunleiCloudUiState.Loaded -> PullToRefreshBox(
            isRefreshing = viewModel.isRefreshing,
            onRefresh = { viewModel.refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
            // The list fills the refresh box; the action bar below is aligned to the box's bottom
            // and so is drawn over the list's last rows.
            with(XunleiCloudListContent(scrollBehavior, viewModel, listState, state, onExit, showActionSheet)) { invoke() }
            // Shown while the view model is in multi-select mode; the offset lambdas return the
            // full height, so the bar slides in from just below its own bottom edge and leaves the
            // same way.
            AnimatedVisibility(
                visible = viewModel.multiSelectMode,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically { it },
                exit = slideOutVertically { it },
            ) {
                with(XunleiCloudMultiSelectActions(viewModel, showShare, showMove, showDeleteConfirm)) { invoke() }
            }
        }
    }
}

/** 即 [EmptyItem]（迅雷列表用的名字）。 */
@Composable
internal fun EmptyFilesHint() = EmptyItem()

/** 移动步骤（嵌在操作面板内）：逐层选目标文件夹，把 [itemLabel] 所指的文件（多选时为选中项）移到那里。 */
@Composable
private fun XunleiMoveStep(itemLabel: String, viewModel: XunleiCloudViewModel, onBack: () -> Unit, onConfirm: () -> Unit) {
    val moveState by viewModel.moveUiState.collectAsState()
    // Null both while the move listing loads and after it fails; every control below reads that as
    // nothing to pick yet.
    val loaded = moveState as? XunleiCloudUiState.Loaded
    // Keyed on Unit, so each time the move step enters composition the picker restarts at the root
    // rather than where it was left.
    LaunchedEffect(Unit) { viewModel.openMoveRoot() }
    Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 32.dp)) {
        StepHeader("移动到", itemLabel, onBack)
        CrumbBar("根目录", loaded?.pathNames ?: emptyList()) { viewModel.moveNavigateToLevel(it) }
        // The up row appears only below the root.
        if (loaded?.pathNames?.isNotEmpty() == true) BackToParentItem { viewModel.moveBack() }
        // Only folders are listed, as only they can be a destination.
        val folders = loaded?.files?.filter { it.isdir } ?: emptyList()
        // While nothing is loaded, this box shows the error message if there is one and a spinner
        // otherwise; the folder list below is then empty.
        if (loaded == null) Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
            if (moveState is XunleiCloudUiState.Error) Text((moveState as XunleiCloudUiState.Error).message) else IxsaNexLoading()
        }
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp), verticalArrangement = Arrangement.spacedBy(listGroupGap)) {
            // Rows are keyed by fid, and LazyColumn requires keys to be unique within the list.
            items(folders.size, key = { folders[it].fid }) { ShareMoveFileItem(folders, viewModel)(this, it) }
        }
        Spacer(Modifier.height(16.dp))
        // The target is the folder open in the picker. The button stays disabled until that folder
        // has loaded and while an operation runs, so a click never reaches the empty-string
        // fallback. multiSelectMode chooses between moveSelected and moveFile, and onConfirm is
        // called as soon as that call returns.
        Button(
            onClick = {
                val dirId = loaded?.dirId ?: ""
                if (viewModel.multiSelectMode) viewModel.moveSelected(dirId) else viewModel.moveFile(dirId)
                onConfirm()
            },
            enabled = !viewModel.isOperating && loaded != null,
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) { Text("移动到此处（${loaded?.pathNames?.lastOrNull() ?: "根目录"}）") }
    }
}
