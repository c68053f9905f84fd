/*
 * Hosts the Pan123 cloud browser inside DriveBrowserScreen. It hands that screen the view model, a
 * predicate for being below the root, the share functions and a factory for the move step, and
 * draws the list through Pan123CloudScreenAnimatedContent with the four sheet flags.
 * Pan123CloudScreenStateContent renders one UI state: a spinner, an error with retry, or a
 * pull-to-refresh list with a sliding multi-select bar. The small () -> Unit classes bind a view
 * model and a file so rows can take plain callbacks. The move step browses its own moveUiState,
 * restarted at the root each time it enters composition, and confirms by moving into the directory
 * it has loaded.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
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
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.components.IxsaNexLoading
import com.ixsanex.app.ui.resolve.BackToParentItem
import com.ixsanex.app.ui.resolve.CrumbBar
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.theme.listGroupGap
import com.ixsanex.app.ui.viewmodel.Pan123CloudUiState
import com.ixsanex.app.ui.viewmodel.Pan123CloudViewModel

/**
 * 123云盘浏览器：列表（[Pan123CloudScreenAnimatedContent]），单个文件的操作面板、多选的分享 / 移动 / 删除，
 * 下载链接与分享结果弹窗见 [DriveBrowserScreen]。返回键先退出多选，再退上级，最后调用 [onExit]。
 */
@Composable
fun Pan123CloudScreen(
    viewModel: Pan123CloudViewModel,
    scrollBehavior: TopAppBarScrollBehavior,
    onExit: () -> Unit,
    onDownloadStarted: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The State holder, not its value, is captured, so the inFolder lambda reads the latest state
    // whenever it is called.
    val uiStateHolder = viewModel.uiState.collectAsState()
    // Created here, outside the per-state content, so the list's scroll position outlives switches
    // between loading, error and loaded.
    val listState = rememberLazyListState()
    // inFolder is true only for a Loaded state with a non-empty pathNames; Loading and Error count
    // as the root.
    DriveBrowserScreen(
        viewModel,
        inFolder = { (uiStateHolder.value as? Pan123CloudUiState.Loaded)?.pathNames?.isNotEmpty() == true },
        onExit, onDownloadStarted, modifier,
        shareFile = viewModel::shareFile,
        shareSelected = viewModel::shareSelected,
        moveStep = { itemLabel, onBack, onDone -> Pan123MoveStep(itemLabel, viewModel, onBack, onDone) },
    ) { showActionSheet, showShare, showMove, showDeleteConfirm ->
        Pan123CloudScreenAnimatedContent(
            uiStateHolder, onExit, viewModel, listState, scrollBehavior, showActionSheet, showShare, showMove, showDeleteConfirm,
        )()
    }
}

