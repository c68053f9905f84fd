/*
 * Renders one folder's group of tasks and hands it the whole current stats map, so the group looks
 * up each task's stats itself. Pause and resume pass task ids on to the view model. Delete only
 * stores the chosen task in shared pending state.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixsanex.app.data.db.DownloadTaskEntity
import com.ixsanex.app.data.download.DownloadStats
import com.ixsanex.app.ui.viewmodel.DownloadViewModel

internal class FolderGroupItem(
    private val folder: String,
    private val groupTasks: List<DownloadTaskEntity>,
    private val viewModel: DownloadViewModel,
    private val statsState: State<Map<Long, DownloadStats>>,
    private val pendingDeleteState: MutableState<DownloadTaskEntity?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FolderDownloadGroup(
            folder = folder,
            tasks = groupTasks,
            statsMap = statsState.value,
            onPause = { viewModel.pause(it) },
            onResume = { viewModel.resume(it) },
            onDelete = { pendingDeleteState.value = it },
        )
    }
}
