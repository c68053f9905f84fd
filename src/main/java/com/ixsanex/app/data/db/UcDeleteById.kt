package com.ixsanex.app.data.db

/**
 * 回收：删除 [id] 对应的记录。
 */
@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun ucDeleteById(raw: UCAccountDao, id: String) {
    // Deletes the row for id through the raw DAO, with no cipher involved.
    raw.deleteById(id)
}
