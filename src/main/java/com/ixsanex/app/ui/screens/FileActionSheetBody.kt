/*
 * Builds the body of a file action sheet, where one shared MutableState<ActionStep> picks the
 * visible step and AnimatedContent fades between steps. The menu only writes that state to open
 * share, move, rename or delete. Each of those steps gets a back callback that sets it to MENU.
 * Download, folder download and confirmed delete run their action and then onDismiss, while the
 * move and rename steps receive onDismiss themselves.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast

/**
 * Returns content instead of emitting it, so the caller can place it in a ColumnScope; stepState
 * is read inside, so step changes recompose it.
 */
@Composable
internal fun FileActionSheetBody(
    stepState: MutableState<ActionStep>,
    file: ShareFile,
    operating: Boolean,
    passcodeMode: PasscodeMode,
    expireOptions: List<Pair<String, Int>>,
    onDownload: () -> Unit,
    onDownloadFolder: () -> Unit,
    onShare: (Boolean, String, Int) -> Unit,
    onRename: (String) -> Unit,
    onConfirmDelete: () -> Unit,
    onDismiss: () -> Unit,
    moveStep: @Composable (() -> Unit, () -> Unit) -> Unit,
): @Composable ColumnScope.() -> Unit {
    return {
        // Any callback below that writes stepState.value changes targetState, so the new step
        // fades in with effectsDefault while the old one fades out with effectsFast.
        AnimatedContent(
            targetState = stepState.value,
            transitionSpec = { fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast()) },
            label = "fileActionStep",
        ) { step ->
            when (step) {
                ActionStep.MENU -> ActionMenu(
                    file = file,
                    onDownload = { onDownload(); onDismiss() },
                    onDownloadFolder = if (file.isdir) {
                        { onDownloadFolder(); onDismiss() }
                    } else {
                        // Only directories (file.isdir true) get a folder-download callback.
                        null
                    },
                    onShare = { stepState.value = ActionStep.SHARE },
                    onMove = { stepState.value = ActionStep.MOVE },
                    onRename = { stepState.value = ActionStep.RENAME },
                    onDelete = { stepState.value = ActionStep.DELETE },
                )
                // The caller builds the move step; the first argument returns to MENU and the
                // second closes the sheet.
                ActionStep.MOVE -> moveStep(
                    { stepState.value = ActionStep.MENU },
                    onDismiss,
                )
                // onShare is forwarded unchanged, so this step neither resets the step nor closes
                // the sheet.
                ActionStep.SHARE -> ShareStep(
                    title = "分享文件",
                    subtitle = file.fname,
                    operating = operating,
                    passcodeMode = passcodeMode,
                    expireOptions = expireOptions,
                    onBack = { stepState.value = ActionStep.MENU },
                    onShare = onShare,
                )
                ActionStep.RENAME -> RenameStep(
                    file = file,
                    operating = operating,
                    onBack = { stepState.value = ActionStep.MENU },
                    onDismiss = onDismiss,
                    onRename = onRename,
                )
                // onConfirmDelete runs before onDismiss, so the sheet closes right after the
                // delete is requested.
                ActionStep.DELETE -> ConfirmDeleteContent(
                    title = "「${file.fname}」",
                    operating = operating,
                    onBack = { stepState.value = ActionStep.MENU },
                    onConfirm = { onConfirmDelete(); onDismiss() },
                )
            }
        }
    }
}
