/*
 * Stores a Quark-style Cookie account through a generic base class that receives the DAO
 * operations and entity builders as functions. The base class holds no account state of its own.
 * Each call reads the row again, checks or renews the Cookie with the account API, and writes the
 * result back through upsert. The Quark and UC subclasses supply only how to read the cookie from
 * their row, how to copy a row with a renewed cookie and timestamp, and how to build a new row.
 */
package com.ixsanex.app.data.repository

import com.ixsanex.app.data.db.QuarkAccountDao
import com.ixsanex.app.data.db.QuarkAccountEntity
import com.ixsanex.app.data.network.QuarkApi
import java.io.IOException
import kotlinx.coroutines.flow.Flow

/** 夸克账号：Cookie 经 [QuarkApi] 校验后才经（加密的）[dao] 存入。 */
class QuarkAccountRepository(dao: QuarkAccountDao, api: QuarkApi) : CookieAccountRepository<QuarkAccountEntity>(
    api, dao::observeAccount, dao::getAccount, dao::upsert, { dao.deleteById(it.id) }, { it.cookie },
    { account, cookie -> account.copy(cookie = cookie, updatedAt = System.currentTimeMillis()) },
    { cookie, nickname -> QuarkAccountEntity(cookie = cookie, nickname = nickname) },
)

/**
 * 夸克式 Cookie 账号（夸克与 UC 同一套账号接口，见 [QuarkApi]）：Cookie 经 [api] 校验后才存入。
 * [E] 是该网盘的账号行；DAO 的读写、行的 Cookie、续期后的行与新行由各网盘给出。
 */
open class CookieAccountRepository<E : Any>(
    private val api: QuarkApi,
    private val observe: () -> Flow<E?>,
    private val get: suspend () -> E?,
    private val upsert: suspend (E) -> Unit,
    private val delete: suspend (E) -> Unit,
    private val cookieOf: (E) -> String,
    private val renewed: (E, String) -> E,
    private val created: (cookie: String, nickname: String) -> E,
) {
    fun observeAccount(): Flow<E?> = observe()

    suspend fun getAccount(): E? = get()

    /**
     * 当前账号的 Cookie，先经账号接口续期（服务端回的新值写回库中）；未登录为 null。
     * 续期不成（网络、已失效）时原样返回，由之后的请求报出错误。
     */
    suspend fun getFreshCookie(): String? {
        // A row with a blank cookie counts as not logged in, the same as no row at all.
        val account = get()?.takeIf { cookieOf(it).isNotBlank() } ?: return null
        val cookie = cookieOf(account)
        // Only IOException is caught; the stored cookie is then returned unchanged, as it is when
        // the API returns null. Any other exception reaches the caller.
        val info = try { api.getAccountInfo(cookie) } catch (e: IOException) { null } ?: return cookie
        // The row is rewritten only when the server hands back a different cookie. Repeated calls
        // with a stable cookie cause no database writes.
        if (info.cookie != cookie) upsert(renewed(account, info.cookie))
        return info.cookie
    }

    /** Cookie 有效则存入并返回 true；无效返回 false，网络错误抛出。 */
    suspend fun saveCookie(cookie: String): Boolean {
        // The stored cookie is the one the API returns in info, not the pasted string. The trimmed
        // input is used only for the check.
        val info = api.getAccountInfo(cookie.trim()) ?: return false
        upsert(created(info.cookie, info.nickname))
        return true
    }

    suspend fun logout() {
        get()?.let { delete(it) }
    }
}
