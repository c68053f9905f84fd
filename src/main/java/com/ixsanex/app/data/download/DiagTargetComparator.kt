/*
 * Orders tasks by a given comparator, then breaks ties using pickAliveDiagTargetSizeOf.
 */
package com.ixsanex.app.data.download

import com.ixsanex.app.data.db.DownloadTaskEntity
import kotlin.comparisons.compareValues

internal class DiagTargetComparator(
    private val comparator: Comparator<DownloadTaskEntity>,
    private val manager: TurboDownloadManager,
) : Comparator<DownloadTaskEntity> {

    override fun compare(a: DownloadTaskEntity, b: DownloadTaskEntity): Int {
        val primary = comparator.compare(a, b)
        return if (primary != 0) {
            primary
        } else {
            // The arguments are reversed, so on a tie, sizes 3 and 7 put the 7 task first.
            compareValues(manager.pickAliveDiagTargetSizeOf(b), manager.pickAliveDiagTargetSizeOf(a))
        }
    }
}
