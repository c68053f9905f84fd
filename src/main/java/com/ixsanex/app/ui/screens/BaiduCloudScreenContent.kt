/*
 * Shows the body of a Baidu cloud screen as one of three layouts, picked by the type of the UI
 * state it is given. Rendering the list and the multi-select bar is handed to other composables.
 * The class holds the exit callback, the view model, the list and app-bar scroll state, and the
 * MutableState flags for sheets and dialogs, and passes a subset of them to each child. The list
 * gets only the action-sheet flag, and the bar gets the download, limit, share, move and delete
 * flags. These are the caller's own MutableState objects, so any writes the children make are seen
 * by whoever created them.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixsanex.app.ui.components.ScrollToTopButton
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.theme.spatialDefault
import com.ixsanex.app.ui.theme.spatialFast
import com.ixsanex.app.ui.viewmodel.BaiduCloudUiState
import com.ixsanex.app.ui.viewmodel.BaiduCloudViewModel

/**
 * BaiduCloudScreen 中 AnimatedContent 的内容：按 BaiduCloudUiState 渲染加载中、错误或文件列表界面。
 *
 * 外部 MutableState 作为类字段传入。
 */
internal class BaiduCloudScreenContent(
    private val onExit: () -> Unit,
    private val viewModel: BaiduCloudViewModel,
    private val listState: LazyListState,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val showActionSheet: MutableState<Boolean>,
    private val limitHintDismissed: MutableState<Boolean>,
    private val pendingBaiduDownload: MutableState<String?>,
    private val showBaiduLimitDialog: MutableState<Boolean>,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>
) {

    /**
     * Called from the AnimatedContent content lambda with its scope, which goes unused here.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, state: BaiduCloudUiState) {
        // Every branch uses a full-size Box, so the content keeps the same bounds whichever state
        // is shown.
        when (state) {
            is BaiduCloudUiState.Loading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // This spinner has no progress value, so it just keeps spinning, centered in
                    // the Box, until the state changes.
                    CircularProgressIndicator()
                }
            }
            is BaiduCloudUiState.Error -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The message, a spacer and the buttons form one column, and that column is
                    // centered as a block inside the Box.
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        // The 32dp side padding makes a long error message wrap before it reaches
                        // the screen edges.
                        Text(
                            text = state.message,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(horizontal = 32.dp)
                        )
                        Spacer(Modifier.height(16.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            // Exit calls the onExit passed to the constructor and leaves the view
                            // model alone.
                            OutlinedButton(onClick = onExit) { Text("退出百度云") }
                            // Retry goes through loadRoot, not through the refresh used by
                            // pull-to-refresh in the loaded state.
                            TextButton(onClick = viewModel::loadRoot) { Text("重试") }
                        }
                    }
                }
            }
            is BaiduCloudUiState.Loaded -> {
                // The list, the scroll-to-top button and the bar are all children of this Box, so
                // the last two can be placed over the list with align.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // The indicator shows while viewModel.refreshing is true, and a pull gesture
                    // calls viewModel.refresh.
                    PullToRefreshBox(
                        isRefreshing = viewModel.refreshing,
                        onRefresh = viewModel::refresh,
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // The action-sheet flag is the only shared flag the list receives.
                        BaiduCloudListContent(
                            onExit = onExit, viewModel = viewModel, listState = listState,
                            state = state, scrollBehavior = scrollBehavior,
                            showActionSheet = showActionSheet
                        )
                    }
                    // 多选模式下底部有操作栏，回到顶部按钮需要上移
                    ScrollToTopButton(
                        listState, modifier = Modifier.align(Alignment.BottomEnd)
                            .padding(end = 16.dp, bottom = if (viewModel.multiSelectMode) 104.dp else 16.dp)
                    )
                    // The bar is the last child, so it is drawn above the list and the button. The
                    // { it } offset starts it a full bar height below its slot, so it slides up
                    // into view. It leaves with the faster spatial and effects specs.
                    AnimatedVisibility(
                        viewModel.multiSelectMode,
                        modifier = Modifier.align(Alignment.BottomCenter),
                        enter = slideInVertically(spatialDefault()) { it } + fadeIn(effectsDefault()),
                        exit = slideOutVertically(spatialFast()) { it } + fadeOut(effectsFast())
                    ) {
                        // The bar object is built from the shared flags and then called at once,
                        // with this AnimatedVisibilityScope as its argument.
                        BaiduCloudMultiSelectBar(
                            viewModel = viewModel,
                            limitHintDismissed = limitHintDismissed,
                            pendingBaiduDownload = pendingBaiduDownload,
                            showBaiduLimitDialog = showBaiduLimitDialog,
                            showShare = showShare,
                            showMove = showMove,
                            showDeleteConfirm = showDeleteConfirm
                        )(this)
                    }
                }
            }
        }
    }
}
