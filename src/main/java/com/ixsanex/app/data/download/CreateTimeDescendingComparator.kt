/*
 * Sorts download tasks newest createTime first.
 */
package com.ixsanex.app.data.download

import com.ixsanex.app.data.db.DownloadTaskEntity
import kotlin.comparisons.compareValues

/** 按 createTime 降序：新任务优先。 */
internal class CreateTimeDescendingComparator : Comparator<DownloadTaskEntity> {
    override fun compare(o1: DownloadTaskEntity, o2: DownloadTaskEntity): Int {
        // Swapped arguments reverse the order: o1=5, o2=9 returns positive, placing 9 first.
        return compareValues(o2.createTime, o1.createTime)
    }
}
