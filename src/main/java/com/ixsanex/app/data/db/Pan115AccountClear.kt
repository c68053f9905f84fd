package com.ixsanex.app.data.db

/**
 * 115 账号的清空动作，供 [SecureAccountDaos.decryptGuarded] 的 clear 参数使用。
 */
internal class Pan115AccountClear(private val dao: Pan115AccountDao) : suspend () -> Unit {
    /**
     * Implementing the suspend function type lets an instance be passed directly as a clear
     * action.
     */
    override suspend operator fun invoke() = dao.clear()
}
