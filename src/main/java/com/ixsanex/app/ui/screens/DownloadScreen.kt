/*
 * Renders the download tab from DownloadViewModel's flows: the task list, live per-task stats and
 * a speed series. A task whose fileName contains '/' joins a folder card keyed by the text before
 * its first slash, and the other tasks get their own cards. Both card kinds use bytesOf for
 * progress and share TaskStatusText and TaskActions for the status line and buttons. Deletion goes
 * through pendingDelete: a delete button sets it, and the confirm dialog at the end calls
 * viewModel.delete and clears it.
 */
package com.ixsanex.app.ui.screens

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixsanex.app.data.db.DownloadTaskEntity
import com.ixsanex.app.data.download.DownloadStats
import com.ixsanex.app.data.download.TurboDownloadManager.Companion.STATUS_DONE
import com.ixsanex.app.data.download.TurboDownloadManager.Companion.STATUS_DOWNLOADING
import com.ixsanex.app.data.download.TurboDownloadManager.Companion.STATUS_FAILED
import com.ixsanex.app.data.download.TurboDownloadManager.Companion.STATUS_PAUSED
import com.ixsanex.app.data.download.TurboDownloadManager.Companion.STATUS_WAITING
import com.ixsanex.app.ui.components.FileNameText
import com.ixsanex.app.ui.components.SpeedChart
import com.ixsanex.app.ui.viewmodel.DownloadViewModel

/** 下载页：任务列表（"文件夹/…" 形式的任务按文件夹成组），暂停 / 继续 / 删除（先确认）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadScreen(viewModel: DownloadViewModel, scrollBehavior: TopAppBarScrollBehavior) {
    // The tasks are collected as a value. The stats and speed series below are kept as State
    // holders and handed to the item builders as they are.
    val tasks by viewModel.tasks.collectAsState()
    val statsState = viewModel.stats.collectAsState()
    val speedSeriesState = viewModel.speedSeries.collectAsState()
    // Null means no dialog. It is held with remember, not rememberSaveable, so a pending
    // confirmation is dropped on a configuration change.
    val pendingDelete = remember { mutableStateOf<DownloadTaskEntity?>(null) }

    // An empty list shows a centered placeholder in place of the LazyColumn.
    if (tasks.isEmpty()) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Outlined.Download, null, Modifier.size(56.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.padding(6.dp))
            Text("暂无下载任务", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    } else {
        // For example, "a.mp4" stays single, while "Photos/x.jpg" and "Photos/y.jpg" both go to
        // folder "Photos". "A/B/c" is grouped under "A", and "/x" under an empty folder name.
        val singles = tasks.filter { '/' !in it.fileName }
        // groupBy keeps the order in which each folder first appears in tasks, so folder cards
        // follow the task order.
        val folders = tasks.filter { '/' in it.fileName }.groupBy { it.fileName.substringBefore('/') }
        LazyColumn(
            Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // All folder cards come before all single-task cards.
            for ((folder, groupTasks) in folders) {
                val group = FolderGroupItem(folder, groupTasks, viewModel, statsState, pendingDelete)
                // groupBy yields each folder name once, so "folder:" plus the name is unique among
                // the folder items.
                item(key = "folder:$folder") { group(this) }
            }
            // One DownloadTaskItem serves every single task and is called with the row index.
            val taskItem = DownloadTaskItem(singles, viewModel, statsState, speedSeriesState, pendingDelete)
            // Each row is keyed by its task id, and every row shares the content type "task".
            items(singles.size, KeyForIndex({ it.id }, singles), ContentTypeForIndex({ "task" }, singles)) { taskItem(this, it) }
        }
    }

    // The dialog sits outside the list, so single and folder cards share it. Confirm deletes and
    // then clears, while dismiss only clears.
    pendingDelete.value?.let { task ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("删除任务") },
            text = { Text("删除「${task.fileName}」？已下载的文件也会一并删除。") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.delete(task.id)
                    pendingDelete.value = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
        )
    }
}

/**
 * Progress is downloaded over total, clamped to [0, 1]. For example, 250 of 1000 bytes gives 0.25,
 * and a total of 0 gives 0.
 */
@Composable
internal fun DownloadTaskCard(
    task: DownloadTaskEntity,
    stats: DownloadStats?,
    speedSeries: List<Float>,
    onPauseClick: () -> Unit,
    onResumeClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    // A finished task drops the progress bar and uses the secondaryContainer colour for its label
    // chip.
    val done = task.status == STATUS_DONE
    val (downloaded, total) = bytesOf(task, stats)
    val fraction = if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else 0f
    ElevatedCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                FileNameText(
                    task.fileName, Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.width(8.dp))
                // ProgressLabel returns a composable block, which is invoked at once inside the
                // chip.
                Surface(
                    shape = CircleShape,
                    color = if (done) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                ) { ProgressLabel(done, fraction)() }
            }
            if (!done) {
                LinearProgressIndicator(progress = { fraction }, Modifier.fillMaxWidth().padding(vertical = 8.dp))
            }
            // The chart appears only while live stats exist. Each float sample is truncated to
            // Long.
            if (stats != null) SpeedChart(speedSeries.map { it.toLong() }, Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                TaskStatusText(task, stats, Modifier.weight(1f))
                // The status text takes the remaining width, so the action buttons stay at the
                // row's end.
                TaskActions(task.status, onPauseClick, onResumeClick, onDeleteClick)
            }
        }
    }
}

