/*
 * Thin store for the single 139 account row. It can observe or read the row, upsert a new row
 * built from a cookie, authorization and nickname that were already checked, and delete the
 * current row on logout.
 */
package com.ixsanex.app.data.repository

import com.ixsanex.app.data.db.C139AccountDao
import com.ixsanex.app.data.db.C139AccountEntity
import kotlinx.coroutines.flow.Flow

/** 139 账号，经（加密的）[dao] 存取；Cookie 由 [com.ixsanex.app.ui.viewmodel.C139AccountViewModel] 先向网盘校验。 */
class C139AccountRepository(private val dao: C139AccountDao) {

    fun observeAccount(): Flow<C139AccountEntity?> = dao.observeAccount()

    suspend fun getAccount(): C139AccountEntity? = dao.getAccount()

    suspend fun saveAccount(cookie: String, authorization: String, nickname: String) =
        dao.upsert(C139AccountEntity(cookie = cookie, authorization = authorization, nickname = nickname))

    suspend fun logout() {
        // Does nothing when no account is stored. Otherwise only the row returned by getAccount is
        // deleted, by its id.
        dao.getAccount()?.let { dao.deleteById(it.id) }
    }
}
