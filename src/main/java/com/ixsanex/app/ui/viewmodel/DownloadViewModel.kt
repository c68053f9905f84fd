/*
 * Exposes the download manager's tasks and per-task stats to the download page, adds a rolling
 * speed history per task for its chart, and forwards pause, resume and delete to the manager.
 * tasks waits for a subscriber and keeps sharing for 5 seconds after the last one leaves.
 * speedSeries starts at once, so history builds up even while no chart is shown.
 */
package com.ixsanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.ixsanex.app.data.db.DownloadTaskEntity
import com.ixsanex.app.data.download.DownloadStats
import com.ixsanex.app.data.download.TurboDownloadManager

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DownloadViewModel(
    private val downloadManager: TurboDownloadManager
) : ViewModel() {

    /** Newest first. */
    val tasks: StateFlow<List<DownloadTaskEntity>> = downloadManager.tasks
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val stats: StateFlow<Map<Long, DownloadStats>> = downloadManager.stats

    /**
     * The last [SPEED_SAMPLES] speeds of each running task, for its chart. A task gets a sample only
     * when its own stats change, not on another task's tick.
     */
    val speedSeries: StateFlow<Map<Long, List<Float>>> = downloadManager.stats
        .runningFold(emptyMap<Long, DownloadStats>() to emptyMap<Long, List<Float>>()) { (previous, series), now ->
            now to now.mapValues { (id, s) ->
                val old = series[id].orEmpty()
                // Samples are compared by identity: the same DownloadStats instance keeps the
                // series and a new one appends its speed. takeLast keeps 60, so a 61st sample
                // drops the oldest, and tasks missing from the new map lose their series.
                if (previous[id] === s) old else (old + s.speedBytesPerSec.toFloat()).takeLast(SPEED_SAMPLES)
            }
        }
        .map { it.second }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    fun pause(id: Long) {
        viewModelScope.launch { downloadManager.pause(id) }
    }

    fun resume(id: Long) {
        viewModelScope.launch { downloadManager.resume(id) }
    }

    fun delete(id: Long) {
        viewModelScope.launch { downloadManager.delete(id) }
    }

    class Factory(private val downloadManager: TurboDownloadManager) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(DownloadViewModel::class.java))
            return DownloadViewModel(downloadManager) as T
        }
    }

    private companion object {
        const val SPEED_SAMPLES = 60
    }
}
