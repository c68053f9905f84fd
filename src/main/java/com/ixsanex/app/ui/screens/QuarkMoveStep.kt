/*
 * Shows a move-destination picker that browses folders through the view model's separate
 * moveUiState, so moving around here never changes the main file list. The crumb bar, the back row
 * and the folder rows call the view model's move navigation methods; these update moveUiState, and
 * the new state recomposes this step. The confirm button takes the folder id of the level that is
 * loaded now. It calls moveSelected when multi-select is on, or moveFile otherwise, and then calls
 * onConfirm.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.components.IxsaNexLoading
import com.ixsanex.app.ui.resolve.BackToParentItem
import com.ixsanex.app.ui.resolve.CrumbBar
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.theme.listGroupGap
import com.ixsanex.app.ui.viewmodel.QuarkCloudUiState
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

/**
 * 移动步骤（嵌在操作面板内）：逐层选目标文件夹，移动 [itemLabel] 所指的文件（多选时为选中项）。
 * 目录状态是 [QuarkCloudViewModel.moveUiState]，与主列表分开。
 */
@Composable
internal fun QuarkMoveStep(
    itemLabel: String,
    viewModel: QuarkCloudViewModel,
    isLoading: Boolean,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
) {
    val moveState by viewModel.moveUiState.collectAsState()
    // loaded is null while the state is Loading or Error. In that case the crumb path is empty,
    // the back row is hidden and the confirm button is disabled.
    val loaded = moveState as? QuarkCloudUiState.Loaded
    // 每次进入本步骤从根目录开始
    LaunchedEffect(Unit) { viewModel.openMoveRoot() }

    Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 32.dp)) {
        StepHeader("移动到", itemLabel, onBack)
        Spacer(Modifier.height(8.dp))
        // Without a loaded level the crumb bar gets an empty path, so only the root label shows.
        CrumbBar("根目录", loaded?.pathNames ?: emptyList(), onNavigate = { viewModel.moveNavigateToLevel(it) })
        Spacer(Modifier.height(8.dp))
        // The back row appears only below the root. The == true check treats a null loaded the
        // same as being at the root.
        if (loaded?.pathNames?.isNotEmpty() == true) {
            BackToParentItem { viewModel.moveBack() }
            Spacer(Modifier.height(4.dp))
        }
        // There is no contentKey here, so every new moveState value cross-fades, including a new
        // Loaded state after opening a subfolder.
        AnimatedContent(
            targetState = moveState,
            transitionSpec = { fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast()) },
            label = "quarkMoveState",
        ) { state ->
            when (state) {
                is QuarkCloudUiState.Loading -> Box(Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) { IxsaNexLoading() }
                is QuarkCloudUiState.Error -> Box(Modifier.fillMaxWidth().height(140.dp), contentAlignment = Alignment.Center) {
                    Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                is QuarkCloudUiState.Loaded -> {
                    // Only entries whose isdir is true are offered as destinations. Plain files in
                    // the level are not shown.
                    val folders = state.files.filter { it.isdir }
                    // A level with only files, or with nothing at all, shows this hint. Confirm
                    // stays enabled because loaded is still non-null.
                    if (folders.isEmpty()) {
                        Box(Modifier.fillMaxWidth().height(90.dp), contentAlignment = Alignment.Center) {
                            Text(
                                "当前目录没有子文件夹，可直接移动到此处",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                            )
                        }
                    } else {
                        // The height is capped at 240dp, so a long folder list scrolls inside this
                        // step and the confirm button stays below it.
                        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp), verticalArrangement = Arrangement.spacedBy(listGroupGap)) {
                            // Rows are keyed by each folder's fid, so a row keeps its identity
                            // across recompositions of the same level.
                            items(
                                count = folders.size,
                                key = quarkMoveStepItemKey({ _, dir -> dir.fid }, folders),
                                contentType = quarkMoveStepItemContentType(folders),
                            ) { index -> MoveItemContent(folders, viewModel)(this, index) }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The "0" fallback is used only when no level is loaded, and the button is disabled then.
        // onConfirm runs right after the move call, without waiting for the move to finish.
        Button(
            onClick = {
                val dirFid = loaded?.dirFid ?: "0"
                if (viewModel.multiSelectMode) viewModel.moveSelected(dirFid) else viewModel.moveFile(dirFid)
                onConfirm()
            },
            enabled = !isLoading && loaded != null,
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) {
            Icon(Icons.Outlined.DriveFileMove, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            // For pathNames ["A", "B"] the label reads "移动到此处（B）". At the root, or with nothing
            // loaded, it reads "移动到此处（根目录）".
            Text("移动到此处（${loaded?.pathNames?.lastOrNull() ?: "根目录"}）")
        }
    }
}
