package com.ixsanex.app.data.db

/**
 * 删除指定 id 的 115 账号，作为 getById 交给 decryptGuarded 的清理动作。
 */
internal suspend fun SecureAccountDaos.deletePan115AccountById(
    dao: Pan115AccountDao,
    id: String,
) = dao.deleteById(id)
