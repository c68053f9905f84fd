/*
 * Keeps the single Baidu account row. The UI can observe or read it. A new Cookie is stored only
 * after the network API returns a nickname for it. Logout reads the current row and deletes it by
 * its id.
 */
package com.ixsanex.app.data.repository

import com.ixsanex.app.data.db.BaiduAccountDao
import com.ixsanex.app.data.db.BaiduAccountEntity
import com.ixsanex.app.data.network.BaiduApi
import com.ixsanex.app.data.network.BaiduApiException
import kotlinx.coroutines.flow.Flow

/** 百度网盘账号：Cookie 经 [BaiduApi] 校验后才经（加密的）[dao] 存入。 */
class BaiduAccountRepository(
    private val dao: BaiduAccountDao,
    private val api: BaiduApi,
) {
    fun observeAccount(): Flow<BaiduAccountEntity?> = dao.observeAccount()

    suspend fun getAccount(): BaiduAccountEntity? = dao.getAccount()

    /** Cookie 被网盘接受则存入并返回 true；被拒或网盘连不上返回 false。 */
    suspend fun saveBaiduAccount(cookie: String): Boolean {
        // Only BaiduApiException is turned into null here, so any other exception from getNickname
        // reaches the caller. A null nickname, whether from the call or from the catch, returns
        // false and writes nothing.
        val nickname = try { api.getNickname(cookie.trim()) } catch (e: BaiduApiException) { null } ?: return false
        dao.upsert(BaiduAccountEntity(cookie = cookie.trim(), nickname = nickname))
        return true
    }

    suspend fun logoutBaidu() {
        dao.getAccount()?.let { dao.deleteById(it.id) }
    }
}
