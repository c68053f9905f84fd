package com.ixsanex.app.data.repository

import com.ixsanex.app.data.db.QuarkAccountDao
import com.ixsanex.app.data.db.QuarkAccountEntity
import com.ixsanex.app.data.network.QuarkApi
import java.io.IOException
import kotlinx.coroutines.flow.Flow

/** 夸克账号：Cookie 经 [QuarkApi] 校验后才经（加密的）[dao] 存入。 */
class QuarkAccountRepository(
    private val dao: QuarkAccountDao,
    private val api: QuarkApi,
) {
    fun observeAccount(): Flow<QuarkAccountEntity?> = dao.observeAccount()

    suspend fun getAccount(): QuarkAccountEntity? = dao.getAccount()

    /**
     * 当前账号的 Cookie，先经账号接口续期（服务端回的新值写回库中）；未登录为 null。
     * 续期不成（网络、已失效）时原样返回，由之后的请求报出错误。
     */
    suspend fun getFreshCookie(): String? {
        val account = dao.getAccount()?.takeIf { it.cookie.isNotBlank() } ?: return null
        val info = try { api.getAccountInfo(account.cookie) } catch (e: IOException) { null } ?: return account.cookie
        if (info.cookie != account.cookie) dao.upsert(account.copy(cookie = info.cookie, updatedAt = System.currentTimeMillis()))
        return info.cookie
    }

    /** Cookie 有效则存入并返回 true；无效返回 false，网络错误抛出。 */
    suspend fun saveCookie(cookie: String): Boolean {
        val info = api.getAccountInfo(cookie.trim()) ?: return false
        dao.upsert(QuarkAccountEntity(cookie = info.cookie, nickname = info.nickname))
        return true
    }

    suspend fun logout() {
        dao.getAccount()?.let { dao.deleteById(it.id) }
    }
}