/** 一个状态的内容：加载中、错误（可重试）、或下拉刷新的列表与多选时的操作栏。 */
internal class Pan123CloudScreenStateContent(
    private val onExit: () -> Unit,
    private val viewModel: Pan123CloudViewModel,
    private val listState: LazyListState,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val showActionSheet: MutableState<Boolean>,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    /**
     * Exactly one branch runs per state; only Loaded adds the multi-select bar, aligned to the
     * bottom over the list.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: AnimatedContentScope, state: Pan123CloudUiState) {
        when (state) {
            is Pan123CloudUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { IxsaNexLoading() }
            is Pan123CloudUiState.Error -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                // Retry calls refresh, the same call that pull-to-refresh uses.
                Button(onClick = { viewModel.refresh() }) { Text("重试") }
                TextButton(onClick = onExit) { Text("返回") }
            }
            is Pan123CloudUiState.Loaded -> Box(Modifier.fillMaxSize()) {
                PullToRefreshBox(isRefreshing = viewModel.isRefreshing, onRefresh = { viewModel.refresh() }, modifier = Modifier.fillMaxSize()) {
                    Pan123CloudListContent(scrollBehavior, viewModel, listState, state, onExit, showActionSheet)
                }
                // slideInVertically { it } offsets by the bar's full height, so the bar slides up
                // from below the edge and back down on exit.
                AnimatedVisibility(
                    visible = viewModel.multiSelectMode,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    enter = slideInVertically { it } + fadeIn(),
                    exit = slideOutVertically { it } + fadeOut(),
                ) { Pan123CloudMultiSelectActions(viewModel, showShare, showMove, showDeleteConfirm) }
            }
        }
    }
}

/** 空目录提示。 */
@Composable
internal fun Pan123CloudEmptyState() {
    Text(
        "此目录为空",
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** 表头"全选"按钮的文字：已全选（个数相同）时为"取消全选"。 */
@Composable
internal fun RowScope.Pan123CloudSelectAllLabel(vm: Pan123CloudViewModel, state: Pan123CloudUiState) {
    // Compares counts only: with 3 files and 3 selected, the label switches to the deselect-all
    // text. The cast throws unless state is Loaded.
    Text(if (vm.selected.size == (state as Pan123CloudUiState.Loaded).files.size) "取消全选" else "全选")
}

/** 行的点击：多选时切换选中，否则打开文件夹（并收起操作面板）。 */
internal class Pan123CloudOpenFolder(
    private val viewModel: Pan123CloudViewModel,
    private val file: ShareFile,
    private val showActionSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // In multi-select mode a click only toggles selection and returns early; otherwise the
        // action sheet is hidden before the folder opens.
        if (viewModel.multiSelectMode) return viewModel.toggleSelect(file)
        showActionSheet.value = false
        viewModel.openFolder(file)
    }
}

/** 长按：以该文件进入多选。 */
internal class Pan123CloudSelectFile(private val viewModel: Pan123CloudViewModel, private val file: ShareFile) : () -> Unit {
    /**
     * Long press enters multi-select with this file passed to the view model.
     */
    override fun invoke() = viewModel.enterMultiSelect(file)
}

/** "更多"：打开该文件的操作面板。 */
internal class Pan123CloudShowSheet(
    private val viewModel: Pan123CloudViewModel,
    private val file: ShareFile,
    private val showActionSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The view model is told which file first, and only then is the sheet flag raised.
        viewModel.openActions(file)
        showActionSheet.value = true
    }
}

/** 移动面板中点击文件夹：进入该文件夹。 */
internal class Pan123OpenMoveFolderAction(private val viewModel: Pan123CloudViewModel, private val dir: ShareFile) : () -> Unit {
    /**
     * dir is fixed at construction, so each move-sheet row opens its own folder.
     */
    override fun invoke() = viewModel.openMoveFolder(dir)
}

/**
 * 移动步骤（嵌在操作面板内）：逐层选目标文件夹，移动 [itemLabel] 所指的文件（多选时为选中项）。
 * 目录状态是 [Pan123CloudViewModel.moveUiState]，与主列表分开。
 */
@Composable
private fun Pan123MoveStep(itemLabel: String, viewModel: Pan123CloudViewModel, onBack: () -> Unit, onDone: () -> Unit) {
    // Move browsing reads moveUiState, which is kept apart from the main list's uiState.
    val moveState by viewModel.moveUiState.collectAsState()
    // Null while the move state is loading or has failed; the crumb bar, the back row and the
    // confirm button all read it.
    val loaded = moveState as? Pan123CloudUiState.Loaded
    // Keyed on Unit, so it runs once each time this step enters composition, restarting the move
    // browser at the root.
    LaunchedEffect(Unit) { viewModel.openMoveRoot() }

    Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 32.dp)) {
        StepHeader("移动到", itemLabel, onBack)
        Spacer(Modifier.height(8.dp))
        CrumbBar("根目录", loaded?.pathNames ?: emptyList(), onNavigate = { viewModel.moveNavigateToLevel(it) })
        // The back row shows only below the root, when pathNames is non-empty.
        if (loaded?.pathNames?.isNotEmpty() == true) BackToParentItem { viewModel.moveBack() }
        Spacer(Modifier.height(4.dp))
        AnimatedContent(
            targetState = moveState,
            transitionSpec = { fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast()) },
            label = "pan123MoveState",
        ) { state ->
            val folders = (state as? Pan123CloudUiState.Loaded)?.files?.filter { it.isdir }
            Box(Modifier.fillMaxWidth().heightIn(min = 90.dp), contentAlignment = Alignment.Center) {
                // Order matters: Error is tested first, so a null folders value below means the
                // state is not Loaded.
                when {
                    state is Pan123CloudUiState.Error -> Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    folders == null -> IxsaNexLoading()
                    folders.isEmpty() -> Text("当前目录没有子文件夹，可直接移动到此处", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else -> LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp), verticalArrangement = Arrangement.spacedBy(listGroupGap)) {
                        // Keyed by fid, so fids must be unique among the folders; Compose rejects
                        // duplicate keys.
                        items(folders.size, key = { folders[it].fid }) { Pan123MoveSheetItem(folders, viewModel)(this, it) }
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The button reads loaded from this composition and is enabled only when loaded is
        // non-null and no operation is running. In multi-select mode the selection is moved,
        // otherwise moveFile moves the single file, and onDone follows the move call directly.
        Button(
            onClick = {
                val dirId = loaded?.dirId ?: "0"
                if (viewModel.multiSelectMode) viewModel.moveSelected(dirId) else viewModel.moveFile(dirId)
                onDone()
            },
            enabled = !viewModel.isOperating && loaded != null,
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) {
            Icon(Icons.Outlined.DriveFileMove, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            // The label names the last path segment, or the root label when at the root or not yet
            // loaded.
            Text("移动到此处（${loaded?.pathNames?.lastOrNull() ?: "根目录"}）")
        }
    }
}
