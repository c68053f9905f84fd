/*
 * Shows a bottom sheet for acting on a multi-selection. It cross-fades between a menu, a share
 * form and a caller-supplied move step. The current step is local state seeded from initialStep
 * and changed only by the sheet's own buttons. Download and a completed share call their callback
 * and then onDismiss. Delete only calls onDelete, and the move step receives onDismiss as its
 * completion callback.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.network.model.ShareExpire
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast

/**
 * 多选的批量操作面板，从 [initialStep] 开始。下载、分享后关闭；删除只调用 [onDelete]（由调用方转到删除确认）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatchActionSheet(
    selectedCount: Int,
    isLoading: Boolean,
    onDownload: () -> Unit,
    onShare: (Boolean, String, Int) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    initialStep: BatchStep,
    moveContent: @Composable (() -> Unit, () -> Unit) -> Unit,
    passcodeMode: PasscodeMode = PasscodeMode.OPTIONAL,
    expireOptions: List<Pair<String, Int>> = ShareExpire.OPTIONS,
) {
    // remember reads initialStep only on first composition. A different initialStep passed while
    // the sheet stays composed is ignored.
    var step by remember { mutableStateOf(initialStep) }
    val label = "已选 $selectedCount 项"
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // Each step change fades the new step in with the default timing and the old one out with
        // the faster timing.
        AnimatedContent(
            targetState = step,
            transitionSpec = { fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast()) },
            label = "batchStep",
        ) { shownStep ->
            when (shownStep) {
                BatchStep.MENU -> Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
                    Text(label, Modifier.padding(start = 24.dp, end = 24.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
                    // Download calls onDownload first and then closes the sheet.
                    SheetAction(Icons.Outlined.Download, "下载") { onDownload(); onDismiss() }
                    SheetAction(Icons.Outlined.Share, "分享") { step = BatchStep.SHARE }
                    SheetAction(Icons.Outlined.DriveFileMove, "移动") { step = BatchStep.MOVE }
                    // Delete neither closes the sheet nor changes the step. What follows is up to
                    // onDelete.
                    SheetAction(Icons.Outlined.Delete, "删除", MaterialTheme.colorScheme.error, onDelete)
                }
                // Back returns to the menu. Submitting calls onShare and then closes the sheet.
                BatchStep.SHARE -> ShareStep(
                    "分享文件", label, isLoading, passcodeMode, expireOptions, { step = BatchStep.MENU },
                    { encrypt, passcode, days -> onShare(encrypt, passcode, days); onDismiss() },
                )
                // The move step gets a back action that returns to the menu, and onDismiss as its
                // done action.
                BatchStep.MOVE -> moveContent({ step = BatchStep.MENU }, onDismiss)
            }
        }
    }
}
