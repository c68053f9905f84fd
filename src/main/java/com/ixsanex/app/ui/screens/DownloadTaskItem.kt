/*
 * Renders the task at a list index as a card, fed by its stats and speed history looked up by task
 * id. Pause and resume go to the view model, while delete only marks the task as pending in shared
 * state.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixsanex.app.data.db.DownloadTaskEntity
import com.ixsanex.app.data.download.DownloadStats
import com.ixsanex.app.ui.viewmodel.DownloadViewModel

internal class DownloadTaskItem(
    private val items: List<DownloadTaskEntity>,
    private val viewModel: DownloadViewModel,
    private val statsState: State<Map<Long, DownloadStats>>,
    private val speedSeriesState: State<Map<Long, List<Float>>>,
    private val pendingDeleteState: MutableState<DownloadTaskEntity?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index]
        // Null when the stats map has no entry for this task id.
        val stats = statsState.value[task.id]
        // A task without speed history gets an empty series, never null.
        val series = speedSeriesState.value[task.id] ?: emptyList()
        DownloadTaskCard(
            task = task,
            stats = stats,
            speedSeries = series,
            onPauseClick = { viewModel.pause(task.id) },
            onResumeClick = { viewModel.resume(task.id) },
            onDeleteClick = { pendingDeleteState.value = task },
        )
    }
}
