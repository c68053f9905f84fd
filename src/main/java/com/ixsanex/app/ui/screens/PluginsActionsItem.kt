/*
 * Draws the action area above the plugin list: a row of three equal-width buttons, with a tutorial
 * text button beneath. No button does the work itself; each one either launches the file picker or
 * writes to MutableState holders passed in by the caller. Whatever reads those holders then shows
 * the editor, the paste sheet or the tutorial. Because the state lives with the caller, this item
 * keeps nothing of its own between recompositions.
 */
package com.ixsanex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixsanex.app.ui.SnackbarController

// Action row above the plugin list: import from file, create new, paste source, and the capture tutorial link.
private class PluginsActionsItem(
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val editorFor: MutableState<String?>,
    private val showEditor: MutableState<Boolean>,
    private val showPasteSheet: MutableState<Boolean>,
    private val announceProbe: MutableState<Boolean>,
    private val probeStepsExpanded: MutableState<Boolean>,
    private val probeNonce: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            Modifier.fillMaxWidth().padding(top = 8.dp),
        ) {
            // Alignment.Top lines the buttons up along their top edge, since the middle button has
            // no fixed 44 dp height and may differ from the other two.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) on each of the three buttons splits what is left after the two 8 dp
                // gaps equally; for example, a 344 dp row leaves 328 dp, about 109 dp per button.
                OutlinedButton(
                    onClick = {
                        try {
                            filePicker.launch(arrayOf("*/*"))
                        } catch (e: Throwable) {
                            // Any throw from launch, such as no activity able to pick a file, is
                            // caught and shown as a snackbar message instead of crashing the
                            // screen.
                            SnackbarController.show("本机没有可用的文件选择器")
                        }
                    },
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.FileDownload, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        // One line with an ellipsis keeps the label from wrapping when a third of
                        // the row is too narrow for it.
                        Text(
                            "选择文件",
                            maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                // editorFor is set to null so the editor opens for a new plugin rather than for
                // any plugin id chosen earlier.
                OutlinedButton(
                    onClick = {
                        editorFor.value = null
                        showEditor.value = true
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Add, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("新建", maxLines = 1, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Only flips the flag; the sheet appears wherever showPasteSheet is read.
                OutlinedButton(
                    onClick = { showPasteSheet.value = true },
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.ContentPaste, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "粘贴源码",
                            maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
            // The two flags may already be true from an earlier tap, so writing them again changes
            // nothing; incrementing probeNonce always gives a new value, letting anything keyed on
            // it react to every repeat tap.
            TextButton(onClick = {
                announceProbe.value = true; probeStepsExpanded.value = true; probeNonce.value++
            }) {
                Text("怎么抓包找解析链接？打开教程", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