@Composable
internal fun FolderDownloadGroup(
    folder: String,
    tasks: List<DownloadTaskEntity>,
    statsMap: Map<Long, DownloadStats>,
    onPause: (Long) -> Unit,
    onResume: (Long) -> Unit,
    onDelete: (DownloadTaskEntity) -> Unit,
) {
    // The flag is saved per folder name and starts collapsed. Because it is keyed on folder, a
    // different folder shown in this slot starts fresh.
    var expanded by rememberSaveable(folder) { mutableStateOf(false) }
    // Group progress is the byte sum over every task. For example, 100 of 200 plus 50 of 300 gives
    // 150/500 = 0.3. Finished tasks count their full total.
    val bytes = tasks.map { bytesOf(it, statsMap[it.id]) }
    val total = bytes.sumOf { it.second }
    val fraction = if (total > 0) (bytes.sumOf { it.first }.toFloat() / total).coerceIn(0f, 1f) else 0f
    ElevatedCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Column(Modifier.padding(16.dp)) {
            Row(Modifier.clickable { expanded = !expanded }, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Folder, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    FileNameText(folder, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
                    // For example, "2/5 个文件已完成" means two of five tasks have STATUS_DONE.
                    Text(
                        "${tasks.count { it.status == STATUS_DONE }}/${tasks.size} 个文件已完成",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Icon(
                    if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    if (expanded) "收起" else "展开",
                )
            }
            // The group bar is always drawn, so when every task is done it simply sits at 1.
            LinearProgressIndicator(progress = { fraction }, Modifier.fillMaxWidth().padding(vertical = 8.dp))
            if (expanded) {
                for (task in tasks) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Only the part after the first slash is shown, so "A/B/c" reads
                            // "B/c".
                            FileNameText(task.fileName.substringAfter('/'), style = MaterialTheme.typography.bodyMedium)
                            TaskStatusText(task, statsMap[task.id])
                        }
                        // Pause and resume take the id. Delete passes the whole entity, so the
                        // confirm dialog can show its name.
                        TaskActions(task.status, { onPause(task.id) }, { onResume(task.id) }, { onDelete(task) })
                    }
                }
            }
        }
    }
}

/** Downloaded and total bytes: the live stats while the task runs, else its row. */
private fun bytesOf(task: DownloadTaskEntity, stats: DownloadStats?): Pair<Long, Long> {
    // The live totalBytes is used only when it is positive; otherwise the row's totalSize is used.
    val total = stats?.totalBytes?.takeIf { it > 0 } ?: task.totalSize
    // A finished task reports downloaded equal to total whatever its stored downloadedSize is.
    // Otherwise live bytes win over the row's value.
    return (if (task.status == STATUS_DONE) total else stats?.downloadedBytes ?: task.downloadedSize) to total
}

@Composable
private fun TaskStatusText(task: DownloadTaskEntity, stats: DownloadStats?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val (downloaded, total) = bytesOf(task, stats)
    // When the total is not positive, only the downloaded size is shown, with no "/ total".
    val size = if (total > 0) "${sizeText(context, downloaded)} / ${sizeText(context, total)}" else sizeText(context, downloaded)
    // Any status other than the four named ones, not only STATUS_FAILED, shows the failure text
    // with task.errorMsg.
    val text = when (task.status) {
        STATUS_WAITING -> "等待中 · $size"
        // With live stats the line reads speed/s · connection count · size; without them it falls
        // back to the plain "下载中" form.
        STATUS_DOWNLOADING -> if (stats == null) "下载中 · $size"
            else "${sizeText(context, stats.speedBytesPerSec)}/s · ${stats.connections} 连接 · $size"
        STATUS_PAUSED -> "已暂停 · $size"
        // A finished task shows only its total size.
        STATUS_DONE -> sizeText(context, total)
        else -> "下载失败：${task.errorMsg}"
    }
    Text(
        text, modifier,
        style = MaterialTheme.typography.bodySmall,
        color = if (task.status == STATUS_FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Formatter.formatFileSize picks the unit and number format from the context's locale.
 */
private fun sizeText(context: Context, bytes: Long): String = Formatter.formatFileSize(context, bytes)

@Composable
private fun TaskActions(status: Int, onPause: () -> Unit, onResume: () -> Unit, onDelete: () -> Unit) {
    // Waiting and downloading tasks get pause, while paused and failed tasks get resume. Any other
    // status, including done, gets neither.
    when (status) {
        STATUS_WAITING, STATUS_DOWNLOADING -> IconButton(onClick = onPause) { Icon(Icons.Filled.Pause, "暂停") }
        STATUS_PAUSED, STATUS_FAILED -> IconButton(onClick = onResume) { Icon(Icons.Filled.PlayArrow, "继续") }
    }
    // Delete is shown for every status. Callers route it through the pendingDelete confirmation.
    IconButton(onClick = onDelete) { Icon(Icons.Outlined.Delete, "删除") }
}
