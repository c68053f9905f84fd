package com.ixsanex.app.data.db

/**
 * getById 中按 ID 删除账号的路径。
 */
internal suspend fun iLanzouDeleteById(dao: ILanzouAccountDao, id: String) {
    // Deletes the stored row for id without reading or decrypting it.
    dao.deleteById(id)
}
