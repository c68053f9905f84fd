package com.ixsanex.app.data.download

import com.ixsanex.app.data.db.DownloadTaskEntity
import kotlin.comparisons.compareValues

internal class DiagTargetComparator(comparator: Comparator<DownloadTaskEntity>, manager: TurboDownloadManager) : Comparator<DownloadTaskEntity> {
    private val comparator1: Comparator<DownloadTaskEntity> = comparator
    private val manager1: TurboDownloadManager = manager

    override fun compare(a: DownloadTaskEntity?, b: DownloadTaskEntity?): Int {
        val primary = comparator1.compare(a, b)
        return if (primary != 0) {
            primary
        } else {
            // On a primary tie, b is compared against a, so the larger pickAliveDiagTargetSizeOf
            // value sorts first.
            compareValues(manager1.pickAliveDiagTargetSizeOf(b!!), manager1.pickAliveDiagTargetSizeOf(a!!))
        }
    }
}
