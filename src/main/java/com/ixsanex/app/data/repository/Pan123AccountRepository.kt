/*
 * Holds the single 123 account. saveToken normalises the token, asks the API for account info, and
 * stores token, account and nickname only when info comes back. Logout deletes the current row by
 * id.
 */
package com.ixsanex.app.data.repository

import com.ixsanex.app.data.db.Pan123AccountDao
import com.ixsanex.app.data.db.Pan123AccountEntity
import com.ixsanex.app.data.network.Pan123Api
import kotlinx.coroutines.flow.Flow

/** 123云盘账号：Token 经 [Pan123Api] 校验后才经（加密的）[dao] 存入。 */
class Pan123AccountRepository(
    private val dao: Pan123AccountDao,
    private val api: Pan123Api,
) {
    fun observeAccount(): Flow<Pan123AccountEntity?> = dao.observeAccount()

    suspend fun getAccount(): Pan123AccountEntity? = dao.getAccount()

    /** Token 有效则存入并返回 true；无效返回 false，网络错误抛出。 */
    suspend fun saveToken(token: String): Boolean {
        // Trimming before and after removing the prefix accepts pasted header values, so " Bearer
        // abc " becomes "abc". The prefix match is case-sensitive.
        val accessToken = token.trim().removePrefix("Bearer ").trim()
        val info = api.getAccountInfo(accessToken) ?: return false
        dao.upsert(Pan123AccountEntity(accessToken = accessToken, account = info.account, nickname = info.nickname))
        return true
    }

    suspend fun logout() {
        dao.getAccount()?.let { dao.deleteById(it.id) }
    }
}
